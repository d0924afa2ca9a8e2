/*
 * Stand-in for the Gestiona REST server, which can't be had here: a small HTTP server on localhost
 * that holds its data in memory, seeded from seed.json, and computes every answer from that state
 * and the request. This file holds the router and the helpers shared by the handler classes.
 */
package es.jalvivia.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Gestiona REST server. Routes are registered by the handler classes
 * ({@link AccessHandlers}, {@link FileHandlers}, {@link PeopleHandlers}, {@link LibraryHandlers});
 * each one is a method, a path pattern relative to the root URL ({@code *} matches one segment), an
 * optional request Content-Type and the credential it needs.
 */
@SuppressWarnings("unchecked")
public class StubServer {

	/** The port used when none is given; the program's settings name it too. */
	public static final int PORT = 8090;

	/** The REST root below the host: the program builds its web links from what stands before it. */
	static final String REST = "rest/";

	/** Text of the 403 answered to an expired session; the program's bundle matches it. */
	static final String EXPIRED = "La sesi\u00f3n ha caducado";

	/** The credential a route needs. */
	enum Access { PUBLIC, ADDON, TOKEN }

	/** What a route does with a request. */
	interface Handler {
		void handle(Req r) throws Exception;
	}

	/** A failure answered as the server's JSON error body. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String description) {
			super(description);
			this.status = status;
		}
	}

	private record Route(String method, String[] pattern, String type, Access access, Handler handler) {
		int wildcards() {
			return (int) Arrays.stream(pattern).filter("*"::equals).count();
		}
	}

	final Store store;
	private final HttpServer http;
	private final List<Route> routes = new ArrayList<>();

	private StubServer(int port) throws IOException {
		try (InputStream seed = StubServer.class.getResourceAsStream("/seed.json")) {
			store = new Store(seed);
		}
		AccessHandlers.register(this);
		FileHandlers.register(this);
		PeopleHandlers.register(this);
		LibraryHandlers.register(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::dispatch);
	}

	/**
	 * Starts a stand-in seeded afresh.
	 * @param port the port to listen on, 0 for any free one
	 * @return the running server
	 * @throws IOException when the port can't be bound
	 */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer(port);
		server.http.start();
		return server;
	}

	/** Stops the server. */
	public void stop() {
		http.stop(0);
	}

	/** @return the port the server listens on */
	public int port() {
		return http.getAddress().getPort();
	}

	/** @return the root URL of the REST API, ending in '/' */
	public String url() {
		return "http://localhost:" + port() + "/" + REST;
	}

	/**
	 * Starts the stand-in on {@link #PORT}, or on the port given as first argument.
	 * @param args optional port
	 * @throws IOException when the port can't be bound
	 */
	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Stand-in for the Gestiona REST server listening at " + server.url());
	}

	/**
	 * Adds a route. Routes for a given Content-Type are tried before untyped ones, and literal
	 * segments before wildcards, so a later handler class can add e.g. a POST of another media
	 * type on a listing URL without touching the routes already there.
	 */
	void route(String method, String pattern, String type, Access access, Handler handler) {
		routes.add(new Route(method, pattern.isEmpty() ? new String[0] : pattern.split("/"), type, access, handler));
		routes.sort(Comparator.comparing((Route r) -> r.type() == null).thenComparing(Route::wildcards));
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Req r = new Req(ex, this);
		try {
			Route found = null;
			boolean pathKnown = false;
			for (Route route : routes) {
				List<String> args = match(route.pattern(), r.segments);
				if (args == null) {
					continue;
				}
				pathKnown = true;
				if (route.method().equals(r.method) && (route.type() == null || route.type().equalsIgnoreCase(r.type()))) {
					found = route;
					r.args = args;
					break;
				}
			}
			if (found == null) {
				throw pathKnown ? new Fail(405, "M\u00e9todo no permitido") : new Fail(404, "Recurso no encontrado");
			}
			authorize(r, found.access());
			found.handler().handle(r);
		} catch (Fail fail) {
			r.error(fail.status, fail.getMessage());
		} catch (Exception e) {
			r.error(500, String.valueOf(e));
		} finally {
			System.out.println(r.method + " " + ex.getRequestURI() + " -> " + r.status);
			ex.close();
		}
	}

	private static List<String> match(String[] pattern, String[] path) {
		if (pattern.length != path.length) {
			return null;
		}
		List<String> args = new ArrayList<>();
		for (int i = 0; i < pattern.length; i++) {
			if ("*".equals(pattern[i])) {
				args.add(path[i]);
			} else if (!pattern[i].equals(path[i])) {
				return null;
			}
		}
		return args;
	}

	/** Checks the add-on token or the access token the route needs. */
	private void authorize(Req r, Access access) {
		if (access == Access.ADDON && !store.setting("addon").get("token").equals(r.header("X-Gestiona-Addon-Token"))) {
			throw new Fail(403, "Complemento no reconocido");
		}
		if (access == Access.TOKEN) {
			String token = r.header("X-Gestiona-Access-Token");
			JSONObject issued = token == null ? null : store.get("tokens", token);
			if (issued == null) {
				throw new Fail(401, "Token de acceso no v\u00e1lido");
			}
			if (expired(issued)) {
				throw new Fail(403, EXPIRED);
			}
			r.user = store.get("users", (String) issued.get("_user"));
		}
	}

	/** @return whether an issued access token is past its expiry */
	static boolean expired(JSONObject token) {
		return Instant.now().isAfter(Instant.parse((String) token.get("expires")));
	}

	// ---- JSON helpers ----------------------------------------------------------------------

	/** @return a JSON object of the given key/value pairs */
	static JSONObject obj(Object... keyValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			o.put(keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	/** @return a links array of the given rel/href pairs (hrefs relative to the root URL) */
	static JSONArray links(String... relHrefs) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < relHrefs.length; i += 2) {
			a.add(obj("rel", relHrefs[i], "href", relHrefs[i + 1]));
		}
		return a;
	}

	/** @return a copy of a stored item with the given links */
	static JSONObject with(JSONObject item, String... relHrefs) {
		JSONObject o = new JSONObject();
		o.putAll(item);
		o.put("links", links(relHrefs));
		return o;
	}

	/** @return the items whose string keys contain (ignoring case) each non-empty filter value */
	static List<JSONObject> filter(List<JSONObject> items, JSONObject filter) {
		List<JSONObject> kept = new ArrayList<>();
		for (JSONObject item : items) {
			boolean ok = true;
			for (Map.Entry<String, Object> e : (Iterable<Map.Entry<String, Object>>) filter.entrySet()) {
				if (!"result".equals(e.getKey()) && e.getValue() instanceof String wanted && !wanted.isEmpty()) {
					Object value = item.get(e.getKey());
					ok &= value instanceof String s && s.toLowerCase().contains(wanted.toLowerCase());
				}
			}
			if (ok) {
				kept.add(item);
			}
		}
		return kept;
	}

	/** @return the value with internal keys ('_' first) dropped and relative hrefs made absolute */
	static Object out(Object value, String root) {
		if (value instanceof Map<?, ?> map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				String key = (String) e.getKey();
				if (!key.startsWith("_")) {
					o.put(key, "href".equals(key) && e.getValue() instanceof String s && !s.startsWith("http") ? root + s : out(e.getValue(), root));
				}
			}
			return o;
		}
		if (value instanceof List<?> list) {
			JSONArray a = new JSONArray();
			for (Object x : list) {
				a.add(out(x, root));
			}
			return a;
		}
		return value;
	}

	/** @return the value with absolute hrefs of this server made relative to the root URL */
	static Object in(Object value) {
		if (value instanceof Map<?, ?> map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) map).entrySet()) {
				e.setValue("href".equals(e.getKey()) && e.getValue() instanceof String s ? s.replaceFirst("^https?://[^/]+/(" + REST + ")?", "") : in(e.getValue()));
			}
		} else if (value instanceof List<?> list) {
			list.forEach(StubServer::in);
		}
		return value;
	}

	/** @return the id of a relative href under the given prefix (e.g. "uploads/"), or null */
	static String idOf(Object href, String prefix) {
		return href instanceof String s && s.startsWith(prefix) && s.indexOf('/', prefix.length()) < 0 ? s.substring(prefix.length()) : null;
	}

	/** @return the href of the first link with that rel in an object's links, or null */
	static String link(JSONObject o, String rel) {
		if (o.get("links") instanceof List<?> list) {
			for (Object x : list) {
				if (x instanceof Map<?, ?> l && rel.equals(l.get("rel"))) {
					return (String) l.get("href");
				}
			}
		}
		return null;
	}

	/** @return the object, or a 404 failure naming what was not found */
	static <T> T need(T found, String what) {
		if (found == null) {
			throw new Fail(404, "No existe " + what);
		}
		return found;
	}

	/** @return a handler that deletes the item named by the route's '*', answering 200 (404 if absent) */
	static Handler remove(Store st, String collection, String what) {
		return r -> {
			need(st.get(collection, r.arg(0)), what);
			st.remove(collection, r.arg(0));
			r.empty(200);
		};
	}

	// ---- One exchange ----------------------------------------------------------------------

	/** One request, read whole, and the ways to answer it. */
	static final class Req {
		final HttpExchange ex;
		final StubServer server;
		final String method;
		final String[] segments;
		final byte[] body;
		List<String> args;
		JSONObject user;
		int status;

		Req(HttpExchange ex, StubServer server) throws IOException {
			this.ex = ex;
			this.server = server;
			method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").replaceFirst("^" + REST + "?", "");
			segments = path.isEmpty() ? new String[0] : path.split("/");
			body = ex.getRequestBody().readAllBytes();
		}

		/** @return the i-th path segment matched by a '*' */
		String arg(int i) {
			return args.get(i);
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** @return the request media type, without parameters ("" when absent or empty) */
		String type() {
			String type = header("Content-Type");
			return type == null ? "" : type.split(";")[0].trim();
		}

		/** @return the root URL as the client reached it, ending in '/' */
		String root() {
			String host = header("Host");
			return "http://" + (host != null ? host : "localhost:" + server.port()) + "/" + REST;
		}

		/** @return a query parameter as sent (the client never URL-encodes), or null */
		String query(String name) {
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith(name + "=")) {
						return pair.substring(name.length() + 1);
					}
				}
			}
			return null;
		}

		/** @return the decoded filter-view of the query, {} when absent */
		JSONObject filter() {
			String view = query("filter-view");
			if (view == null) {
				return new JSONObject();
			}
			try {
				return (JSONObject) new JSONParser().parse(new String(Base64.getDecoder().decode(view), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new Fail(400, "filter-view no v\u00e1lido");
			}
		}

		/** @return the body as a JSON object, its hrefs made relative */
		JSONObject json() {
			try {
				return (JSONObject) in(new JSONParser().parse(new String(body, StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new Fail(400, "El cuerpo no es un objeto JSON");
			}
		}

		void send(int code, String type, byte[] bytes) throws IOException {
			status = code;
			if (type != null) {
				ex.getResponseHeaders().set("Content-Type", type);
			}
			ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
			if (bytes != null) {
				ex.getResponseBody().write(bytes);
			}
		}

		/** Answers a JSON value, hrefs made absolute. */
		void json(int code, Object value) throws IOException {
			send(code, "application/json; charset=UTF-8", JSONValue.toJSONString(out(value, root())).getBytes(StandardCharsets.UTF_8));
		}

		/** Answers a JSON value, or 204 when there is none. */
		void jsonOrEmpty(Object value) throws IOException {
			if (value == null) {
				empty(204);
			} else {
				json(200, value);
			}
		}

		/** Answers {"content":[...]} in one page, or 204 when empty. */
		void content(List<JSONObject> items) throws IOException {
			jsonOrEmpty(items.isEmpty() ? null : obj("content", items));
		}

		/** Answers a status with no body (e.g. 204). */
		void empty(int code) throws IOException {
			send(code, null, null);
		}

		/** Sets the Location header to an href relative to the root. */
		Req location(String href) {
			ex.getResponseHeaders().set("Location", root() + href);
			return this;
		}

		/** Answers 201 with the Location of the created resource. */
		void created(String href) throws IOException {
			location(href).empty(201);
		}

		/** Answers the server's JSON error body. */
		void error(int code, String description) {
			try {
				json(code, obj("name", ERRORS.getOrDefault(code, "ERROR"), "description", description, "details", List.of(description)));
			} catch (IOException e) {
				status = code;
			}
		}

		/** Answers a small HTML page. */
		void html(int code, String text) throws IOException {
			send(code, "text/html; charset=UTF-8", ("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"UTF-8\"><title>Gestiona</title></head><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Answers one page of a collection: {"content":[...],"links":[next]}, sized by the
		 * filter's result.max_results (1..100) or the seed's page_size; the next href carries the
		 * filter and the page number. An empty collection is 204.
		 */
		void page(List<JSONObject> items) throws IOException {
			if (items.isEmpty()) {
				empty(204);
				return;
			}
			int size = ((Number) server.store.settings.get("page_size")).intValue();
			if (filter().get("result") instanceof Map<?, ?> result && result.get("max_results") instanceof Number n && n.intValue() > 0 && n.intValue() <= 100) {
				size = n.intValue();
			}
			String asked = query("page");
			int page = asked == null ? 1 : Integer.parseInt(asked);
			int from = Math.min((page - 1) * size, items.size());
			JSONObject o = obj("content", items.subList(from, Math.min(from + size, items.size())));
			if (from + size < items.size()) {
				String view = query("filter-view");
				o.put("links", links("next", String.join("/", segments) + "?" + (view == null ? "" : "filter-view=" + view + "&") + "page=" + (page + 1)));
			}
			json(200, o);
		}
	}

	private static final Map<Integer, String> ERRORS = Map.of(400, "BAD_REQUEST", 401, "UNAUTHORIZED", 403, "ACCESS_DENIED",
			404, "NOT_FOUND", 405, "METHOD_NOT_ALLOWED", 412, "PRECONDITION_FAILED", 500, "INTERNAL_ERROR");
}
