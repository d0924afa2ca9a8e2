package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import es.jalvivia.ordenanzavirtual.util.Constants;
import javafx.application.Platform;
import javafx.scene.control.Hyperlink;

/**
 * A later start after the stored deadline with the version still old: the warning says the program
 * is blocked, and closing it ends the program.
 */
class VersionBlockedTest extends ProgramTestBase {

	@Test
	void blocksAfterTheDeadline() throws Exception {
		Files.write(dataFile(Constants.VERSION_NUMBER_FILE), List.of("1.0.0", "x64"));
		writeCiphered(Constants.VERSION_FILE, new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)));
		start();
		assertTrue(find("#labelBlocked").isVisible());
		assertFalse(find("#labelDays").isVisible());
		// Fired, not clicked: the robot's click waits on the FX thread, which the exit ends.
		Thread fx = WaitForAsyncUtils.asyncFx(Thread::currentThread).get();
		Platform.runLater(() -> robot.lookup("#buttonClose").<Hyperlink>query().fire());
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !fx.isAlive());
	}
}
