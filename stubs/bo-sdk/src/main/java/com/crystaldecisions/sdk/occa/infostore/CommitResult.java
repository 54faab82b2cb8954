// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.ArrayList;

public class CommitResult implements ICommitResult {

	private final Errors errors = new Errors();
	private final Warnings warnings = new Warnings();
	private SDKException fatalException;

	@Override
	public ICommitErrors getErrors() {
		return errors;
	}

	@Override
	public ICommitWarnings getWarnings() {
		return warnings;
	}

	@Override
	public SDKException getFatalException() {
		return fatalException;
	}

	void addError(String message) {
		errors.add(() -> message);
	}

	void setFatalException(SDKException fatalException) {
		this.fatalException = fatalException;
	}

	private static class Errors extends ArrayList<ICommitResultInfo> implements ICommitErrors {
		private static final long serialVersionUID = 1L;
	}

	private static class Warnings extends ArrayList<ICommitResultInfo> implements ICommitWarnings {
		private static final long serialVersionUID = 1L;
	}
}
