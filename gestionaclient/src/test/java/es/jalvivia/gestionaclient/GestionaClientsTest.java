/*
 * Drives both clients against an in-process test server inherited from StandInTest, using its url,
 * port and add-on token. The add-on client signs in first through signIn. The token it yields,
 * together with the add-on's resources, builds the token client. Most checks read the status code
 * carried by a thrown GestionaException or by a returned response, not a returned value.
 */
package es.jalvivia.gestionaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import es.jalvivia.gestionaclient.domain.SearchList;
import es.jalvivia.gestionaclient.exception.GestionaException;

/**
 * The add-on and token clients against the server stand-in started in-process: the authorization
 * handshake, paging through "next" links, searches without matches and an expired session.
 */
class GestionaClientsTest extends StandInTest {

	/** The expired access token of the stand-in's seed. */
	private static final String EXPIRED_TOKEN = "caducado-5b9f04e2";

	@Test
	void authorizationHandshakeGivesATokenAndUnknownTokensAreRefused() throws Exception {
		// A null host and 0 port are passed here, where the proxy check at the end passes a real
		// host and port.
		GestionaAddonClient addon = new GestionaAddonClient(server.url(), ADDON_TOKEN, null, 0);
		String token = signIn(addon);

		GestionaTokenClient client = new GestionaTokenClient(server.url(), token, null, 0, addon.getResources());
		assertTrue(client.getMyRoles().contains("manage-signatures"));

		// Three different refusals with three statuses: a token the server doesn't know fails its
		// first call with 401. An unknown authorization URI answers 404. An unknown add-on token
		// is refused at creation with 403.
		GestionaException unknown = assertThrows(GestionaException.class, () -> new GestionaTokenClient(server.url(), "unknown", null, 0).getMyRoles());
		assertEquals(401, unknown.getErrorCode());
		assertEquals(404, addon.getAuthorizationStatus(server.url() + "addon/authorizations/unknown").getStatus());
		assertEquals(403, new GestionaAddonClient(server.url(), "unknown", null, 0).createAuthorization().getStatus());

		// A server reached only through a proxy (the stand-in answers as both): the add-on test goes through it too.
		String behindProxy = "http://localhost:1/rest/";
		// The URL is reachable only through the proxy host and port given, so the test passes only
		// if the request really goes through them.
		assertTrue(new GestionaAddonClient(behindProxy, ADDON_TOKEN, "localhost", server.port()).testAddon(behindProxy));
	}

	@Test
	void dossiersArePagedThroughNextAndSearchesWithoutMatchAnswerNoContent() throws Exception {
		GestionaTokenClient client = signedIn();
		ContractFileService files = client.getContractFileService();

		// The first page holds ten files and links to the rest with "next". The last page has no
		// such link, and the 14 files of both pages together match an empty-code search.
		SearchList first = files.getFilesSearchList();
		assertEquals(10, first.getObjectList().size());
		SearchList second = files.getFilesSearchListByUri(first.getLinks().get("next"));
		assertFalse(second.getLinks().containsKey("next"));
		assertEquals(14, first.getObjectList().size() + second.getObjectList().size());
		// An empty code matches every dossier, and a part of a code finds the dossier whose full
		// code contains it.
		assertEquals(14, files.getFilesByCode("").size());
		assertEquals("2026/0003", files.getFilesByCode("0003").get(0).getCode());

		// No match comes back as an exception carrying 204, not as an empty list. A URI naming no
		// list gives 420. The signer lookup by NIF behaves otherwise and returns an empty list.
		assertEquals(204, assertThrows(GestionaException.class, () -> files.getFilesByCode("9999/9999")).getErrorCode());
		assertEquals(420, assertThrows(GestionaException.class, () -> files.getFilesSearchListByUri(server.url() + "files/0")).getErrorCode());
		assertEquals(204, assertThrows(GestionaException.class, () -> client.getThirdService().getThirdListByNif("00000000T")).getErrorCode());
		assertTrue(client.getCircuitService().getAllowedSignersByNif("00000000T").isEmpty());
	}

	@Test
	void anExpiredSessionIsDeniedWithTheTextTheProgramMatches() throws Exception {
		GestionaTokenClient client = new GestionaTokenClient(server.url(), EXPIRED_TOKEN, null, 0);

		GestionaException denied = assertThrows(GestionaException.class, () -> client.getCircuitService().getAllowedSignersByNif(""));
		assertEquals(403, denied.getErrorCode());
		// The status alone is 403, as for an unknown add-on token above, so the test also pins the
		// text in the details that the program matches.
		assertTrue(denied.getDetails().contains("La sesi\u00f3n ha caducado"));
		assertEquals(403, assertThrows(GestionaException.class, () -> client.getContractFileService().getFilesSearchList()).getErrorCode());
	}
}
