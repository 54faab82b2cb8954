// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

import com.businessobjects.sdk.plugin.desktop.universe.IUniverse;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * An object of a repository or archive file: the fields of its group of keys "id.field", such as
 * kind, cuid, title, and for a universe connections, derived and locker.
 */
public class InfoObject implements IInfoObject {

	private final int id;
	final Properties fields;

	InfoObject(int id, Properties fields) {
		this.id = id;
		this.fields = fields;
	}

	static InfoObject create(int id, Properties fields) {
		switch (fields.getProperty("kind", "")) {
		case "Universe":
			return new Universe(id, fields);
		case "User":
			return new User(id, fields);
		default:
			return new InfoObject(id, fields);
		}
	}

	public boolean isKind(String kind) {
		return kind.equals(fields.getProperty("kind"));
	}

	@Override
	public String getCUID() {
		return fields.getProperty("cuid");
	}

	@Override
	public String getTitle() {
		return fields.getProperty("title");
	}

	@Override
	public int getID() {
		return id;
	}

	/** Puts the fields under newId; newIds turns archive ids into repository ids. */
	void write(Properties out, int newId, Map<Integer, Integer> newIds) {
		for (String field : fields.stringPropertyNames()) {
			out.setProperty(newId + "." + field, fields.getProperty(field));
		}
	}

	static Set<Integer> ids(String list) {
		return Arrays.stream(list == null ? new String[0] : list.split(",")).map(String::trim)
				.filter(s -> !s.isEmpty()).map(Integer::valueOf).collect(Collectors.toCollection(TreeSet::new));
	}

	static class User extends InfoObject implements IUser {
		User(int id, Properties fields) {
			super(id, fields);
		}
	}

	static class Universe extends InfoObject implements IUniverse {
		private final Set<Integer> connections;

		Universe(int id, Properties fields) {
			super(id, fields);
			connections = ids(fields.getProperty("connections"));
		}

		@Override
		public Set<Integer> getDataConnections() {
			return connections;
		}

		@Override
		public Set<Integer> getDerivedUniverses() {
			return ids(fields.getProperty("derived"));
		}

		@Override
		public int getLockerID() {
			return Integer.parseInt(fields.getProperty("locker", "0"));
		}

		@Override
		void write(Properties out, int newId, Map<Integer, Integer> newIds) {
			super.write(out, newId, newIds);
			out.setProperty(newId + ".connections", join(connections, Map.of()));
			out.setProperty(newId + ".derived", join(getDerivedUniverses(), newIds));
		}

		private static String join(Set<Integer> ids, Map<Integer, Integer> newIds) {
			return ids.stream().map(i -> String.valueOf(newIds.getOrDefault(i, i))).collect(Collectors.joining(","));
		}
	}
}
