// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar;

public interface IImportOptions {

	void setFailUnresolvedCUIDs(boolean fail);

	void setIncludeSecurity(boolean include);
}
