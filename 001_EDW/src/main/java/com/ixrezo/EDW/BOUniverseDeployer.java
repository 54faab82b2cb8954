/*
 * Imports a BIAR archive into an object manager, rewires the archive's universes to repository
 * data connections, and commits. deploy runs the sequence: import, collect the universes, resolve
 * the optional connection name to exactly one repository ID, and set aside core universes whose
 * connections match none of their derived universes. It then points each remaining universe at the
 * chosen connections, deletes the set-aside core universes and every connection object in the
 * imported set, then commits. The info store serves only lookups of existing repository objects;
 * changes go through the object manager. A failed check throws BODeploymentException, as does a
 * commit that reports errors.
 */
package com.ixrezo.EDW;

import com.businessobjects.sdk.biar.BIARException;
import com.businessobjects.sdk.biar.IImportOptions;
import com.businessobjects.sdk.biar.om.IManagedObjectIterator;
import com.businessobjects.sdk.biar.om.IObjectManager;
import com.businessobjects.sdk.biar.om.OMException;
import com.businessobjects.sdk.plugin.desktop.universe.IUniverse;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.SearchPattern;
import com.crystaldecisions.sdk.occa.infostore.SortType;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BOUniverseDeployer {

	private IInfoStore infoStore;
	private IObjectManager objMgr;

	public BOUniverseDeployer(IObjectManager objMgr, IInfoStore infoStore) {
		this.objMgr = objMgr;
		this.infoStore = infoStore;
	}

	public void deploy(String biarPath, IImportOptions options, String connStr)
			throws SDKException, BIARException {
		objMgr.importArchive(biarPath, options);

		List<IUniverse> universes = getLocalUniverses();
		if (universes.size() == 0) {
			throw new BODeploymentException("No universe exists in BIAR file "
					+ biarPath);
		}

		// A null name is treated as empty, so each universe takes its remote copy's connections.
		if (connStr == null) {
			connStr = "";
		}

		Set<Integer> dataConns = null;
		// A given name must match exactly one DataConnection in the repository; zero or several
		// matches stop the run before any universe is changed.
		if (connStr.length() != 0) {
			Set<Integer> connIds = getDataConnectionIds(connStr);
			if (connIds.size() == 0) {
				throw new BODeploymentException("No connections with name '" + connStr + "' in the repository");
			}
			if (connIds.size() > 1) {
				throw new BODeploymentException(connIds.size() + " connections have the name '" + connStr + "' in the repository");
			}
			dataConns = connIds;
		}

		// Core universes found here are not rewired; they are deleted from the imported set
		// further down.
		Set<Integer> coreIds = getCoreUniversesWithDifferentConnection(universes);
		List<IUniverse> derivedUnvs = stripCoreUniverses(universes, coreIds);

		// Point each remaining universe at the named connection, or at the
		// connections of its existing copy in the repository.
		for (IUniverse unv : derivedUnvs) {
			IUniverse remoteUnv = (IUniverse) getInfoObjectByCUID(unv.getCUID());

			if (remoteUnv == null) {
				// a new universe needs an explicit connection
				if (dataConns == null) {
					throw new BODeploymentException("Universe " + unv.getCUID() + " is new, but no connection string is specified");
				}
			} else {
				// A universe whose remote copy is locked by a user stops the whole deployment.
				if (isRemoteUniverseLocked(remoteUnv)) {
					throw new BODeploymentException("The remote universe " + unv.getCUID() + " is LOCKED!");
				}
			}
			// remoteUnv is non-null whenever dataConns is null, because a new universe without a
			// connection name has already thrown above.
			resetConnection(unv, dataConns == null ? remoteUnv.getDataConnections() : dataConns);
		}

		// Each removal succeeds only when the delete count equals the number of requested IDs.
		if (!removeCoreUniverses(coreIds)) {
			throw new BODeploymentException("Failed in removing the core universes.");
		}

		if (!removeAllConnectionObjects()) {
			throw new BODeploymentException("Failed in removing the connection objects.");
		}

		// Even with LENIENT mode, any reported error counts as failure.
		ICommitResult result = objMgr.commit(true, CommitMode.LENIENT);
		if (result.getErrors().size() > 0) {
			throw new BODeploymentException("Commit failed with errors");
		}
	}

	/**
	 * Collects the IDs of all DataConnection objects with the given name; several same-named
	 * connections yield several IDs.
	 */
	private Set<Integer> getDataConnectionIds(String connStr)
			throws SDKException {
		SearchPattern pattern = new SearchPattern();
		pattern.setName(connStr);
		pattern.setObjectKind("MetaData.DataConnection");

		IInfoObjects objs = infoStore.find(7, pattern, new SortType());
		Set<Integer> connIds = new HashSet<Integer>();
		Iterator<?> it = objs.iterator();
		while (it.hasNext()) {
			IInfoObject obj = (IInfoObject) it.next();
			connIds.add(obj.getID());
		}
		return connIds;
	}

	@SuppressWarnings("unchecked")
	private IInfoObject getFirstInfoObject(SearchPattern pattern)
			throws SDKException {
		IInfoObjects objs = infoStore.find(7, pattern, new SortType());
		// Returns null when nothing matches, otherwise the first result.
		return (IInfoObject) (objs.size() == 0 ? null : objs.get(0));
	}

	private IInfoObject getInfoObjectByCUID(String cuid) throws SDKException {
		SearchPattern pattern = new SearchPattern();
		pattern.setCUID(cuid);
		return getFirstInfoObject(pattern);
	}

	private IInfoObject getInfoObjectByID(int id) throws SDKException {
		SearchPattern pattern = new SearchPattern();
		pattern.setID(id);
		return getFirstInfoObject(pattern);
	}

	/**
	 * Reads every Universe held by the object manager after the import.
	 */
	private List<IUniverse> getLocalUniverses() throws OMException {
		List<IUniverse> universes = new ArrayList<IUniverse>();
		IManagedObjectIterator it = objMgr.readAllKind("Universe");
		while (it.hasNext()) {
			universes.add((IUniverse) it.next());
		}

		return universes;
	}

	/**
	 * A universe counts as core when it lists derived universes, and is returned only if none of
	 * those in the archive has the same connection set. Example: core 10 with {5} and derived 11
	 * with {5} is kept; if 11 has {6}, ID 10 is returned.
	 */
	private Set<Integer> getCoreUniversesWithDifferentConnection(
			List<IUniverse> unvList) throws SDKException {
		Set<Integer> coreIds = new HashSet<Integer>();
		Map<Integer, IUniverse> map = new HashMap<Integer, IUniverse>();
		for (IUniverse unv : unvList) {
			map.put(unv.getID(), unv);
		}

		for (IUniverse unv : unvList) {
			Set<Integer> derivedUnvIds = unv.getDerivedUniverses();
			if (derivedUnvIds.size() > 0
					&& !hasSameConnection(map, unv, derivedUnvIds)) {
				coreIds.add(unv.getID());
			}
		}

		return coreIds;
	}

	private boolean hasSameConnection(Map<Integer, IUniverse> map,
			IUniverse unv, Set<Integer> derivedUnvIds) throws SDKException {
		Set<Integer> coreConnIds = unv.getDataConnections();

		boolean same = false;
		for (Integer id : derivedUnvIds) {
			IUniverse derivedUnv = map.get(id);
			// Derived universes absent from the archive are skipped, so a core whose derived
			// universes are all elsewhere counts as different.
			if (derivedUnv == null) {
				continue;
			}
			Set<Integer> derivedConnIds = derivedUnv.getDataConnections();
			// Set equality ignores order: both sets must hold the same IDs.
			if (derivedConnIds.equals(coreConnIds)) {
				same = true;
				break;
			}
		}
		return same;
	}

	private IUser getRemoteUniverseLocker(IUniverse remoteUnv)
			throws SDKException {
		IUser user = null;
		int id = remoteUnv.getLockerID();
		// A locker ID of 0 means unlocked; a non-zero ID with no matching object also reads as
		// unlocked.
		if (id != 0) {
			user = (IUser) getInfoObjectByID(id);
		}
		return user;
	}

	private boolean isRemoteUniverseLocked(IUniverse remoteUnv)
			throws SDKException {
		return getRemoteUniverseLocker(remoteUnv) != null;
	}

	/**
	 * Deletes every connection object in the imported set; true only if the delete count matches
	 * the number of distinct IDs.
	 */
	private boolean removeAllConnectionObjects() throws OMException {
		IManagedObjectIterator it = objMgr
				.readAllKind("MetaData.DataConnection");

		Set<Integer> connIds = new HashSet<Integer>();
		while (it.hasNext()) {
			connIds.add(it.next().getID());
		}
		return objMgr.deleteAllIds(connIds.iterator()) == connIds.size();
	}

	private boolean removeCoreUniverses(Set<Integer> coreIds)
			throws OMException {
		// No core universes means nothing to delete, which counts as success.
		if (coreIds.isEmpty()) {
			return true;
		}
		return objMgr.deleteAllIds(coreIds.iterator()) == coreIds.size();
	}

	private void resetConnection(IUniverse localUnv, Set<Integer> dataConns)
			throws SDKException, OMException {
		// Replaces the contents of the universe's connection set, then passes the universe to
		// objMgr.update.
		Set<Integer> localDataConns = localUnv.getDataConnections();
		localDataConns.clear();
		localDataConns.addAll(dataConns);
		objMgr.update(localUnv);
	}

	/**
	 * Keeps input order, dropping universes whose IDs are in coreIds.
	 */
	private List<IUniverse> stripCoreUniverses(List<IUniverse> universes,
			Set<Integer> coreIds) {
		List<IUniverse> derivedUnvs = new ArrayList<IUniverse>();
		for (IUniverse unv : universes) {
			if (!coreIds.contains(unv.getID())) {
				derivedUnvs.add(unv);
			}
		}
		return derivedUnvs;
	}
}
