// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.plugin.desktop.universe;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Set;

public interface IUniverse extends IInfoObject {

	/** The ids of the connections the universe uses; changes to the set change the universe. */
	Set<Integer> getDataConnections() throws SDKException;

	Set<Integer> getDerivedUniverses() throws SDKException;

	/** The id of the user that locks the universe, 0 when none does. */
	int getLockerID() throws SDKException;
}
