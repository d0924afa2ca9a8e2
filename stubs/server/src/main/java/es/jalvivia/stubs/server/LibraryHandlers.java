/*
 * Stand-in for the Gestiona REST server: the calls only the client library makes (not the
 * program): dossier creation, data, related files and assignees, folders and their listings,
 * third creation, the procedures catalogue, the registry and the event bus.
 */
package es.jalvivia.stubs.server;

import static es.jalvivia.stubs.server.StubServer.obj;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import es.jalvivia.stubs.server.StubServer.Access;
import es.jalvivia.stubs.server.StubServer.Req;

/**
 * Routes of the library-only calls. A folder lives in a container ("_parent", "files/N" or
 * "folders/N") like a document; a listing names each item under "rel". A dossier keeps its field
 * groups as "_data" (from the procedure it was created with). A registry document seeded with its
 * content as "_text" is uploaded at start as a client would.
 */
@SuppressWarnings("unchecked")
final class LibraryHandlers {

	private static final String FOLDER = "application/vnd.gestiona.file-folder+json";
	private static final String LINKS = "application/vnd.gestiona.links+json";

	private LibraryHandlers() {
	}

	static void register(StubServer s) {
		Store st = s.store;
		uploadSeededDocuments(st);
		s.route("POST", "files", "application/vnd.gestiona.file+json", Access.TOKEN, r -> {
			JSONObject body = r.json();
			JSONObject f = obj("name", body.get("name"), "code", body.get("code"), "entry_date", body.get("entry_date"), "language", body.get("language"),
					"subject", body.get("subject"), "_data", body.get("field_groups"), "_procedure", StubServer.link(body, "procedure"));
			// The client reads the created dossier from the body and fails on a Location.
			r.json(201, FileHandlers.file(st.add("files", f)));
		});
		s.route("GET", "files/*/data", null, Access.TOKEN, r -> r.jsonOrEmpty(StubServer.need(st.get("files", r.arg(0)), "el expediente").get("_data")));
		s.route("POST", "files/*/data", "application/vnd.gestiona.field-groups+json", Access.TOKEN, r -> {
			StubServer.need(st.get("files", r.arg(0)), "el expediente").put("_data", r.json());
			r.location("files/" + r.arg(0)).empty(200);
		});
		s.route("POST", "files/*/related-files", LINKS, Access.TOKEN, r -> r.created("files/" + addLinked(st, r, "_related", "files")));
		s.route("GET", "files/assignees/users", null, Access.TOKEN, r -> r.page(PeopleHandlers.users(st, r, null)));
		s.route("POST", "files/*/assignees", LINKS, Access.TOKEN, r -> {
			addLinked(st, r, "_assignees", "users");
			r.empty(200);
		});

		for (String kind : new String[] { "files", "folders" }) {
			s.route("GET", kind + "/*/documents-and-folders", null, Access.TOKEN, r -> {
				String parent = parent(st, r);
				List<JSONObject> items = new ArrayList<>();
				st.where("folders", "_parent", parent).forEach(f -> items.add(obj("rel", f.get("name"), "href", "folders/" + f.get("_id"), "type", "FOLDER")));
				st.where("documents", "_parent", parent).forEach(d -> items.add(obj("rel", d.get("name"), "href", "documents/" + d.get("_id"), "type", "DOC")));
				r.page(items);
			});
			s.route("POST", kind + "/*/documents-and-folders", FOLDER, Access.TOKEN, r -> {
				String now = Instant.now().toString();
				JSONObject f = obj("_parent", parent(st, r), "name", r.json().get("name"), "creation_date", now, "modification_date", now, "language", "es", "version", "1");
				r.created("folders/" + st.add("folders", f).get("_id"));
			});
		}
		s.route("POST", "folders/*/documents-and-folders", FileHandlers.DOCUMENT, Access.TOKEN, r -> r.created("documents/" + FileHandlers.createDocument(st, parent(st, r), r.json()).get("_id")));
		s.route("GET", "folders/*", null, Access.TOKEN, r -> {
			String self = "folders/" + r.arg(0);
			r.json(200, StubServer.with(StubServer.need(st.get("folders", r.arg(0)), "la carpeta"), "self", self, "documents-and-folders", self + "/documents-and-folders"));
		});
		s.route("DELETE", "folders/*", null, Access.TOKEN, StubServer.remove(st, "folders", "la carpeta"));

		s.route("POST", "thirds", "application/vnd.gestiona.third+json", Access.TOKEN, r -> {
			JSONObject t = r.json();
			t.remove("links");
			Object addresses = t.remove("addresses");
			t.put("_addresses", addresses != null ? addresses : new JSONArray());
			r.created("thirds/" + st.add("thirds", t).get("_id"));
		});

		s.route("GET", "catalog", null, Access.TOKEN, r -> r.page(st.all("category-groups").stream().map(g -> obj("name", g.get("name"), "categories",
				st.where("categories", "_group", g.get("_id")).stream().map(c -> StubServer.with(c, "self", "catalog/categories/" + c.get("_id"))).toList())).toList()));
		s.route("GET", "catalog/categories/*", null, Access.TOKEN, r -> r.page(st.where("procedures", "_category", StubServer.need(st.get("categories", r.arg(0)), "la categor\u00eda").get("_id"))
				.stream().map(p -> procedure(st, p)).toList()));
		s.route("GET", "catalog/procedures/*", null, Access.TOKEN, r -> r.json(200, procedure(st, StubServer.need(st.get("procedures", r.arg(0)), "el procedimiento"))));
		s.route("GET", "catalog/procedures/*/data", null, Access.TOKEN, r -> r.jsonOrEmpty(StubServer.need(st.get("procedures", r.arg(0)), "el procedimiento").get("_data")));

		s.route("GET", "registry/offices", null, Access.TOKEN, r -> r.page(StubServer.filter(st.all("registry/offices"), r.filter()).stream().map(o -> StubServer.with(o)).toList()));
		for (String kind : new String[] { "registry/input", "registry/output" }) {
			s.route("GET", kind, null, Access.TOKEN, r -> r.page(StubServer.filter(st.all(kind), r.filter()).stream()
					.map(a -> StubServer.with(a, "documents", kind + "/" + a.get("_id") + "/documents")).toList()));
			s.route("GET", kind + "/*/documents", null, Access.TOKEN, r -> r.page(st.where("documents", "_parent",
					kind + "/" + StubServer.need(st.get(kind, r.arg(0)), "el asiento").get("_id")).stream().map(FileHandlers::document).toList()));
		}

		s.route("GET", "bus/subscription", null, Access.TOKEN, r -> r.json(200, StubServer.with(st.setting("bus"), "self", "bus/subscription")));
		s.route("GET", "bus/events", null, Access.TOKEN, r -> r.content(st.all("events").stream().map(e -> StubServer.with(e, "self", "bus/events/" + e.get("_id"))).toList()));
		s.route("DELETE", "bus/events/*", null, Access.TOKEN, StubServer.remove(st, "events", "el evento"));
	}

