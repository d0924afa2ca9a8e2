/*
 * Stand-in for the Gestiona REST server: its in-memory data, seeded from seed.json.
 */
package es.jalvivia.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The stand-in's data: named collections of JSON items keyed by id, kept in seed order. Keys of an
 * item that start with '_' are internal (links to other items, flags) and never sent; each item
 * holds its id under "_id" (given in the seed, or its 1-based position there).
 */
@SuppressWarnings("unchecked")
final class Store {

	/** Every top-level key of the seed except "data" (add-on, session, version, page size). */
	final JSONObject settings;
	private final Map<String, Map<String, JSONObject>> data = new LinkedHashMap<>();
	private long serial = 100;

	Store(InputStream seed) throws IOException {
		try {
			settings = (JSONObject) new JSONParser().parse(new InputStreamReader(seed, StandardCharsets.UTF_8));
		} catch (ParseException e) {
			throw new IOException("seed.json: " + e);
		}
		JSONObject collections = (JSONObject) settings.remove("data");
		for (Object name : collections.keySet()) {
			List<JSONObject> items = (List<JSONObject>) collections.get(name);
			for (int i = 0; i < items.size(); i++) {
				Object id = items.get(i).get("_id");
				add((String) name, id != null ? (String) id : String.valueOf(i + 1), items.get(i));
			}
		}
	}

	/** @return a settings object of the seed */
	JSONObject setting(String name) {
		return (JSONObject) settings.get(name);
	}

	/** @return the items of a collection, in order */
	List<JSONObject> all(String collection) {
		return new ArrayList<>(items(collection).values());
	}

	/** @return the items of a collection whose key holds the value */
	List<JSONObject> where(String collection, String key, Object value) {
		return all(collection).stream().filter(item -> value.equals(item.get(key))).toList();
	}

	/** @return the item, or null */
	JSONObject get(String collection, String id) {
		return id == null ? null : items(collection).get(id);
	}

	/** Adds an item under a new id (above the seeded ones), never reused. */
	JSONObject add(String collection, JSONObject item) {
		String id;
		do {
			id = String.valueOf(++serial);
		} while (get(collection, id) != null);
		return add(collection, id, item);
	}

	/** Adds an item under the given id. */
	JSONObject add(String collection, String id, JSONObject item) {
		item.put("_id", id);
		items(collection).put(id, item);
		return item;
	}

	/** Removes an item. */
	void remove(String collection, String id) {
		items(collection).remove(id);
	}

	/** @return the items of a collection by id, in order (a new collection starts empty) */
	private Map<String, JSONObject> items(String collection) {
		return data.computeIfAbsent(collection, c -> new LinkedHashMap<>());
	}
}
