// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISessionMgr {

	/** The stand-in reads the CMS name as the path of the repository file. */
	IEnterpriseSession logon(String userName, String password, String cms, String authentication)
			throws SDKException;
}