	/** @return the container a listing URL names ("files/N" or "folders/N"), which must exist */
	private static String parent(Store st, Req r) {
		StubServer.need(st.get(r.segments[0], r.arg(0)), "el expediente o la carpeta");
		return r.segments[0] + "/" + r.arg(0);
	}

	/**
	 * Adds to a list of the dossier the ids of the items the body's links name (each must exist).
	 * @return the last id added
	 */
	private static String addLinked(Store st, Req r, String key, String collection) {
		JSONObject f = StubServer.need(st.get("files", r.arg(0)), "el expediente");
		String id = null;
		for (Object link : (List<?>) r.json().get("links")) {
			id = (String) StubServer.need(st.get(collection, StubServer.idOf(((Map<?, ?>) link).get("href"), collection + "/")), "el enlazado").get("_id");
			((List<Object>) f.computeIfAbsent(key, k -> new JSONArray())).add(id);
		}
		return id;
	}

	/** @return a procedure as sent: its category and group names and its links */
	private static JSONObject procedure(Store st, JSONObject p) {
		String self = "catalog/procedures/" + p.get("_id");
		JSONObject category = st.get("categories", (String) p.get("_category"));
		JSONObject o = StubServer.with(p, "self", self, "data", self + "/data");
		o.putAll(obj("category", category.get("name"), "category_group", st.get("category-groups", (String) category.get("_group")).get("name")));
		return o;
	}

	/** Replaces each seeded document that holds its content as "_text" by one made from an upload. */
	private static void uploadSeededDocuments(Store st) {
		for (JSONObject d : st.all("documents")) {
			if (d.get("_text") instanceof String text) {
				st.remove("documents", (String) d.get("_id"));
				JSONObject upload = st.add("uploads", obj("_bytes", text.getBytes(StandardCharsets.UTF_8), "_name", d.get("file_name")));
				try {
					FileHandlers.createDocument(st, (String) d.get("_parent"), obj("name", d.get("name"), "links", StubServer.links("content", "uploads/" + upload.get("_id"))));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
