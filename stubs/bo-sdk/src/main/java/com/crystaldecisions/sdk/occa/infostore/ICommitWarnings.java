// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

import java.util.List;

public interface ICommitWarnings extends List<ICommitResultInfo> {
}
