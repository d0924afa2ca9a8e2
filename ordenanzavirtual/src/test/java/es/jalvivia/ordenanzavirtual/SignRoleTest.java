package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Label;

/**
 * The send screen for the seeded clerk, who holds no role (her granted session is in the stand-in's
 * seed): without "manage-signatures" she may only send, and the screen says why. Her document has
 * no extension, so it keeps its whole name.
 */
class SignRoleTest extends ProgramTestBase {

	@BeforeAll
	static void openAsClerk() throws Exception {
		startMenuAs("56789012B", "administrativa-51a6c2d8", "administrativa-9e3b", "OFICIO", "oficio");
	}

	@Test
	void withoutTheSignatureRoleOnlySendIsAllowed() throws Exception {
		openDossier("2026/0014");
		assertFalse(find("#buttonSend").isDisabled());
		// Signing needs the "manage-signatures" role, which this user lacks.
		assertTrue(find("#buttonSign").isDisabled());
		assertTrue(find("#buttonTransact").isDisabled());
		assertEquals(text("sendExp.menu.allowSign4"), robot.lookup("#labelAllowSign2").<Label>query().getText());
		robot.clickOn("#buttonSend");
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		// Without an extension, name and file name are the same.
		assertEquals(List.of("OFICIO|OFICIO"), documents("1").stream().map(d -> d.getName() + "|" + d.getFileName()).toList());
	}
}
