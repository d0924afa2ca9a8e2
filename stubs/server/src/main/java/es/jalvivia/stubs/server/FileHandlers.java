/*
 * Stand-in for the Gestiona REST server: dossiers (files), uploads, documents and their signature
 * circuits.
 */
package es.jalvivia.stubs.server;

import static es.jalvivia.stubs.server.StubServer.obj;

import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import es.jalvivia.stubs.server.StubServer.Access;
import es.jalvivia.stubs.server.StubServer.Fail;

/**
 * Routes of dossiers, uploads and documents. A document lives in a container (its "_parent", e.g.
 * "files/3") and takes its bytes from an upload; it holds at most one circuit.
 */
final class FileHandlers {

	static final String DOCUMENT = "application/vnd.gestiona.file-document+json";
	static final String CIRCUIT = "application/vnd.gestiona.circuits.template-filedoc+json";

	private FileHandlers() {
	}

	/** @return a dossier as sent, with its links */
	static JSONObject file(JSONObject f) {
		String self = "files/" + f.get("_id");
		return StubServer.with(f, "self", self, "documents-and-folders", self + "/documents-and-folders", "thirdparties", self + "/thirdparties",
				"related-files", self + "/related-files", "assignees", self + "/assignees", "data", self + "/data");
	}

	/** @return a document as sent, with its links */
	static JSONObject document(JSONObject d) {
		String self = "documents/" + d.get("_id");
		return StubServer.with(d, "self", self, "content", self + "/content", "circuit", self + "/circuit");
	}

	static void register(StubServer s) {
		Store st = s.store;
		s.route("GET", "files", null, Access.TOKEN, r -> r.page(StubServer.filter(st.all("files"), r.filter()).stream().map(FileHandlers::file).toList()));
		s.route("GET", "files/*", null, Access.TOKEN, r -> r.json(200, file(StubServer.need(st.get("files", r.arg(0)), "el expediente"))));
		s.route("POST", "uploads", null, Access.TOKEN, r -> r.created("uploads/" + st.add("uploads", obj()).get("_id")));
		s.route("PUT", "uploads/*", null, Access.TOKEN, r -> {
			JSONObject upload = StubServer.need(st.get("uploads", r.arg(0)), "la subida");
			upload.put("_bytes", r.body);
			upload.put("_name", r.header("Slug"));
			r.empty(204);
		});
		s.route("POST", "files/*/documents-and-folders", DOCUMENT, Access.TOKEN, r -> {
			StubServer.need(st.get("files", r.arg(0)), "el expediente");
			r.created("documents/" + createDocument(st, "files/" + r.arg(0), r.json()).get("_id"));
		});
		s.route("GET", "documents/*", null, Access.TOKEN, r -> r.json(200, document(StubServer.need(st.get("documents", r.arg(0)), "el documento"))));
		s.route("DELETE", "documents/*", null, Access.TOKEN, StubServer.remove(st, "documents", "el documento"));
		s.route("GET", "documents/*/content", null, Access.TOKEN, r -> {
			JSONObject d = StubServer.need(st.get("documents", r.arg(0)), "el documento");
			byte[] bytes = (byte[]) StubServer.need(d.get("_bytes"), "el contenido");
			String name = (String) d.get("file_name");
			r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name));
			r.send(200, (String) d.get("mimetype"), bytes);
		});
		s.route("GET", "documents/*/circuit", null, Access.TOKEN, r -> r.jsonOrEmpty(StubServer.need(st.get("documents", r.arg(0)), "el documento").get("_circuit")));
		s.route("POST", "documents/*/circuit", CIRCUIT, Access.TOKEN, r -> {
			JSONObject d = StubServer.need(st.get("documents", r.arg(0)), "el documento");
			if (d.get("_circuit") != null) {
				// The client reads this error's description as the whole JSON error.
				String text = "El documento ya tiene un circuito de firma";
				List<String> details = List.of(text);
				r.json(412, obj("name", "PRECONDITION_FAILED", "description", JSONValue.toJSONString(obj("description", text, "details", details)), "details", details));
				return;
			}
			JSONObject circuit = r.json();
			circuit.put("state", "IN_PROGRESS");
			d.put("_circuit", circuit);
			r.created("documents/" + r.arg(0) + "/circuit");
		});
	}

	/**
	 * Creates a document in a container from a request body {"name", "type"?, "physical_location"?,
	 * "links":[{"rel":"content","href":upload}]}; the type defaults to DIGITAL, which needs an
	 * upload with bytes.
	 */
	static JSONObject createDocument(Store st, String parent, JSONObject body) throws Exception {
		String type = body.get("type") != null ? (String) body.get("type") : "DIGITAL";
		JSONObject upload = st.get("uploads", StubServer.idOf(StubServer.link(body, "content"), "uploads/"));
		if ("DIGITAL".equals(type) && (upload == null || upload.get("_bytes") == null)) {
			throw new Fail(400, "Un documento digital necesita un contenido subido");
		}
		String now = Instant.now().toString();
		JSONObject d = obj("_parent", parent, "name", body.get("name"), "type", type, "physical_location", body.get("physical_location"),
				"creation_date", now, "modification_date", now, "language", "es", "version", "1");
		if (upload != null && upload.get("_bytes") != null) {
			byte[] bytes = (byte[]) upload.get("_bytes");
			String name = upload.get("_name") != null ? (String) upload.get("_name") : "documento";
			String mime = URLConnection.guessContentTypeFromName(name);
			d.putAll(obj("file_name", name, "size", String.valueOf(bytes.length), "mimetype", mime != null ? mime : "application/octet-stream",
					"md5sum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))), "_bytes", bytes));
			if (d.get("name") == null) {
				d.put("name", name);
			}
		}
		return st.add("documents", d);
	}
}
