// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKException(String message, Throwable cause) {
		super(message, cause);
	}
}
