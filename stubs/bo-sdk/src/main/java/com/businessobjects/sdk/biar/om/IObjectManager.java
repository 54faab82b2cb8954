// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar.om;

import com.businessobjects.sdk.biar.BIARException;
import com.businessobjects.sdk.biar.IImportOptions;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Iterator;

public interface IObjectManager {

	void importArchive(String biarPath, IImportOptions options) throws BIARException;

	IManagedObjectIterator readAllKind(String kind) throws OMException;

	/** Removes the imported objects with the given ids and returns how many it removed. */
	int deleteAllIds(Iterator<?> ids) throws OMException;

	void update(IInfoObject obj) throws OMException;

	/** Writes what is left of the archive into the repository; the flag is ignored here. */
	ICommitResult commit(boolean ignored, CommitMode mode) throws OMException;

	void dispose();
}
