package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.ordenanzavirtual.util.Util;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Print mode, as a virtual printer starts the program, signed in: the dossier list's server search
 * (one with no match, then one that matches, then clean), and "Enviar" of the printed file under the
 * name typed. The steps run in order on the one program this class starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrintModeTest extends ProgramTestBase {

	private static Path printed;

	/**
	 * Configured and signed in before the start, so print mode opens straight on the dossier list.
	 */
	@BeforeAll
	static void startPrint() throws Exception {
		configure("12345678Z");
		signIn();
		printed = Files.writeString(HOME.resolve("impresion.pdf"), "%PDF-1.4 impresion");
		start("print", printed.toString());
	}

	@Test
	@Order(1)
	void searchesAfterASearchWithNoMatch() throws Exception {
		// Waits for the 10 dossiers of the first load.
		waitFor(() -> codes().size() == 10);
		// "zzz" matches no loaded row, and the server search then returns an empty list with the
		// clean link shown.
		searchOnServer("zzz");
		waitFor(() -> find("#cleanLink").isVisible());
		assertEquals(List.of(), ((TableView<?>) find("#tableExpedient")).getItems());
		searchOnServer("2026/0001");
		waitFor(() -> codes().equals(List.of("2026/0001")));
		robot.clickOn("#cleanLink");
		// Cleaning reloads the first 10 rows, which leave out 2026/0001.
		waitFor(() -> codes().size() == 10 && !codes().contains("2026/0001"));
	}

	@Test
	@Order(2)
	void sendsThePrintedFileUnderTheTypedNameAndDeletesIt() throws Exception {
		TextField name = find("#textDocName");
		// The default name is eight digits, an underscore and six digits.
		assertTrue(name.getText().matches("\\d{8}_\\d{6}"));
		// Cleared on the JavaFX thread so the typed name replaces the default instead of adding to
		// it.
		robot.interact(name::clear);
		robot.clickOn(name).write("Acta del pleno");
		openDossier("2026/0014");
		robot.clickOn("#buttonSend");
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		List<Document> sent = documents("1");
		assertEquals(List.of("Acta del pleno"), sent.stream().map(Document::getName).toList());
		byte[] content = Util.getInstance().getGestionaTokenClient().getContractFileService().getDocumentContent(sent.get(0));
		assertArrayEquals("%PDF-1.4 impresion".getBytes(), content);
		// The printed file is deleted once it has been sent.
		assertFalse(Files.exists(printed));
	}

	/** Types a search with no match among the loaded rows and follows the offer to search the server. */
	private static void searchOnServer(String text) {
		// Each search starts from an empty field, so an earlier text never stays in front of the
		// new one.
		robot.interact(() -> robot.lookup("#textSearchExp").<TextField>query().clear());
		robot.clickOn("#textSearchExp").write(text);
		robot.clickOn("#searchLink");
	}
}
