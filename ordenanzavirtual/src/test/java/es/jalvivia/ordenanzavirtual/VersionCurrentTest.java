package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import es.jalvivia.ordenanzavirtual.util.Constants;

/** The installed version is the server's current one: a deadline left by an older one is removed and no warning shows. */
class VersionCurrentTest extends ProgramTestBase {

	@Test
	void currentVersionClearsTheDeadline() throws Exception {
		Files.write(dataFile(Constants.VERSION_NUMBER_FILE), List.of("1.1.0", "x64"));
		// Any past date left by an older version; it must be deleted, not enforced.
		writeCiphered(Constants.VERSION_FILE, "01/01/2020");
		start();
		assertFalse(Files.exists(dataFile(Constants.VERSION_FILE)));
		assertTrue(robot.lookup("#labelBlocked").tryQuery().isEmpty());
	}
}
