// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

/** The stand-in returns matches in id order, whatever the sort. */
public class SortType {
}
