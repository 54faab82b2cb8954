// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.plugin.desktop.user;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IUser extends IInfoObject {
}
