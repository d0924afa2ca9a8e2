/*
 * Stand-in for the Gestiona REST server: service root, probes, add-on authorizations and their
 * sign-in page, the account's roles, provinces, road types, and the program's version service.
 */
package es.jalvivia.stubs.server;

import static es.jalvivia.stubs.server.StubServer.obj;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import es.jalvivia.stubs.server.StubServer.Access;
import es.jalvivia.stubs.server.StubServer.Fail;

/**
 * Routes of the service root, the add-on and its authorizations, account data and the version
 * service. An authorization is PENDING until its sign-in page is opened, which grants it for the
 * seeded session user and issues an access token valid for the seed's token_days; a REFUSED one is
 * answered 403.
 */
@SuppressWarnings("unchecked")
final class AccessHandlers {

	/** Rels of the service root and their paths (the library-only ones are served elsewhere). */
	static final String[] RESOURCES = {
		"vnd.gestiona.addon", "addon",
		"vnd.gestiona.addon.authorizations", "addon/authorizations",
		"vnd.gestiona.myaccount.roles", "myaccount/roles",
		"vnd.gestiona.provinces", "provinces",
		"vnd.gestiona.files", "files",
		"vnd.gestiona.uploads", "uploads",
		"vnd.gestiona.files.assignees.users", "files/assignees/users",
		"vnd.gestiona.thirds", "thirds",
		"vnd.gestiona.circuits.filedocs.templates", "circuits/templates",
		"vnd.gestiona.signers", "signers",
		"vnd.gestiona.validators", "validators",
		"vnd.gestiona.files.alertables.users", "alertables/users",
		"vnd.gestiona.files.alertables.groups", "alertables/groups",
		"vnd.gestiona.folderbooks", "folderbooks",
		"vnd.gestiona.board-categories", "board-categories",
		"vnd.gestiona.catalog", "catalog",
		"vnd.gestiona.registry.offices", "registry/offices",
		"vnd.gestiona.registry.input", "registry/input",
		"vnd.gestiona.registry.output", "registry/output",
		"vnd.gestiona.bus-events-subscription", "bus/subscription",
		"vnd.gestiona.bus-events", "bus/events" };

	private AccessHandlers() {
	}

	static void register(StubServer s) {
		Store st = s.store;
		s.route("GET", "", null, Access.PUBLIC, r -> r.json(200, obj("links", StubServer.links(RESOURCES))));
		s.route("GET", "support/hello", null, Access.PUBLIC, r -> r.json(200, obj("status", "UP")));
		s.route("GET", "support/hello/addon", null, Access.ADDON, r -> r.json(200, obj("status", "UP", "addon", st.setting("addon").get("name"))));
		s.route("GET", "addon", null, Access.ADDON, r -> r.json(200, obj("name", st.setting("addon").get("name"), "links", StubServer.links("pools", "addon/pools"))));
		s.route("GET", "addon/pools", null, Access.ADDON, r -> {
			JSONArray pools = new JSONArray();
			for (Object host : (JSONArray) st.setting("addon").get("pools")) {
				pools.add(obj("href", "http://" + host + ":" + s.port() + "/" + StubServer.REST));
			}
			r.json(200, pools);
		});
		s.route("POST", "addon/authorizations", null, Access.ADDON, r -> r.created("addon/authorizations/" + st.add("authorizations", UUID.randomUUID().toString(), obj("state", "PENDING")).get("_id")));
		s.route("GET", "addon/authorizations/*", null, Access.ADDON, r -> {
			JSONObject a = StubServer.need(st.get("authorizations", r.arg(0)), "la autorizaci\u00f3n");
			JSONObject token = st.get("tokens", (String) a.get("_token"));
			if ("REFUSED".equals(a.get("state"))) {
				throw new Fail(403, "Autorizaci\u00f3n rechazada");
			} else if (token != null && !StubServer.expired(token)) {
				r.json(200, obj("access_token", token.get("_id")));
			} else {
				r.location("signin/" + r.arg(0)).error(401, "Autorizaci\u00f3n pendiente de aprobar");
			}
		});
		s.route("GET", "signin/*", null, Access.PUBLIC, r -> {
			JSONObject a = st.get("authorizations", r.arg(0));
			if (a == null || "REFUSED".equals(a.get("state"))) {
				r.html(a == null ? 404 : 403, "Esta autorizaci\u00f3n no existe o ha sido rechazada.");
				return;
			}
			JSONObject session = st.setting("session");
			JSONObject token = st.get("tokens", (String) a.get("_token"));
			if (token == null || StubServer.expired(token)) {
				String expires = Instant.now().plus((Long) session.get("token_days"), ChronoUnit.DAYS).toString();
				token = st.add("tokens", UUID.randomUUID().toString(), obj("_user", session.get("user"), "expires", expires));
				a.put("_token", token.get("_id"));
			}
			a.put("state", "GRANTED");
			JSONObject user = st.get("users", (String) token.get("_user"));
			r.html(200, "Acceso autorizado para " + user.get("name") + ". Vuelva a la aplicaci\u00f3n para continuar.");
		});
		s.route("GET", "ws/version", null, Access.PUBLIC, r -> {
			String asked = r.query("appVer");
			if (asked == null || asked.isEmpty()) {
				throw new Fail(400, "Falta appVer");
			}
			JSONObject version = st.setting("version");
			boolean outdated = compare(asked, (String) version.get("current")) < 0;
			r.json(200, obj("versionOK", outdated ? "NO_OK" : "OK", "downloadLink", r.root() + version.get("download"), "dias_update", String.valueOf(version.get("grace_days"))));
		});
		s.route("GET", "myaccount/roles", null, Access.TOKEN, r -> r.json(200, r.user.get("_roles")));
		s.route("GET", "provinces", null, Access.TOKEN, r -> r.json(200, obj("content", st.all("provinces"))));
		s.route("GET", "thirds/address/types-road", null, Access.TOKEN, r -> r.json(200, obj("content", st.all("road-types"))));
	}

	/** Compares dotted version numbers part by part ("2.10" is after "2.9"). */
	static int compare(String a, String b) {
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return Long.compare(p, q);
			}
		}
		return 0;
	}
}
