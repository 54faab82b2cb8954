// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

/** Fields left unset match every object. */
public class SearchPattern {

	private String name;
	private String objectKind;
	private String cuid;
	private Integer id;

	public void setName(String name) {
		this.name = name;
	}

	public void setObjectKind(String objectKind) {
		this.objectKind = objectKind;
	}

	public void setCUID(String cuid) {
		this.cuid = cuid;
	}

	public void setID(int id) {
		this.id = id;
	}

	boolean matches(InfoObject obj) {
		return (name == null || name.equals(obj.getTitle()))
				&& (objectKind == null || obj.isKind(objectKind))
				&& (cuid == null || cuid.equals(obj.getCUID()))
				&& (id == null || id == obj.getID());
	}
}
