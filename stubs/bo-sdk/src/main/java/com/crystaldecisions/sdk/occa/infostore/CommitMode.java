// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

public enum CommitMode {
	/** Objects that fail are reported as errors while the others are still written. */
	LENIENT
}
