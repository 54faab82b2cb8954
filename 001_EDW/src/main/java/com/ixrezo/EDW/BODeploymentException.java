/*
 * Unchecked exception thrown by BOUniverseDeployer when a deployment check fails; BOImportApp.run
 * maps it to exit status -3.
 */
package com.ixrezo.EDW;

public class BODeploymentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected BODeploymentException() {
	}

	protected BODeploymentException(String message) {
		super(message);
	}

	protected BODeploymentException(String message, Throwable cause) {
		super(message, cause);
	}

	protected BODeploymentException(Throwable cause) {
		super(cause);
	}

}
