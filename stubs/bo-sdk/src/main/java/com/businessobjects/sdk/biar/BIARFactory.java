// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar;

import com.businessobjects.sdk.biar.om.IObjectManager;
import com.businessobjects.sdk.biar.om.ObjectManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.Repository;

public class BIARFactory {

	private static final BIARFactory FACTORY = new BIARFactory();

	public static BIARFactory getFactory() {
		return FACTORY;
	}

	public IObjectManager createOM(IEnterpriseSession session) throws SDKException {
		return new ObjectManager((Repository) session.getService("InfoStore"));
	}

	public IImportOptions createImportOptions() {
		return new IImportOptions() {
			// Both options are only stored and never read here, while the SDK applies them on
			// import.
			private boolean failUnresolvedCUIDs;
			private boolean includeSecurity;

			@Override
			public void setFailUnresolvedCUIDs(boolean fail) {
				failUnresolvedCUIDs = fail;
			}

			@Override
			public void setIncludeSecurity(boolean include) {
				includeSecurity = include;
			}
		};
	}
}
