// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar.om;

import com.businessobjects.sdk.biar.BIARException;

public class OMException extends BIARException {

	private static final long serialVersionUID = 1L;

	public OMException(String message, Throwable cause) {
		super(message, cause);
	}
}
