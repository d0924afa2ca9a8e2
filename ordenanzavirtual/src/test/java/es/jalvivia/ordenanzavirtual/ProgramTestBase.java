package es.jalvivia.ordenanzavirtual;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import com.sun.javafx.application.HostServicesDelegate;

import es.jalvivia.gestionaclient.ContractFileService;
import es.jalvivia.gestionaclient.GestionaAddonClient;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;
import es.jalvivia.stubs.server.StubServer;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableView;

/**
 * Set-up shared by the program's tests: a temporary home holding the data folder, the server stand-in
 * on the port the program's settings name, the stored configuration and session, and Main started as
 * a user starts it. Each test class runs in a JVM of its own (surefire's reuseForks=false), because
 * Main keeps the single-instance lock for the JVM's life and the program ends with Platform.exit.
 */
public abstract class ProgramTestBase {

	/** The temporary home: Constants reads user.home once, so it is set before Constants loads. */
	protected static final Path HOME;

	static {
		try {
			HOME = Files.createTempDirectory("ov-home");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Must run before anything in this class reads Constants, or the data folder would stay
		// under the real home.
		System.setProperty("user.home", HOME.toString());
	}

	/**
	 * One robot for the whole class: every test of a class drives the same running program.
	 */
	protected static final FxRobot robot = new FxRobot();
	protected static StubServer server;

	@BeforeAll
	static void startServer() throws IOException {
		server = StubServer.start(StubServer.PORT);
		// dataFile("") is the data folder itself; Files.write does not create parent folders, so
		// writeCiphered needs it to exist.
		Files.createDirectories(dataFile(""));
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A file of the data folder, e.g. {@code dataFile(Constants.TOKEN_FILE)}. */
	protected static Path dataFile(String name) {
		// Joined as text, not resolved, so the name is appended to APP_DIRECTORY_DATA as it
		// stands.
		return Paths.get(Constants.APP_DIRECTORY_DATA + name);
	}

	/** Writes ciphered lines to a data file, as the program does. */
	protected static void writeCiphered(String name, String... values) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String value : values) {
			lines.add(Util.cipher(value));
		}
		// One ciphered value per line. An existing file is overwritten, not appended to.
		Files.write(dataFile(name), lines, StandardCharsets.UTF_8);
	}

	/** Stores the stand-in's URL and the user's NIF (or none) as the Configuration screen saves them. */
	protected static void configure(String nif) throws Exception {
		// The URL is always the first line and the NIF, if any, the second; with no NIF the file
		// has one line.
		if (nif == null) {
			writeCiphered(Constants.URL_FILE, server.url());
		} else {
			writeCiphered(Constants.URL_FILE, server.url(), nif);
		}
	}

	/** The add-on token of the program's settings. */
	protected static String addonToken() throws IOException {
		Properties properties = new Properties();
		// A missing resource gives a null stream, and load then throws.
		try (InputStream in = Main.class.getResourceAsStream("/application.properties")) {
			properties.load(in);
		}
		// null if the settings have no "addon" key.
		return properties.getProperty("addon");
	}

	/** Opens the sign-in page of a pending authorization, as the user does in the browser. */
	protected static void approve(String signInPage) throws IOException {
		try (InputStream page = new URL(signInPage).openStream()) {
			page.readAllBytes();
		}
	}

	/** Signs in through the add-on handshake and stores token.dat and urlStatus.dat as FinishLogin does. */
	protected static void signIn() throws Exception {
		GestionaAddonClient addon = new GestionaAddonClient(server.url(), addonToken(), null, 0);
		// The created authorization's location, which is polled for its status.
		String statusUrl = addon.createAuthorization().getValue();
		approve(addon.getAuthorizationStatus(statusUrl).getValue());
		// Only after approval does the same poll answer 200 with the access token.
		Response granted = addon.getAuthorizationStatus(statusUrl);
		String token = (String) ((JSONObject) new JSONParser().parse(granted.getValue())).get("access_token");
		writeCiphered(Constants.TOKEN_FILE, token);
		// Both files are needed: the token and the status URL the program polls for it.
		writeCiphered(Constants.URL_STATUS_FILE, statusUrl);
	}

