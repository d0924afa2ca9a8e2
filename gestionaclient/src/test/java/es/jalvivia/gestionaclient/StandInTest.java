package es.jalvivia.gestionaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.stubs.server.StubServer;

/**
 * Base of the tests that run the library against the server stand-in, started in-process and
 * seeded afresh for each test class, and signed in to as the program does.
 */
abstract class StandInTest {

	/** The add-on token of the stand-in's seed. */
	static final String ADDON_TOKEN = "ov-addon-3f9a2c7e51d84b06";

	static StubServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is why the tests read the address back
		// through url() and port().
		server = StubServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** Runs the handshake the program runs and returns the access token it ends with. */
	static String signIn(GestionaAddonClient addon) throws Exception {
		Response created = addon.createAuthorization();
		assertEquals(201, created.getStatus());
		// The value of the 201 answer is the authorization's status URL. It is polled here and
		// again after approval.
		Response pending = addon.getAuthorizationStatus(created.getValue());
		assertEquals(401, pending.getStatus());
		// The 401 names the sign-in page, which the user opens in the browser to approve.
		try (InputStream page = new URL(pending.getValue()).openStream()) {
			// The page is read to the end before polling again, and the 200 expected below depends
			// on that.
			page.readAllBytes();
		}
		Response granted = addon.getAuthorizationStatus(created.getValue());
		assertEquals(200, granted.getStatus());
		return (String) ((JSONObject) new JSONParser().parse(granted.getValue())).get("access_token");
	}

	/** @return a token client signed in through a new authorization */
	static GestionaTokenClient signedIn() throws Exception {
		return new GestionaTokenClient(server.url(), signIn(new GestionaAddonClient(server.url(), ADDON_TOKEN, null, 0)), null, 0);
	}
}
