// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoStore {

	/** Returns the objects that match every field set on the pattern, at most maxCount of them. */
	IInfoObjects find(int maxCount, SearchPattern pattern, SortType sort) throws SDKException;
}
