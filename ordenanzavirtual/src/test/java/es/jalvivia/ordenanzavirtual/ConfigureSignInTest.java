/*
 * Drives a new user's configuration and sign-in as four ordered tests that share the one program
 * started in @BeforeAll. Each test begins on the screen and with the stored files the previous one
 * leaves, so the @Order values must stay in sequence. The first entry of browsed is checked as a
 * sign-in address in the third test and approved in the fourth.
 */
package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

/**
 * A new user's first start from the context menu: Login, Configuration (a URL that answers nothing,
 * then the stand-in's pool and a NIF), and the sign-in through FinishLogin into the dossier list.
 * The steps run in order on the one program this class starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigureSignInTest extends ProgramTestBase {

	@BeforeAll
	static void startUnconfigured() throws Exception {
		// The document is arbitrary text written under HOME and passed with the "menu" argument.
		Path doc = Files.writeString(HOME.resolve("informe.pdf"), "informe");
		start("menu", doc.toString());
		catchBrowser();
		// Configuration is opened here rather than in a test, so test 1 already finds the pool
		// table.
		robot.clickOn("#buttonConf");
		waitFor(() -> robot.lookup("#tableUrl").tryQuery().isPresent());
	}

	@Test
	@Order(1)
	void urlThatAnswersNothingIsRefusedAndNothingSaved() throws Exception {
		// An address on port 1 of localhost is expected to answer nothing, so saving must be
		// refused.
		robot.clickOn("#currentUrl").write("http://localhost:1/");
		robot.clickOn("#buttonSave");
		waitFor(() -> robot.lookup("#textError").tryQuery().isPresent());
		assertEquals(text("message.errorUrlDominio"), robot.lookup("#textError").<TextArea>query().getText());
		// A refused URL must leave no URL file behind.
		assertFalse(Files.exists(dataFile(Constants.URL_FILE)));
		// Closing the error returns to Configuration with its fields still filled, which test 2
		// relies on.
		robot.clickOn("#linkClose");
	}

	@Test
	@Order(2)
	void configurationSavesPickedPoolAndNif() throws Exception {
		TableView<String> pools = find("#tableUrl");
		assertEquals(List.of("http://localhost:8090/rest/", "http://127.0.0.1:8090/rest/"), pools.getItems());
		robot.clickOn(pools.lookup(".table-row-cell"));
		robot.clickOn("#textNif").write("12345678Z");
		robot.clickOn("#buttonSave");
		waitFor(() -> robot.lookup("#buttonInitSession").tryQuery().isPresent());
		// The URL file, read back through readCiphered, holds the chosen URL and then the NIF.
		assertEquals(List.of("http://localhost:8090/rest/", "12345678Z"), readCiphered(Constants.URL_FILE));
	}

	@Test
	@Order(3)
	void enterBeforeApprovalShowsNotYet() throws Exception {
		robot.clickOn("#buttonInitSession");
		waitFor(() -> robot.lookup("#buttonEnter").tryQuery().isPresent());
		robot.clickOn("#buttonEnter");
		assertTrue(find("#labelLoginKo").isVisible());
		assertTrue(browsed.get(0).contains("/signin/"));
		// The link text may be shortened with "..."; once that is stripped, what remains must be a
		// prefix of the address that was browsed.
		assertTrue(browsed.get(0).startsWith(robot.lookup("#linkLoginGestiona").<Hyperlink>query().getText().replace("...", "")));
		// No token is stored until the sign-in has been approved.
		assertFalse(Files.exists(dataFile(Constants.TOKEN_FILE)));
	}

	@Test
	@Order(4)
	void enterAfterApprovalStoresSessionAndOpensDossierList() throws Exception {
		approve(browsed.get(0));
		robot.clickOn("#buttonEnter");
		// The dossier list counts as open only once its table holds all 10 rows, not just when the
		// table appears.
		waitFor(() -> robot.lookup("#tableExpedient").tryQuery().map(t -> ((TableView<?>) t).getItems().size() == 10).orElse(false));
		// Both stored files must match the values the program keeps in memory after the sign-in.
		assertEquals(List.of(Util.getInstance().getToken()), readCiphered(Constants.TOKEN_FILE));
		assertEquals(List.of(Util.getInstance().getUrlToValidateStatus()), readCiphered(Constants.URL_STATUS_FILE));
	}
}
