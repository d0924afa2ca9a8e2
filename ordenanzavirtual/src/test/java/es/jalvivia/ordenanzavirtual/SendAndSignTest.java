package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.jalvivia.gestionaclient.domain.Document;

/** "Verificar y enviar" from the context menu with the user's NIF configured. */
class SendAndSignTest extends ProgramTestBase {

	@BeforeAll
	static void startMenu() throws Exception {
		startMenuSignedIn("12345678Z");
	}

	@Test
	void verifyAndSendStartsFreeSignCircuitForTheUser() throws Exception {
		openDossier("2026/0013");
		// Sign-and-send needs the NIF configured in startMenu.
		robot.clickOn("#buttonSign");
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		assertTrue(find("#buttonSign").isVisible());
		List<Document> sent = documents("2");
		assertEquals(1, sent.size());
		assertEquals("informe", sent.get(0).getName());
		assertEquals(List.of("users/1"), hrefs(get(sent.get(0).getLinks().get("circuit")).get("signers")));
	}
}
