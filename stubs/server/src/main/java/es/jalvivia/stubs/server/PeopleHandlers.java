/*
 * Stand-in for the Gestiona REST server: users, charges, groups, signers and validators, official
 * books, board categories, circuit templates, thirds and the third parties of a dossier.
 */
package es.jalvivia.stubs.server;

import static es.jalvivia.stubs.server.StubServer.obj;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import es.jalvivia.stubs.server.StubServer.Access;
import es.jalvivia.stubs.server.StubServer.Fail;

/**
 * Routes of people and the things a circuit refers to. User URIs hold neither "charges" nor
 * "organ"; charge URIs hold "charges". A third party ties a dossier to a third, created from its
 * own fields when no third is linked and none has its NIF.
 */
@SuppressWarnings("unchecked")
final class PeopleHandlers {

	static final String THIRD_PARTY = "application/vnd.gestiona.file-thirdparty+json";

	/** Keys of a third party copied into the third created for it (third key, third party key). */
	private static final String[] THIRD_KEYS = { "nif", "nif", "nif_type", "nif_type", "full_name", "name", "type", "type", "email", "email",
		"phone", "phone", "mobile", "mobile", "fax", "fax", "notes", "notes", "notification_channel", "notification_channel",
		"birth_date", "birth_date", "gender", "gender", "bank_account_number", "bank_account_number" };

	/** Keys of a third party's flat address copied into the third's address. */
	private static final String[] ADDRESS_KEYS = { "address", "address", "number", "number", "extension", "extension", "zone", "zone",
		"province", "province", "country", "country", "zip_code", "zip", "type_of_road", "type_of_road" };

	private PeopleHandlers() {
	}

	static JSONObject user(JSONObject u) {
		return StubServer.with(u, "self", "users/" + u.get("_id"), "charges", "users/" + u.get("_id") + "/charges");
	}

	static JSONObject charge(JSONObject c) {
		return StubServer.with(c, "self", "charges/" + c.get("_id"), "user", "users/" + c.get("_user"));
	}

	static JSONObject third(JSONObject t) {
		return StubServer.with(t, "self", "thirds/" + t.get("_id"), "addresses", "thirds/" + t.get("_id") + "/addresses");
	}

	static JSONObject thirdParty(JSONObject p) {
		return StubServer.with(p, "self", "thirdparties/" + p.get("_id"), "third", "thirds/" + p.get("_third"));
	}

	/** @return the users with an internal flag set (all users when null), filtered by the filter-view */
	static List<JSONObject> users(Store st, StubServer.Req r, String flag) {
		return StubServer.filter(flag == null ? st.all("users") : st.where("users", flag, Boolean.TRUE), r.filter()).stream().map(PeopleHandlers::user).toList();
	}

