// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.Repository;

import java.io.IOException;

public final class CrystalEnterprise {

	private CrystalEnterprise() {
	}

	/** Logon opens the repository file that the CMS name gives. */
	public static ISessionMgr getSessionMgr() {
		// Credentials go unchecked in this stub; the real SDK authenticates them.
		return (userName, password, cms, authentication) -> {
			try {
				return new Session(new Repository(cms));
			} catch (IOException e) {
				throw new SDKException("Cannot log on to " + cms, e);
			}
		};
	}

	private static class Session implements IEnterpriseSession {
		private Repository infoStore;

		Session(Repository infoStore) {
			this.infoStore = infoStore;
		}

		@Override
		public Object getService(String name) throws SDKException {
			if (infoStore == null || !"InfoStore".equals(name)) {
				throw new SDKException("No service " + name + " in this session", null);
			}
			return infoStore;
		}

		@Override
		public void logoff() {
			infoStore = null;
		}
	}
}
