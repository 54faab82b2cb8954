// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar;

public class BIARException extends Exception {

	private static final long serialVersionUID = 1L;

	public BIARException(String message, Throwable cause) {
		super(message, cause);
	}
}
