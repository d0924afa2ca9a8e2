/*
 * Drives FillTemplate through five ordered tests on one form opened in @BeforeAll, each starting
 * from the state the test before leaves. Test 5 then reads back from the server the circuit that
 * sending uploaded, so it checks every choice made in tests 2 to 4; removing or reordering a step
 * changes what it must expect. All actions go through the static helpers at the end, some of which
 * another test class imports. main and in find nodes, window waits for a dialog by its localized
 * title, and shows, row, tick and titles find rows by their displayed text. click scrolls the form
 * and clicks a node's screen centre, computed on the JavaFX thread.
 */
package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.OfficialBook;
import es.jalvivia.gestionaclient.domain.UserCharge;
import es.jalvivia.gestionaclient.utils.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;

/**
 * "Enviar y tramitar" on a dossier with its third parties: FillTemplate and the dialogs it opens,
 * driven as a user does, one job after the other on the same form, then the circuit the stand-in
 * holds for the uploaded document.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FillTemplateTest extends ProgramTestBase {

	@BeforeAll
	static void startAndOpen() throws Exception {
		// The session is signed in for this NIF, and the program starts in menu mode.
		startMenuSignedIn("12345678Z");
		openFillTemplate();
	}

	/** Opens FillTemplate on dossier 2026/0014 from the program started in menu mode. */
	static void openFillTemplate() throws Exception {
		// Shared with the roles test, so it must not assume which user is signed in.
		openDossier("2026/0014");
		click(find("#buttonTransact"));
		// Waiting for the template link makes the first test's clicks land on a fully built form.
		waitFor(() -> robot.lookup("#linkAddTemplate").tryQuery().isPresent());
	}

	@Test
	@Order(1)
	void templateFillsLocksAndResetsTheForm() throws Exception {
		// The returned dialog root can still be read after its window closes, which lets its
		// filtered table be counted.
		Parent circuits = pickTemplate("Informe t\u00e9cnico con aviso", "aviso");
		// The filter "aviso" leaves one of the three templates that pickTemplate waits for.
		assertEquals(1, ((TableView<?>) in(circuits, "#tableCircuits")).getItems().size());
		assertEquals(List.of("Mar\u00eda L\u00f3pez S\u00e1nchez"), titles("#tableValidators"));
		assertEquals(2, titles("#tableSigners").size());
		assertTrue(main("#comboSignOrder").isVisible());
		assertEquals("20", ((TextField) main("#textAd2")).getText());
		// The field must be filled from the template, not show the text of a missing value.
		assertNotEquals("null", ((TextField) main("#textProfile")).getText());
		assertEquals(List.of("Urbanismo", "Carmen Navarro Gil"), titles("#tableAlertables"));

		// Picking a second template replaces what the first one filled.
		pickTemplate("Decreto de Alcald\u00eda", null);
		// This template fixes the validators, signers and book, so their add links are hidden and
		// the book option is locked.
		assertFalse(main("#linkAddValidator").isVisible());
		assertFalse(main("#linkAddSigner").isVisible());
		assertTrue(main("#checkBoxBook").isDisabled());
		assertEquals("Libro de Decretos", ((OfficialBook) ((ComboBox<?>) main("#comboBook")).getValue()).getName());
		assertEquals(List.of("Luis Fern\u00e1ndez G\u00f3mez", "Ana Mart\u00ednez Ruiz"), titles("#tableSigners"));
		// charges() reads each signer row's charge combo in the order titles returns, so the two
		// lists line up by position.
		assertEquals(List.of("Alcalde-Presidente", "Secretaria-Interventora"), charges());

		// Resetting empties both tables and unlocks what the template locked; test 2 starts from
		// this blank form.
		click(main("#linkResetTemplate"));
		assertTrue(titles("#tableValidators").isEmpty() && titles("#tableSigners").isEmpty());
		assertTrue(main("#linkAddValidator").isVisible());
		assertFalse(main("#checkBoxBook").isDisabled());
	}

	@Test
	@Order(2)
	void validatorsSignersWithChargesAndRecipients() throws Exception {
		click(main("#linkAddValidator"));
		// Validator and signer pickers share this title, and window takes the first match, so the
		// previous picker must already be closed.
		Parent validators = window("fillTemplate.selectUsers");
		// Candidates load after the window opens; ticking before all three rows arrive could miss
		// one.
		waitFor(() -> rows(validators, "#tableValidators") == 3);
		tick(validators, "Javier Romero D\u00edaz");
		click(in(validators, "#buttonAssign"));
		assertEquals(List.of("Javier Romero D\u00edaz"), titles("#tableValidators"));

		click(main("#linkAddSigner"));
		Parent signers = window("fillTemplate.selectUsers");
		waitFor(() -> rows(signers, "#tableSigners") == 3);
		// The header check box ticks all three candidates at once.
		click(in(signers, ".column-header .check-box"));
		click(in(signers, "#buttonAssign"));
		assertEquals(3, titles("#tableSigners").size());
		assertTrue(main("#comboSignOrder").isVisible());
		// Removing two of the three signers leaves one, which hides the signing-order combo.
		click(in(row(main("#tableSigners"), "Ana Mart\u00ednez Ruiz"), ".button"));
		click(in(row(main("#tableSigners"), "Mar\u00eda L\u00f3pez S\u00e1nchez"), ".button"));
		assertEquals(List.of("Luis Fern\u00e1ndez G\u00f3mez"), titles("#tableSigners"));
		assertFalse(main("#comboSignOrder").isVisible());
		click(main("#linkAddSigner"));
		Parent more = window("fillTemplate.selectUsers");
		waitFor(() -> rows(more, "#tableSigners") == 3);
		tick(more, "Ana Mart\u00ednez Ruiz");
		click(in(more, "#buttonAssign"));
		assertTrue(main("#comboSignOrder").isVisible());
		// Sequential order and Luis's charge are sent in test 5 as signature_order and as the
		// first signer being a charge link.
		choose(main("#comboSignOrder"), text("fillTemplate.orderSequential"));
		choose(in(row(main("#tableSigners"), "Luis Fern\u00e1ndez G\u00f3mez"), ".combo-box"), "Teniente de Alcalde");

		// Finishing and the comment "Hecho" come back in test 5 as the alert settings.
		click(main("#checkBoxFinished"));
		click(main("#textAreaComment"));
		robot.write("Hecho");
		click(main("#linkAddListener"));
		Parent alertables = window("fillTemplate.selectUsersGroups");
		// Both the user table (5 rows) and the group table (3 rows) must be loaded before ticking.
		waitFor(() -> rows(alertables, "#tableAlertables") == 5 && rows(alertables, "#tableAlertablesGroups") == 3);
		tick(alertables, "Carmen Navarro Gil");
		tick(alertables, "Secretar\u00eda");
		click(in(alertables, "#buttonAssign"));
		assertEquals(List.of("Carmen Navarro Gil", "Secretar\u00eda"), titles("#tableAlertables"));
		// After Carmen is removed only the group is left, which is why test 5 expects a single
		// recipient link.
		click(in(row(main("#tableAlertables"), "Carmen Navarro Gil"), ".button"));
		assertEquals(List.of("Secretar\u00eda"), titles("#tableAlertables"));
	}

	@Test
	@Order(3)
	void onceSignedOptionsRefuseEmptyFieldsThenFill() throws Exception {
		assertFalse(main("#checkBoxPubTrans").isVisible());
		click(main("#checkBoxCopyExp"));
		click(main("#linkSelectExpCopyExp"));
		Parent files = window("fillTemplate.selectExp");
		// labelNumReg shows how many dossiers are loaded: 9 at first, then 13 after "more
		// records".
		waitFor(() -> "9".equals(((Labeled) in(files, "#labelNumReg")).getText()));
		click(in(files, "#linkMasRegistros"));
		waitFor(() -> "13".equals(((Labeled) in(files, "#labelNumReg")).getText()));
		// The dossier being processed is never offered as a copy target.
		assertFalse(robot.from(files).lookup(shows("2026/0014")).tryQuery().isPresent());
		tick(files, "2026/0013");
		tick(files, "2026/0011");
		click(in(files, "#buttonAssign"));
		click(main("#linkSelectExpCopyExp"));
		Parent search = window("fillTemplate.selectExp");
		waitFor(() -> "9".equals(((Labeled) in(search, "#labelNumReg")).getText()));
		click(in(search, "#textSearchExp"));
		// The search text is typed into an empty field of a newly opened selector.
		robot.write("0001");
		click(in(search, "#searchLink"));
		waitFor(() -> robot.from(search).lookup(shows("2026/0001")).tryQuery().isPresent());
		tick(search, "2026/0001");
		click(in(search, "#buttonAssign"));
		// Removing 2026/0011 leaves 2026/0013 and 2026/0001, the two files test 5 expects to
		// receive copies.
		click(in(row(main("#tableExpedient"), "2026/0011"), ".button"));
		assertEquals(List.of("2026/0013", "2026/0001"), titles("#tableExpedient"));
		// Only visible cells whose graphic is a Text are counted: with two rows, 4 means two such
		// cells per row.
		assertEquals(4, robot.from((Node) main("#tableExpedient")).lookup((Node n) -> n instanceof TableCell<?, ?> c && c.getGraphic() instanceof Text && shown(n)).queryAll().size());

		// For this user all three options must be enabled before they are ticked.
		for (String box : List.of("#checkBoxBook", "#checkBoxAd", "#checkBoxProfile")) {
			assertFalse(main(box).isDisabled());
			click(main(box));
		}
		click(find("#buttonSend"));
		// Waiting on the last label to be marked means the whole validation has run before each
		// label is checked.
		waitFor(() -> main("#labelTextAreaProf").getStyleClass().contains("errorLabel"));
		for (String label : List.of("#labelExtract", "#labelAd2", "#labelTextAreaPub", "#labelProfile1", "#labelTextAreaProf")) {
			assertTrue(main(label).getStyleClass().contains("errorLabel"), label);
		}
		assertTrue(main("#paneScroll").isVisible());
		// A refused send must upload nothing to the dossier.
		assertTrue(documents("1").isEmpty());

		// Exactly two books are offered once the template no longer locks the book.
		assertEquals(2, ((ComboBox<?>) main("#comboBook")).getItems().size());
		choose(main("#comboBook"), "Libro de Resoluciones");
		choose(main("#comboBookYear"), "2025");
		// These values come back in test 5 as the book extract, the board days and text, and the
		// profile days and text.
		type("#textExtract", "Extracto");
		choose(main("#comboBoard"), "Anuncios");
		type("#textAd2", "15");
		type("#textAreaAd", "Anuncio");
		type("#textProfile", "30");
		type("#textAreaProfile", "Perfil");
	}

	@Test
	@Order(4)
	void interestedPartiesAreFoundCreatedAndEdited() throws Exception {
		// Registry output is chosen with delivery type, classification and description; test 5
		// expects the matching codes.
		click(main("#checkBoxReg"));
		choose(main("#comboDelType"), Constants.registryDeliveryTypes.get("CERTIFIED_MAIL"));
		choose(main("#comboDocType"), Constants.registryClassificationTypes.get("DECREE"));
		type("#textAreaReg", "Salida");
		click(robot.from(main()).lookup(shows(text("fillTemplate.addThird"))).query());
		Parent thirds = window("fillTemplate.selectThirds");
		// Before any search, the picker lists the parties already on the dossier.
		assertEquals(List.of("Pedro Gil Torres", "Luc\u00eda Sanz Mora"), titles(thirds, "#tableThirds"));
		click(in(thirds, "#textFilter"));
		robot.write("B12345674");
		click(in(thirds, "#buttonSearch"));
		// The search narrows the list to the one company matching the text.
		waitFor(() -> titles(thirds, "#tableThirds").equals(List.of("Jardines del Mediterr\u00e1neo S.L.")));

		click(robot.from(thirds).lookup(shows(text("fillTemplate.createThird"))).query());
		Parent create = window("fillTemplate.createThird");
		click(in(create, "#textId"));
		robot.write("12345678A");
		click(in(create, "#textName"));
		robot.write("Elena Ruiz Pardo");
		// The same identity is refused under each identity type in turn; refused also checks that
		// the window stays open and returns the shown message.
		assertEquals(text("errors.nif"), refused(create, "#labelMail"));
		choose(in(create, "#comboId"), Constants.nifTypes.get("NIE"));
		assertEquals(text("errors.nie"), refused(create, "#labelMail"));
		choose(in(create, "#comboId"), Constants.nifTypes.get("CIF"));
		choose(in(create, "#comboNotType"), Constants.notificationChannelTypes.get("PAPER"));
		// Under the CIF type with paper notification, the address fields are marked as well as the
		// identity.
		assertEquals(text("errors.cif"), refused(create, "#labelAddress", "#labelZipCode", "#labelTown", "#labelCountry", "#labelRegion", "#labelRoadType"));
		choose(in(create, "#comboId"), Constants.nifTypes.get("NIE"));
		choose(in(create, "#comboNotType"), Constants.notificationChannelTypes.get("TELEMATIC"));
		click(in(create, "#textId"));
		robot.eraseText(9).write("X1234567L");
		click(in(create, "#textMail"));
		robot.write("e@x.es");
		click(in(create, "#buttonCreate"));
		waitFor(() -> !create.getScene().getWindow().isShowing());
		// The created party is read from the server as the third entry of the dossier's third
		// parties, with the fields it was given.
		JSONObject party = (JSONObject) ((JSONArray) get(server.url() + "files/1/thirdparties").get("content")).get(2);
		assertEquals(List.of("X1234567L", "Elena Ruiz Pardo", "INVOLVED", "TELEMATIC"), List.of(party.get("nif"), party.get("name"), party.get("relation"), party.get("notification_channel")));

		// The picker refreshes to include the created party before it can be ticked.
		waitFor(() -> titles(thirds, "#tableThirds").size() == 3);
		tick(thirds, "Luc\u00eda Sanz Mora");
		tick(thirds, "Elena Ruiz Pardo");
		click(in(thirds, "#buttonAssign"));
		assertEquals(List.of("Luc\u00eda Sanz Mora", "Elena Ruiz Pardo"), titles("#tableThirds"));
		click(robot.from(main()).lookup(shows("Elena Ruiz Pardo")).query());
		Parent edit = window("fillTemplate.editNotType");
		onPaper(edit);
		// Row 1 is Elena; column 2 shows her notification channel, now paper.
		assertEquals(Constants.notificationChannelTypes.get("PAPER"), ((TableView<?>) main("#tableThirds")).getColumns().get(2).getCellData(1));
		click(robot.from(main()).lookup(shows(text("fillTemplate.addThird"))).query());
		Parent more = window("fillTemplate.selectThirds");
		waitFor(() -> titles(more, "#tableThirds").contains("Pedro Gil Torres"));
		tick(more, "Pedro Gil Torres");
		click(in(more, "#buttonAssign"));
		click(in(row(main("#tableThirds"), "Luc\u00eda Sanz Mora"), ".button"));
		// Lucía's removal leaves the two parties in the order they were assigned.
		assertEquals(List.of("Elena Ruiz Pardo", "Pedro Gil Torres"), titles("#tableThirds"));

		// A search that matches nobody keeps the rows shown, and those ticked are assigned; a party
		// with no default address gets one when put on paper.
		click(robot.from(main()).lookup(shows(text("fillTemplate.addThird"))).query());
		Parent found = window("fillTemplate.selectThirds");
		click(in(found, "#textFilter"));
		robot.write("33333333P");
		click(in(found, "#buttonSearch"));
		// The first search narrows the list to one party, who is ticked only after the second
		// search.
		waitFor(() -> titles(found, "#tableThirds").equals(List.of("Jorge Vidal Ortega")));
		click(in(found, "#textFilter"));
		robot.write("9");
		click(in(found, "#buttonSearch"));
		tick(found, "Jorge Vidal Ortega");
		click(in(found, "#buttonAssign"));
		TableView<?> parties = main("#tableThirds");
		// The third row is scrolled into view because shows only matches cells whose ancestors are
		// all visible.
		robot.interact(() -> parties.scrollTo(2));
		click(robot.from(parties).lookup(shows("Jorge Vidal Ortega")).query());
		onPaper(window("fillTemplate.editNotType"));
		// Jorge stays in the table after being put on paper, placed third.
		assertEquals(List.of("Elena Ruiz Pardo", "Pedro Gil Torres", "Jorge Vidal Ortega"), titles("#tableThirds"));
	}

	/** Puts the party of an EditThird window on paper at Mayor 3, 12540 Onda (ES) and saves it. */
	static void onPaper(Parent edit) throws Exception {
		// Paper notification needs an address, so every address field is filled before saving.
		choose(in(edit, "#comboNotType"), Constants.notificationChannelTypes.get("PAPER"));
		for (String[] field : new String[][] { { "#textAddress", "Mayor" }, { "#textNumber", "3" }, { "#textZipCode", "12540" }, { "#textTown", "Onda" }, { "#textCountry", "ES" } }) {
			click(in(edit, field[0]));
			robot.write(field[1]);
		}
		click(in(edit, "#buttonCreate"));
		// The window closes only once the save is accepted; waiting keeps the next step from
		// racing it.
		waitFor(() -> !edit.getScene().getWindow().isShowing());
	}

	@Test
	@Order(5)
	void sendUploadsTheDocumentWithTheWholeCircuit() throws Exception {
		click(find("#buttonSend"));
		// The link to the dossier appears once sending has finished.
		waitFor(() -> robot.lookup("#goExpedientLink").tryQuery().isPresent());
		List<Document> sent = documents("1");
		assertEquals(List.of("informe"), sent.stream().map(Document::getName).toList());
		// The circuit is fetched through the uploaded document's own "circuit" link.
		JSONObject circuit = get(sent.get(0).getLinks().get("circuit"));

		assertEquals(List.of("users/4"), hrefs(circuit.get("validators")));
		// The first signer was given a charge, so it goes as a charge link; the second goes as a
		// user link.
		assertEquals(List.of("charges/2", "users/1"), hrefs(circuit.get("signers")));
		assertEquals("SEQUENTIAL", circuit.get("signature_order"));
		assertEquals(List.of(true, List.of("files/2", "files/14")), List.of(circuit.get("copy_to_files"), hrefs(circuit.get("files_to_copy_document"))));
		assertEquals(List.of(true, "folderbooks/2", "2025", "Extracto"),
				List.of(circuit.get("copy_to_book"), hrefs(List.of(circuit.get("book_to_send"))).get(0), circuit.get("book_year"), circuit.get("book_extract")));
		Map<?, ?> board = (Map<?, ?>) circuit.get("board_data_publication");
		// JSON numbers parse as Long in json-simple, so the day counts are compared as 15L and
		// 30L.
		assertEquals(List.of(true, "board-categories/1", 15L, "Anuncio"),
				List.of(circuit.get("publish_in_board"), hrefs(List.of(board.get("board_category"))).get(0), board.get("days_publish"), board.get("description")));
		assertEquals(Map.of("days_publish", 30L, "description", "Perfil"), circuit.get("profile_data_publication"));
		assertEquals(List.of(true, "CERTIFIED_MAIL", "DECREE", "Salida"), List.of(circuit.get("send_registry_output"),
				circuit.get("send_registry_output_delivery_type"), circuit.get("send_registry_output_classification"), circuit.get("send_registry_output_description")));
		// Entries follow the table order Elena, Pedro, Jorge: Pedro is sent only as a link, and
		// the other two carry the paper address from onPaper.
		List<?> outputs = (List<?>) circuit.get("thirds_ouput");
		assertEquals(List.of("thirds/1"), hrefs(((Map<?, ?>) outputs.get(1)).get("links")));
		for (Object party : List.of(outputs.get(0), outputs.get(2))) {
			Map<?, ?> paper = (Map<?, ?>) party;
			assertEquals(List.of("PAPER", "Mayor", "3", "12540", "Onda", "ES"),
					List.of(paper.get("notification_channel"), paper.get("address"), paper.get("number"), paper.get("zip"), paper.get("zone"), paper.get("country")));
		}
		assertEquals(List.of("thirds/4"), hrefs(((Map<?, ?>) outputs.get(2)).get("links")));
		assertEquals(List.of(true, "Hecho", List.of("groups/1")),
				List.of(circuit.get("send_alerts"), circuit.get("send_alerts_comment"), hrefs(circuit.get("recipients"))));
	}

	// ---- Helpers -------------------------------------------------------------------------

	/** Opens SelectCircuitModal, filters it (when given a filter) and picks a template by name. */
	static Parent pickTemplate(String name, String filter) throws Exception {
		click(main("#linkAddTemplate"));
		Parent circuits = window("fillTemplate.selectCircuits");
		// All three templates must be listed before filtering, or the filter could run on a
		// partial list.
		waitFor(() -> rows(circuits, "#tableCircuits") == 3);
		if (filter != null) {
			click(in(circuits, "#textFilter"));
			robot.write(filter);
		}
		// A template row is picked by its shown name, which closes the picker.
		click(robot.from(circuits).lookup(shows(name)).query());
		waitFor(() -> !circuits.getScene().getWindow().isShowing());
		return circuits;
	}

	/** The root of the main window. */
	static Parent main() {
		// The main window is whichever stage Util currently holds, so it follows the program's
		// screen changes.
		return Util.getInstance().getCurrentStage().getScene().getRoot();
	}

	/** The node a query finds in the main window. */
	static <T extends Node> T main(String query) {
		return in(main(), query);
	}

	/** The node a query finds under a root. */
	static <T extends Node> T in(Node root, String query) {
		return robot.from(root).lookup(query).query();
	}

	/** The root of the open window a bundle key titles, once it shows. */
	static Parent window(String titleKey) throws Exception {
		String title = text(titleKey);
		// The window is first awaited and then looked up again; when several stages share the
		// title, the first one listed is used.
		waitFor(() -> robot.listWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())));
		return robot.listWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().get().getScene().getRoot();
	}

	/** Matches a shown labeled node (a filled cell, a link) with the text. */
	static Predicate<Node> shows(String text) {
		// Empty table cells are excluded, and shown requires the node and all its ancestors to be
		// visible.
		return n -> n instanceof Labeled l && text.equals(l.getText()) && !(n instanceof TableCell<?, ?> c && c.isEmpty()) && shown(n);
	}

	/** Whether the node and its parents are visible (tables keep hidden cells for measuring). */
	static boolean shown(Node n) {
		// The recursion ends at the missing parent of the root with true; && binds before ||, so
		// any invisible ancestor gives false.
		return n == null || n.isVisible() && shown(n.getParent());
	}

	/** The table row showing the text in one of its cells. */
	static TableRow<?> row(Node root, String text) {
		// Only table cells are matched, so a label with the same text outside a table is never
		// taken; the result is that cell's row.
		return robot.from(root).lookup((Node n) -> n instanceof TableCell<?, ?> && shows(text).test(n)).<TableCell<?, ?>>query().getTableRow();
	}

	/** Ticks the check box of the row showing the text. */
	static void tick(Parent root, String text) {
		// The check box is looked up inside that row only, so a box in another row cannot be hit.
		click(in(row(root, text), ".check-box"));
	}

	/** The number of rows a table of the window holds. */
	static int rows(Parent root, String table) {
		return ((TableView<?>) in(root, table)).getItems().size();
	}

	/** The names a table of the window lists, in order (its maps' titles, or its second column). */
	static List<String> titles(Parent root, String table) {
		TableView<?> view = in(root, table);
		return IntStream.range(0, view.getItems().size())
				.mapToObj(i -> String.valueOf(view.getItems().get(i) instanceof Map<?, ?> map ? map.get("title") : view.getColumns().get(1).getCellData(i))).toList();
	}

	/** The names a table of the main window lists, in order. */
	static List<String> titles(String table) {
		return titles(main(), table);
	}

	/** The charges shown for the signers, in order. */
	static List<String> charges() {
		// Each signer's row is found by name, and the value of its charge combo is read as a
		// UserCharge.
		return titles("#tableSigners").stream().map(name -> ((UserCharge) ((ComboBox<?>) in(row(main("#tableSigners"), name), ".combo-box")).getValue()).getName()).toList();
	}

	/**
	 * Scrolls the form to a node of it (when inside it) and clicks the node's middle, found on the
	 * JavaFX thread: the program does its server calls there, so bounds read from the test thread
	 * would race with its layout.
	 */
	static void click(Node node) {
		// The one-element array carries the point computed inside the JavaFX-thread lambda back to
		// the test thread.
		Point2D[] middle = new Point2D[1];
		robot.interact(() -> {
			ScrollPane pane = (ScrollPane) robot.from(node.getScene().getRoot()).lookup("#paneScroll").tryQuery().orElse(null);
			if (pane != null && under(node, pane.getContent())) {
				// For example, a node at 700 in content 1500 high with a 600 viewport gives room
				// 900, and (700-100)/900 sets the scroll to about 0.67. The result is clamped to
				// 0..1 and leaves a 100 px margin above the node.
				double top = pane.getContent().sceneToLocal(node.localToScene(0, 0)).getY();
				double room = pane.getContent().getLayoutBounds().getHeight() - pane.getViewportBounds().getHeight();
				pane.setVvalue(Math.max(0, Math.min(1, (top - 100) / room)));
				// Laying out right away makes the screen bounds read next reflect the new scroll
				// position.
				pane.layout();
			}
			Bounds bounds = node.localToScreen(node.getBoundsInLocal());
			middle[0] = new Point2D(bounds.getCenterX(), bounds.getCenterY());
		});
		robot.robotContext().getBaseRobot().moveMouse(middle[0]);
		// The click is aimed at the node's own window, so a dialog receives it instead of the main
		// stage.
		robot.targetWindow(node.getScene().getWindow()).clickOn(MouseButton.PRIMARY);
	}

	/** Whether the node is the ancestor or lies under it. */
	static boolean under(Node node, Node ancestor) {
		// The walk goes up through parents until it reaches the ancestor or runs out of parents.
		return node != null && (node == ancestor || under(node.getParent(), ancestor));
	}

	/** Clicks a form field and types into it. */
	static void type(String field, String text) {
		click(main(field));
		robot.write(text);
	}

	/** Picks an entry of a combo box from its list (scrolled to a text entry), as the user does. */
	static void choose(ComboBox<?> combo, String text) {
		click(combo);
		// The list is found in a popup window, so it is the list the combo just opened, not one on
		// the form.
		ListView<?> list = robot.lookup((Node n) -> n instanceof ListView<?> && n.getScene().getWindow() instanceof PopupWindow).query();
		// A text missing from the items gives index -1, which becomes 0, so the list scrolls to
		// the top.
		robot.interact(() -> list.scrollTo(Math.max(0, list.getItems().indexOf(text))));
		click(robot.lookup((Node n) -> n instanceof ListCell<?> c && n.getScene().getWindow() instanceof PopupWindow && text.equals(c.getText())).<Node>query());
	}

	/** Presses CreateThird's create button and returns the identity message, checking the fields marked. */
	static String refused(Parent create, String... labels) {
		// Create is pressed, then each given label must be marked and the window still open,
		// meaning the creation was refused.
		click(in(create, "#buttonCreate"));
		for (String label : labels) {
			assertTrue(in(create, label).getStyleClass().contains("errorLabel"), label);
		}
		assertTrue(create.getScene().getWindow().isShowing());
		// The identity message is returned only when its label shows; otherwise the result is
		// null.
		return in(create, "#labelErrorNif").isVisible() ? ((Labeled) in(create, "#labelErrorNif")).getText() : null;
	}
}
