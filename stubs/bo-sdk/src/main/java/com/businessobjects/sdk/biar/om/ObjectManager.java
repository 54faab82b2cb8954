// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar.om;

import com.businessobjects.sdk.biar.BIARException;
import com.businessobjects.sdk.biar.IImportOptions;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.InfoObject;
import com.crystaldecisions.sdk.occa.infostore.Repository;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Holds the objects of an imported archive, a file of the repository form, until commit. */
public class ObjectManager implements IObjectManager {

	private final Repository repository;
	private final Map<Integer, InfoObject> imported = new TreeMap<>();

	public ObjectManager(Repository repository) {
		this.repository = repository;
	}

	@Override
	public void importArchive(String biarPath, IImportOptions options) throws BIARException {
		// This stub ignores options, so unresolved CUIDs and security have no effect here, unlike
		// an SDK import.
		try {
			imported.putAll(Repository.read(biarPath));
		} catch (IOException e) {
			throw new BIARException("Cannot read the archive " + biarPath, e);
		}
	}

	@Override
	public IManagedObjectIterator readAllKind(String kind) {
		Iterator<IInfoObject> it = imported.values().stream().filter(obj -> obj.isKind(kind))
				.map(IInfoObject.class::cast).iterator();
		return new IManagedObjectIterator() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public IInfoObject next() {
				return it.next();
			}
		};
	}

	@Override
	public int deleteAllIds(Iterator<?> ids) {
		int removed = 0;
		while (ids.hasNext()) {
			if (imported.remove(ids.next()) != null) {
				removed++;
			}
		}
		return removed;
	}

	@Override
	public void update(IInfoObject obj) {
		imported.put(obj.getID(), (InfoObject) obj);
	}

	@Override
	public ICommitResult commit(boolean ignored, CommitMode mode) {
		return repository.commit(imported.values());
	}

	@Override
	public void dispose() {
		imported.clear();
	}
}
