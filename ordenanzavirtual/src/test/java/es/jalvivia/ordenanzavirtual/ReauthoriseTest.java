package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;
import es.jalvivia.stubs.server.StubServer;

/**
 * Re-authorising when the server no longer knows the session: the stand-in restarts (forgetting
 * tokens and authorizations), "Enviar" gets a 401, ErrorAuthorization opens, and after approving
 * and continuing the send goes through.
 */
class ReauthoriseTest extends ProgramTestBase {

	@BeforeAll
	static void startMenu() throws Exception {
		startMenuSignedIn(null);
		// After start, since it replaces the running program's HostServices.
		catchBrowser();
	}

	@Test
	void sendWithForgottenTokenAsksToAuthoriseAndThenSends() throws Exception {
		openDossier("2026/0014");
		server.stop();
		server = StubServer.start(StubServer.PORT);
		robot.clickOn("#buttonSend");
		waitFor(() -> robot.lookup("#labelAuthError1").tryQuery().isPresent());
		robot.clickOn("#buttonInitSession");
		waitFor(() -> !browsed.isEmpty());
		// The only page opened is the new authorization's sign-in page.
		approve(browsed.get(0));
		robot.clickOn("#buttonClose");
		waitFor(() -> robot.lookup("#labelAuthError1").tryQuery().isEmpty());
		// The token file must hold the new token the program now uses.
		assertEquals(List.of(Util.getInstance().getToken()), readCiphered(Constants.TOKEN_FILE));
		robot.clickOn("#buttonSend");
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		assertEquals(List.of("informe"), documents("1").stream().map(Document::getName).toList());
	}
}
