package es.jalvivia.ordenanzavirtual;

import static es.jalvivia.ordenanzavirtual.FillTemplateTest.click;
import static es.jalvivia.ordenanzavirtual.FillTemplateTest.main;
import static es.jalvivia.ordenanzavirtual.FillTemplateTest.pickTemplate;
import static es.jalvivia.ordenanzavirtual.FillTemplateTest.titles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.jalvivia.ordenanzavirtual.util.Constants;
import javafx.scene.control.TextArea;

/**
 * FillTemplate for the seeded treasurer, whose only role is "books" (his granted session is in the
 * stand-in's seed): the once-signed options follow his roles, a template needing roles he lacks is
 * refused with the program's message, and "Volver" goes back to SendExpedient.
 */
class FillTemplateRolesTest extends ProgramTestBase {

	@BeforeAll
	static void openAsTreasurer() throws Exception {
		configure("45678901G");
		writeCiphered(Constants.TOKEN_FILE, "tesorero-8c31d0f7");
		writeCiphered(Constants.URL_STATUS_FILE, server.url() + "addon/authorizations/tesorero-4a2f");
		start("menu", Files.writeString(HOME.resolve("acta.pdf"), "%PDF-1.4\n%%EOF\n").toString());
		FillTemplateTest.openFillTemplate();
	}

	@Test
	void optionsFollowTheRolesAndVolverReturns() throws Exception {
		assertFalse(main("#checkBoxBook").isDisabled());
		for (String box : List.of("#checkBoxAd", "#checkBoxProfile", "#checkBoxReg")) {
			assertTrue(main(box).isDisabled(), box);
		}
		pickTemplate("Informe t\u00e9cnico con aviso", null);
		waitFor(() -> robot.lookup("#textError").tryQuery().isPresent());
		assertEquals(text("filltemplate.errorEdit"), ((TextArea) find("#textError")).getText());
		assertTrue(titles("#tableSigners").isEmpty());
		click(find("#linkClose"));
		click(main("#linkReturn"));
		waitFor(() -> robot.lookup("#buttonTransact").tryQuery().isPresent());
	}
}
