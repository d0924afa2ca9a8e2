package es.jalvivia.ordenanzavirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import es.jalvivia.ordenanzavirtual.util.Util;
import javafx.scene.control.Label;

/**
 * A second "menu" start while the program runs hands its file to the running one and ends; the
 * send screen then weighs that file too (a type that can't be signed disables signing).
 */
class SingleInstanceTest extends ProgramTestBase {

	@BeforeAll
	static void startMenu() throws Exception {
		startMenuSignedIn("12345678Z");
	}

	@Test
	void secondStartPassesItsFileToTheRunningProgram() throws Exception {
		Path photo = Files.writeString(HOME.resolve("foto.png"), "png");
		// A separate JVM, since this one holds the lock for its life. The same user.home finds the
		// same lock, and the Monocle headless settings let it start without a display.
		Process second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME, "-Dglass.platform=Monocle",
				"-Dmonocle.platform=Headless", "-Dprism.order=sw", SecondStart.class.getName(), "menu", photo.toString()).inheritIO().start();
		// The second start must hand its file over and end on its own.
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		// The running program's file stays first and the handed-over one is added after it.
		waitFor(() -> Util.getInstance().getDocumentList().equals(List.of(HOME.resolve("informe.pdf").toString(), photo.toString())));
		openDossier("2026/0014");
		// A .png cannot be signed, so one such file disables signing for all.
		assertTrue(find("#buttonSign").isDisabled());
		assertEquals(text("sendExp.menu.allowSign2"), robot.lookup("#labelAllowSign2").<Label>query().getText());
	}

	/** Runs Main.main: the java launcher refuses a JavaFX Application as main class when JavaFX is on the class path. */
	public static class SecondStart {
		public static void main(String[] args) throws Exception {
			Main.main(args);
		}
	}
}
