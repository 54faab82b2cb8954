// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ICommitResult {

	ICommitErrors getErrors();

	ICommitWarnings getWarnings();

	/** The failure that stopped the commit as a whole, or null. */
	SDKException getFatalException();
}