	/** Starts the program with the arguments as Main.main hands them on (the second one URL-encoded). */
	protected static void start(String... args) throws Exception {
		// The caller's array is changed in place. Only the second argument is encoded; later ones
		// go as given.
		if (args.length > 1) {
			args[1] = URLEncoder.encode(args[1], "UTF-8");
		}
		// TestFX needs the primary stage registered before it can set up the application.
		FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(Main.class, args);
		// Lets the work queued by start run before the test looks at the screen.
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** The node a CSS query finds, e.g. {@code find("#buttonSend")}. */
	protected static <T extends Node> T find(String query) {
		return robot.lookup(query).query();
	}

	/** Waits up to 20 seconds for a condition that the program's background work makes true. */
	protected static void waitFor(BooleanSupplier condition) throws Exception {
		// Throws a TimeoutException if the condition is still false after 20 seconds.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
		// The condition may turn true before the FX thread has shown its result.
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** The deciphered lines of a data file. */
	protected static List<String> readCiphered(String name) throws Exception {
		List<String> values = new ArrayList<String>();
		for (String line : Files.readAllLines(dataFile(name), StandardCharsets.UTF_8)) {
			values.add(Util.decipher(line));
		}
		return values;
	}

	/** A text of the program's bundle, as its screens show it. */
	protected static String text(String key) {
		// Fixed to es_ES, so the expected texts do not depend on the JVM's default locale.
		return ResourceBundle.getBundle("ApplicationResources", new Locale("es", "ES")).getString(key);
	}

	/** The pages the program opened in the browser, once {@link #catchBrowser()} ran. */
	protected static final List<String> browsed = new CopyOnWriteArrayList<String>();

	/**
	 * Points the program's HostServices at {@link #browsed}: Monocle's glass has no showDocument
	 * (it throws AbstractMethodError), and there is no browser here anyway.
	 */
	protected static void catchBrowser() throws Exception {
		// Call only after start: the HostServices changed is the running program's.
		Field delegate = HostServices.class.getDeclaredField("delegate");
		delegate.setAccessible(true);
		delegate.set(Util.getInstance().getHostServices(), new HostServicesDelegate() {
			@Override
			public String getCodeBase() {
				return "";
			}

			@Override
			public String getDocumentBase() {
				return "";
			}

			@Override
			public void showDocument(String uri) {
				browsed.add(uri);
			}
		});
	}

	/** Configures (with that NIF, or none), signs in and starts the program from the context menu on a new HOME/informe.pdf. */
	protected static void startMenuSignedIn(String nif) throws Exception {
		configure(nif);
		signIn();
		// writeString returns the path of the file it wrote; an existing file is overwritten.
		start("menu", Files.writeString(HOME.resolve("informe.pdf"), "informe").toString());
	}

	/**
	 * Configures the NIF, stores a granted session of the stand-in's seed (its token and authorization)
	 * and starts the program from the context menu on a new HOME file with that content.
	 */
	protected static void startMenuAs(String nif, String token, String authorization, String file, String content) throws Exception {
		configure(nif);
		writeCiphered(Constants.TOKEN_FILE, token);
		writeCiphered(Constants.URL_STATUS_FILE, server.url() + "addon/authorizations/" + authorization);
		start("menu", Files.writeString(HOME.resolve(file), content).toString());
	}

	/** Clicks a dossier of the loaded list by its code, as the user picks it, and waits for the send screen. */
	protected static void openDossier(String code) throws Exception {
		// The row appears only when the list has loaded in the background.
		waitFor(() -> robot.lookup(LabeledMatchers.hasText(code)).tryQuery().isPresent());
		robot.clickOn(LabeledMatchers.hasText(code));
		waitFor(() -> robot.lookup("#buttonSend").tryQuery().isPresent());
	}

	/** The documents the stand-in holds in the root folder of a seeded dossier, read with the program's session. */
	protected static List<Document> documents(String fileId) throws Exception {
		ContractFileService files = Util.getInstance().getGestionaTokenClient().getContractFileService();
		return files.getAllDocumentsByFolder(files.getFileByUri(server.url() + "files/" + fileId), null);
	}

	/** The JSON the stand-in answers the program's session for a URL. */
	protected static JSONObject get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Sent with the program's current token, so the program must be signed in.
		connection.setRequestProperty("X-Gestiona-Access-Token", Util.getInstance().getToken());
		try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return (JSONObject) new JSONParser().parse(in);
		}
	}

	/** The hrefs of a list of links, relative to the stand-in's root. */
	protected static List<String> hrefs(Object links) {
		return ((List<?>) links).stream().map(l -> ((String) ((Map<?, ?>) l).get("href")).substring(server.url().length())).toList();
	}

	/** The dossier codes the list shows. */
	protected static List<String> codes() {
		// An empty list while the table is not on screen.
		return robot.lookup("#tableExpedient").<TableView<ContractFile>>tryQuery().map(t -> t.getItems().stream().map(ContractFile::getCode).toList()).orElse(List.of());
	}

	/** Fires a link or button that ends the program and waits for the FX thread to end (a robot's click would wait on that thread). */
	protected static void fireAndAwaitExit(String query) throws Exception {
		// Asks the FX thread for itself, so that its end can be watched.
		Thread fx = WaitForAsyncUtils.asyncFx(Thread::currentThread).get();
		Platform.runLater(() -> robot.lookup(query).<ButtonBase>query().fire());
		// Throws a TimeoutException if the thread is still alive after 20 seconds.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !fx.isAlive());
	}
}
