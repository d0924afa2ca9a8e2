package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;
import javafx.scene.control.Label;

/**
 * The installed version is older than the server's current one: the first start warns with the
 * server's days of grace, stores the deadline in version.dat, and closing the warning goes on.
 */
class VersionWarningTest extends ProgramTestBase {

	@Test
	void warnsWithTheDaysLeftAndStoresTheDeadline() throws Exception {
		Files.write(dataFile(Constants.VERSION_NUMBER_FILE), List.of("1.0.0", "x64"));
		start();
		assertEquals("30", robot.lookup("#labelDays").<Label>query().getText());
		assertFalse(find("#labelBlocked").isVisible());
		assertTrue(Util.getInstance().getDownloadVersionLink().endsWith("/downloads/ordenanzavirtual-1.1.0.exe"));
		// Today plus the 30 days of grace, formatted as version.dat stores it.
		String deadline = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
		assertEquals(List.of(deadline), readCiphered(Constants.VERSION_FILE));
		robot.clickOn("#buttonClose");
		waitFor(() -> robot.lookup("#labelDays").tryQuery().isEmpty());
		// Closing the warning hands over to the main stage instead of ending the program.
		assertTrue(Util.getInstance().getCurrentStage().isShowing());
	}
}
