package es.jalvivia.ordenanzavirtual;

import static es.jalvivia.ordenanzavirtual.FillTemplateTest.click;
import static es.jalvivia.ordenanzavirtual.FillTemplateTest.main;
import static es.jalvivia.ordenanzavirtual.FillTemplateTest.pickTemplate;
import static es.jalvivia.ordenanzavirtual.FillTemplateTest.titles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.TextArea;

/**
 * FillTemplate for the seeded treasurer, whose roles are "books" and "manage-signatures" (his granted session is in the
 * stand-in's seed): the once-signed options follow his roles, a template needing roles he lacks is
 * refused with the program's message, and "Volver" goes back to SendExpedient.
 */
class FillTemplateRolesTest extends ProgramTestBase {

	@BeforeAll
	static void openAsTreasurer() throws Exception {
		// The treasurer's session ids are his seeded ones, so no sign-in dialog runs.
		startMenuAs("45678901G", "tesorero-8c31d0f7", "tesorero-4a2f", "acta.pdf", "%PDF-1.4\n%%EOF\n");
		FillTemplateTest.openFillTemplate();
	}

	@Test
	void optionsFollowTheRolesAndVolverReturns() throws Exception {
		// His "books" role enables only the book option. The advert, profile and registry options
		// stay disabled.
		assertFalse(main("#checkBoxBook").isDisabled());
		for (String box : List.of("#checkBoxAd", "#checkBoxProfile", "#checkBoxReg")) {
			assertTrue(main(box).isDisabled(), box);
		}
		// A null filter picks without typing. This template needs roles he lacks, so the error
		// appears and no signer is filled in.
		pickTemplate("Informe t\u00e9cnico con aviso", null);
		waitFor(() -> robot.lookup("#textError").tryQuery().isPresent());
		assertEquals(text("filltemplate.errorEdit"), ((TextArea) find("#textError")).getText());
		assertTrue(titles("#tableSigners").isEmpty());
		// The error must be closed before the form takes the "Volver" click.
		click(find("#linkClose"));
		click(main("#linkReturn"));
		waitFor(() -> robot.lookup("#buttonTransact").tryQuery().isPresent());
	}
}
