package es.jalvivia.gestionaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.SearchList;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.stubs.server.StubServer;

/**
 * The add-on and token clients against the server stand-in started in-process: the authorization
 * handshake, paging through "next" links, searches without matches and an expired session.
 */
class GestionaClientsTest {

	/** The add-on token and the expired access token of the stand-in's seed. */
	private static final String ADDON_TOKEN = "ov-addon-3f9a2c7e51d84b06";
	private static final String EXPIRED_TOKEN = "caducado-5b9f04e2";

	private static StubServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = StubServer.start(0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** Runs the handshake the program runs and returns the access token it ends with. */
	private static String signIn(GestionaAddonClient addon) throws Exception {
		Response created = addon.createAuthorization();
		assertEquals(201, created.getStatus());
		Response pending = addon.getAuthorizationStatus(created.getValue());
		assertEquals(401, pending.getStatus());
		// The 401 names the sign-in page, which the user opens in the browser to approve.
		try (InputStream page = new URL(pending.getValue()).openStream()) {
			page.readAllBytes();
		}
		Response granted = addon.getAuthorizationStatus(created.getValue());
		assertEquals(200, granted.getStatus());
		return (String) ((JSONObject) new JSONParser().parse(granted.getValue())).get("access_token");
	}

	@Test
	void authorizationHandshakeGivesATokenAndUnknownTokensAreRefused() throws Exception {
		GestionaAddonClient addon = new GestionaAddonClient(server.url(), ADDON_TOKEN, null, 0);
		String token = signIn(addon);

		GestionaTokenClient client = new GestionaTokenClient(server.url(), token, null, 0, addon.getResources());
		assertTrue(client.getMyRoles().contains("manage-signatures"));

		GestionaException unknown = assertThrows(GestionaException.class, () -> new GestionaTokenClient(server.url(), "unknown", null, 0).getMyRoles());
		assertEquals(401, unknown.getErrorCode());
		assertEquals(404, addon.getAuthorizationStatus(server.url() + "addon/authorizations/unknown").getStatus());
		assertEquals(403, new GestionaAddonClient(server.url(), "unknown", null, 0).createAuthorization().getStatus());
	}

	@Test
	void dossiersArePagedThroughNextAndSearchesWithoutMatchAnswerNoContent() throws Exception {
		GestionaAddonClient addon = new GestionaAddonClient(server.url(), ADDON_TOKEN, null, 0);
		GestionaTokenClient client = new GestionaTokenClient(server.url(), signIn(addon), null, 0);
		ContractFileService files = client.getContractFileService();

		SearchList first = files.getFilesSearchList();
		assertEquals(10, first.getObjectList().size());
		SearchList second = files.getFilesSearchListByUri(first.getLinks().get("next"));
		assertFalse(second.getLinks().containsKey("next"));
		assertEquals(14, first.getObjectList().size() + second.getObjectList().size());
		assertEquals(14, files.getFilesByCode("").size());
		assertEquals("2026/0003", files.getFilesByCode("0003").get(0).getCode());

		assertEquals(204, assertThrows(GestionaException.class, () -> files.getFilesByCode("9999/9999")).getErrorCode());
		assertEquals(204, assertThrows(GestionaException.class, () -> client.getThirdService().getThirdListByNif("00000000T")).getErrorCode());
		assertTrue(client.getCircuitService().getAllowedSignersByNif("00000000T").isEmpty());
	}

	@Test
	void anExpiredSessionIsDeniedWithTheTextTheProgramMatches() throws Exception {
		GestionaTokenClient client = new GestionaTokenClient(server.url(), EXPIRED_TOKEN, null, 0);

		GestionaException denied = assertThrows(GestionaException.class, () -> client.getCircuitService().getAllowedSignersByNif(""));
		assertEquals(403, denied.getErrorCode());
		assertTrue(denied.getDetails().contains("La sesi\u00f3n ha caducado"));
		assertEquals(403, assertThrows(GestionaException.class, () -> client.getContractFileService().getFilesSearchList()).getErrorCode());
	}
}