	static void register(StubServer s) {
		Store st = s.store;
		s.route("GET", "signers", null, Access.TOKEN, r -> r.page(users(st, r, "_signer")));
		s.route("GET", "validators", null, Access.TOKEN, r -> r.page(users(st, r, "_validator")));
		s.route("GET", "alertables/users", null, Access.TOKEN, r -> r.page(users(st, r, "_alertable")));
		s.route("GET", "users/*", null, Access.TOKEN, r -> r.json(200, user(StubServer.need(st.get("users", r.arg(0)), "el usuario"))));
		s.route("GET", "users/*/charges", null, Access.TOKEN, r -> {
			StubServer.need(st.get("users", r.arg(0)), "el usuario");
			r.content(st.where("charges", "_user", r.arg(0)).stream().map(PeopleHandlers::charge).toList());
		});
		s.route("GET", "charges/*", null, Access.TOKEN, r -> r.json(200, charge(StubServer.need(st.get("charges", r.arg(0)), "el cargo"))));
		s.route("GET", "alertables/groups", null, Access.TOKEN, r -> r.page(StubServer.filter(st.all("groups"), r.filter()).stream()
				.map(g -> StubServer.with(g, "self", "groups/" + g.get("_id"))).toList()));
		s.route("GET", "folderbooks", null, Access.TOKEN, r -> {
			boolean years = r.filter().get("result") instanceof Map<?, ?> result && result.get("expand") instanceof List<?> expand && expand.contains("years");
			r.page(StubServer.filter(st.all("folderbooks"), r.filter()).stream().map(b -> {
				JSONObject book = StubServer.with(b, "self", "folderbooks/" + b.get("_id"));
				if (years) {
					book.put("years", b.get("_years"));
				}
				return book;
			}).toList());
		});
		s.route("GET", "board-categories", null, Access.TOKEN, r -> {
			JSONArray links = new JSONArray();
			for (JSONObject c : st.all("board-categories")) {
				links.add(obj("rel", "board-category", "href", "board-categories/" + c.get("_id"), "title", c.get("name")));
			}
			r.jsonOrEmpty(links.isEmpty() ? null : obj("links", links));
		});
		s.route("GET", "circuits/templates", null, Access.TOKEN, r -> r.page(StubServer.filter(st.all("templates"), r.filter()).stream()
				.map(t -> StubServer.with(t, "self", "circuits/templates/" + t.get("_id"))).toList()));

		s.route("GET", "thirds", null, Access.TOKEN, r -> r.page(StubServer.filter(st.all("thirds"), r.filter()).stream().map(PeopleHandlers::third).toList()));
		s.route("GET", "thirds/*", null, Access.TOKEN, r -> r.json(200, third(StubServer.need(st.get("thirds", r.arg(0)), "el tercero"))));
		s.route("GET", "thirds/*/addresses", null, Access.TOKEN, r -> r.content((List<JSONObject>) StubServer.need(st.get("thirds", r.arg(0)), "el tercero").getOrDefault("_addresses", List.of())));
		s.route("GET", "files/*/thirdparties", null, Access.TOKEN, r -> {
			StubServer.need(st.get("files", r.arg(0)), "el expediente");
			r.content(st.where("thirdparties", "_file", r.arg(0)).stream().map(PeopleHandlers::thirdParty).toList());
		});
		s.route("POST", "files/*/thirdparties", THIRD_PARTY, Access.TOKEN, r -> {
			StubServer.need(st.get("files", r.arg(0)), "el expediente");
			JSONObject p = r.json();
			String thirdId = StubServer.idOf(StubServer.link(p, "third"), "thirds/");
			if (thirdId == null) {
				thirdId = (String) thirdFor(st, p).get("_id");
			}
			p.remove("links");
			p.putAll(obj("version", "1", "_file", r.arg(0), "_third", StubServer.need(st.get("thirds", thirdId), "el tercero").get("_id")));
			r.created("thirdparties/" + st.add("thirdparties", p).get("_id"));
		});
		s.route("GET", "thirdparties/*", null, Access.TOKEN, r -> r.json(200, thirdParty(StubServer.need(st.get("thirdparties", r.arg(0)), "el interesado"))));
		s.route("PUT", "thirdparties/*", THIRD_PARTY, Access.TOKEN, r -> {
			JSONObject p = StubServer.need(st.get("thirdparties", r.arg(0)), "el interesado");
			JSONObject changes = r.json();
			if (changes.get("version") != null && !changes.get("version").equals(p.get("version"))) {
				throw new Fail(412, "El interesado ha cambiado desde que se ley\u00f3 (versi\u00f3n " + p.get("version") + ")");
			}
			changes.keySet().removeIf(key -> "links".equals(key) || "version".equals(key) || ((String) key).startsWith("_"));
			p.putAll(changes);
			p.put("version", String.valueOf(Integer.parseInt((String) p.get("version")) + 1));
			r.location("thirdparties/" + r.arg(0)).json(200, thirdParty(p));
		});
	}

	/** @return the third with the third party's NIF, or a new one made from its fields */
	private static JSONObject thirdFor(Store st, JSONObject p) {
		for (JSONObject t : st.all("thirds")) {
			if (p.get("nif") != null && ((String) p.get("nif")).equalsIgnoreCase((String) t.get("nif"))) {
				return t;
			}
		}
		if (p.get("nif") == null) {
			throw new Fail(400, "Falta el NIF del interesado");
		}
		JSONObject third = copy(p, THIRD_KEYS);
		JSONArray addresses = new JSONArray();
		if (p.get("address") != null) {
			JSONObject address = copy(p, ADDRESS_KEYS);
			address.putAll(obj("default_address", Boolean.TRUE, "version", "1"));
			addresses.add(address);
		}
		third.put("_addresses", addresses);
		return st.add("thirds", third);
	}

	/** @return the non-null values of source keys copied under target keys (pairs target, source) */
	private static JSONObject copy(JSONObject from, String[] keys) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keys.length; i += 2) {
			if (from.get(keys[i + 1]) != null) {
				o.put(keys[i], from.get(keys[i + 1]));
			}
		}
		return o;
	}
}
