package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import es.jalvivia.ordenanzavirtual.util.Constants;

/**
 * A later start after the stored deadline with the version still old: the warning says the program
 * is blocked, and closing it ends the program.
 */
class VersionBlockedTest extends ProgramTestBase {

	@Test
	void blocksAfterTheDeadline() throws Exception {
		// The version number file is plain text, not ciphered.
		Files.write(dataFile(Constants.VERSION_NUMBER_FILE), List.of("1.0.0", "x64"));
		// A deadline one day back: 24 hours before now is yesterday's date in dd/MM/yyyy.
		writeCiphered(Constants.VERSION_FILE, new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)));
		// A start with no arguments shows the version check only.
		start();
		assertTrue(find("#labelBlocked").isVisible());
		assertFalse(find("#labelDays").isVisible());
		fireAndAwaitExit("#buttonClose");
	}
}
