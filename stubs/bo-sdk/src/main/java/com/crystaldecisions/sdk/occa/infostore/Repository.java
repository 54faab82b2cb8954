// Stand-in for the BusinessObjects SDK, which no registry serves: a small working replacement (see README.md).
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** The repository of a CMS, kept in one properties file: a group of keys "id.field" per object. */
public class Repository implements IInfoStore {

	private static final String CONNECTION = "MetaData.DataConnection";

	private final String path;
	private TreeMap<Integer, InfoObject> objects;

	public Repository(String path) throws IOException {
		this.path = path;
		this.objects = read(path);
	}

	/** Reads a repository or archive file into its objects by id. */
	public static TreeMap<Integer, InfoObject> read(String path) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		}
		return parse(props);
	}

	private static TreeMap<Integer, InfoObject> parse(Properties props) {
		Map<Integer, Properties> groups = new TreeMap<>();
		for (String key : props.stringPropertyNames()) {
			int dot = key.indexOf('.');
			groups.computeIfAbsent(Integer.valueOf(key.substring(0, dot)), id -> new Properties())
					.setProperty(key.substring(dot + 1), props.getProperty(key));
		}
		TreeMap<Integer, InfoObject> objects = new TreeMap<>();
		groups.forEach((id, fields) -> objects.put(id, InfoObject.create(id, fields)));
		return objects;
	}

	@Override
	public IInfoObjects find(int maxCount, SearchPattern pattern, SortType sort) {
		InfoObjects found = new InfoObjects();
		for (InfoObject obj : objects.values()) {
			if (found.size() < maxCount && pattern.matches(obj)) {
				found.add(obj);
			}
		}
		return found;
	}

	/**
	 * Writes archive objects into the file: one whose CUID is already there replaces it and keeps its
	 * id, a new one gets the next free id. A universe naming a connection id that is not a connection
	 * here is left out and reported as an error; the others are still written.
	 */
	public ICommitResult commit(Collection<InfoObject> archive) {
		CommitResult result = new CommitResult();
		List<InfoObject> accepted = new ArrayList<>();
		for (InfoObject obj : archive) {
			List<Integer> unknown = new ArrayList<>();
			if (obj instanceof InfoObject.Universe) {
				for (Integer id : ((InfoObject.Universe) obj).getDataConnections()) {
					if (!objects.containsKey(id) || !objects.get(id).isKind(CONNECTION)) {
						unknown.add(id);
					}
				}
			}
			if (unknown.isEmpty()) {
				accepted.add(obj);
			} else {
				result.addError("Universe " + obj.getCUID() + " uses unknown connection(s) " + unknown);
			}
		}

		Map<Integer, Integer> newIds = new HashMap<>();
		int nextId = objects.isEmpty() ? 1 : objects.lastKey() + 1;
		for (InfoObject obj : accepted) {
			IInfoObjects same = new InfoObjects();
			if (obj.getCUID() != null) {
				SearchPattern pattern = new SearchPattern();
				pattern.setCUID(obj.getCUID());
				same = find(1, pattern, null);
			}
			newIds.put(obj.getID(), same.isEmpty() ? nextId++ : same.get(0).getID());
		}

		Properties out = new Properties();
		for (InfoObject obj : objects.values()) {
			if (!newIds.containsValue(obj.getID())) {
				obj.write(out, obj.getID(), Map.of());
			}
		}
		for (InfoObject obj : accepted) {
			obj.write(out, newIds.get(obj.getID()), newIds);
		}
		try (OutputStream os = new FileOutputStream(path)) {
			out.store(os, null);
			objects = parse(out);
		} catch (IOException e) {
			result.setFatalException(new SDKException("Cannot write the repository " + path, e));
		}
		return result;
	}

	private static class InfoObjects extends ArrayList<IInfoObject> implements IInfoObjects {
		private static final long serialVersionUID = 1L;
	}
}
