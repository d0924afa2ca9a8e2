/*
 * The three ordered steps share the window that one start leaves: step 1 returns to the list that
 * step 2 uses, and step 2 ends on the screen whose logout step 3 fires.
 */
package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import es.jalvivia.ordenanzavirtual.util.Constants;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

/**
 * Sending from the context menu with a file and a folder, signed in and with no NIF configured: the
 * send screen without a NIF, the dossier list (paging, filter, server search, clean), "Enviar", and
 * logging out from the end screen. The steps run in order on the one program this class starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SendTest extends ProgramTestBase {

	@BeforeAll
	static void startMenu() throws Exception {
		configure(null);
		signIn();
		Path doc = Files.writeString(HOME.resolve("informe.pdf"), "informe");
		Path folder = Files.createDirectories(HOME.resolve("carpeta").resolve("sub"));
		Files.writeString(folder.resolveSibling("acta.docx"), "acta");
		Files.writeString(folder.resolve("anexo.txt"), "anexo");
		// The folder argument is HOME/carpeta, holding acta.docx and sub/anexo.txt, so the send
		// must pick up files at both depths.
		start("menu", doc.toString(), folder.getParent().toString());
	}

	@Test
	@Order(1)
	void withoutNifSignIsDisabledWithExplanation() throws Exception {
		openDossier("2026/0014");
		assertTrue(find("#buttonSign").isDisabled());
		assertTrue(find("#buttonTransact").isDisabled());
		assertEquals(text("sendExp.menu.allowSign3"), robot.lookup("#labelAllowSign2").<Label>query().getText());
		// Goes back to the list so that step 2 starts from it.
		robot.clickOn("#linkReturn");
	}

	@Test
	@Order(2)
	void sendUploadsEveryDocumentToTheDossierRoot() throws Exception {
		waitFor(() -> codes().size() == 10);
		robot.clickOn("#textSearchExp").write("2026/0002");
		// Typing a code that none of the loaded rows holds hides the table.
		assertFalse(find("#tableExpedient").isVisible());
		robot.clickOn("#searchLink");
		waitFor(() -> codes().equals(List.of("2026/0002")));
		robot.clickOn("#cleanLink");
		// Clean brings back the first page of 10 codes without 2026/0002, so that row came only
		// from the server search.
		waitFor(() -> codes().size() == 10 && !codes().contains("2026/0002"));
		robot.clickOn("#linkMasRegistros");
		// One more page brings the list to 14 rows, and the more-records link then hides.
		waitFor(() -> codes().size() == 14);
		assertFalse(find("#linkMasRegistros").isVisible());
		robot.clickOn("#textSearchExp").write("sancion");
		// No server search is clicked here, so this filter matches among the loaded rows at once.
		assertEquals(List.of("2026/0006"), codes());
		openDossier("2026/0006");
		robot.clickOn("#buttonSend");
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		assertEquals("Ir al expediente 2026/0006", robot.lookup("#goExpedientLink").<Hyperlink>query().getText());
		Set<String> sent = documents("9").stream().map(d -> d.getName() + "|" + d.getFileName()).collect(Collectors.toSet());
		// Each upload keeps its file name and takes the name without its extension; all three are
		// read back from file 9.
		assertEquals(Set.of("informe|informe.pdf", "acta|acta.docx", "anexo|anexo.txt"), sent);
	}

	@Test
	@Order(3)
	void logoutDeletesTokenAndCloses() throws Exception {
		fireAndAwaitExit("#buttonLogout");
		assertFalse(Files.exists(dataFile(Constants.TOKEN_FILE)));
		// Logout removes the token file but keeps the stored URL file.
		assertTrue(Files.exists(dataFile(Constants.URL_FILE)));
	}
}
