// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.businessobjects.sdk.biar.om;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Iterator;

public interface IManagedObjectIterator extends Iterator<IInfoObject> {
}
