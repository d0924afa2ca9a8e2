/*
 * Starts the JavaFX desktop application as a single instance. A second launch forwards its
 * document path to the running instance and exits. The first launch checks the installed version
 * with the server and restores the server URL, user NIF, token and proxy from ciphered files in
 * the data directory. It then asks for the token's authorization status. That result and the first
 * command-line argument (menu or print mode) decide whether the root layout shows the login, menu
 * or print view; walk gathers the requested files, and a rejected version opens a modal countdown
 * warning. State reaches the other screens through the shared Util instance, and server codes 401,
 * 403 and 404 fall back to the login view.
 */
package es.jalvivia.ordenanzavirtual;

import es.jalvivia.gestionaclient.GestionaAddonClient;
import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.controller.SelectExpedientMenuContController;
import es.jalvivia.ordenanzavirtual.controller.SelectExpedientPrintController;
import es.jalvivia.ordenanzavirtual.controller.VersionWarningController;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.jboss.resteasy.client.ClientRequest;
import org.json.simple.JSONObject;

public class Main extends Application {

	private Stage primaryStage;
	private BorderPane rootLayout;
	/**
	 * Set to true only when the stored token's authorization status equals AUTH_ACTION_OK; it
	 * decides which group of views start loads.
	 */
	private boolean logged = false;
	/**
	 * Deciphered token read from the token file; it is stored in Util before its status is
	 * checked.
	 */
	private String token;

	private Scene scene;
	private GestionaTokenClient gestionaTokenClient;
	private GestionaAddonClient gestionaAddonClient;
	private Util util = Util.getInstance();
	/**
	 * Deciphered URL used to ask the server for the token's status; the 401 handler reads it again
	 * through Util.
	 */
	private String urlToValidateStatus;

	/**
	 * Collects absolute file paths from the arguments and from walk. It is created in start before
	 * the first call to walk, so walk must not run earlier.
	 */
	private List<String> directoryFileList;

	/**
	 * Kept as a field so the warning window's close handler can close it.
	 */
	private Stage stageVersion;
	
	Parameters param;

	public void init() throws Exception {
	    super.init();
	    // Parameters are captured here for start. Unnamed argument 0 is the mode and argument 1 a
	    // URL-encoded path.
	    this.param = getParameters();
	}
	
	/**
	 * Método principal de la aplicación. Se llama este método mediante el método Application.launch.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void start(Stage primaryStage) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InterruptedException, IOException {
		
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle(Constants.APP_TITLE);
		
		Image logoWindow1 = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image logoWindow2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image logoCorner = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));
		this.primaryStage.getIcons().add(logoWindow1);
		this.primaryStage.getIcons().add(logoWindow2);
		this.primaryStage.getIcons().add(logoCorner);

		// Becomes 1 when another instance holds the lock, which selects the forwarding branch at
		// the end of start.
		int alreadyLocked = 0;
		String appId = "Ayelen.GestionaEnvia";

		/**
		 * Se deshabilita el botón maximizar
		 */
		primaryStage.setResizable(false);

		/**
		 * Recursos del addon que se pasarán al GestionaTokenClient.
		 */
		HashMap<String, String> resources = new HashMap<String, String>();

		// Grace period in days before a rejected version blocks the app. The server's dias_update
		// value, sent as a string, replaces it.
		Integer daysUpdate = Constants.DAYS_UPDATE_APP;
		
		try{
			// Only the first instance gets the lock. Its handler receives the paths that later
			// launches send with sendMessage.
			JUnique.acquireLock(appId, new MessageHandler(){
				public String handle(String message) {

					// Paths are accepted only after a document list has been set in Util, which
					// happens during menu-mode startup; until then, messages are dropped.
					if (util.getDocumentList()!=null){
						String path = "";
						try {
							// The message arrives URL-encoded because main encoded the path
							// argument; decoding restores spaces and non-ASCII characters.
							path = java.net.URLDecoder.decode(message, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						File f = new File(path);
						if (f.exists()){

							// A folder is expanded through walk, which appends to
							// directoryFileList rather than calling Util's list directly.
							if (f.isDirectory()){
								walk(f.getAbsolutePath());
							}else{
								util.getDocumentList().add(f.getAbsoluteFile().getAbsolutePath());
							}
						}
					}

					return null;
				}
			});

		} catch (AlreadyLockedException e) {
			alreadyLocked = 1;
			// Pauses three seconds on the JavaFX application thread before the forwarding branch
			// runs.
			Thread.sleep(3000);
		}

		if (alreadyLocked==0){

			// Index 0 is the mode; any further entries are paths.
			List<String> files = param.getUnnamed();
			/**
			 * fileMissing a 1 si se recibe por parámetro una ruta a un archivo o carpeta que no se encuentra en el directorio. 
			 * Si se cambia el valor de fileMissing a 1 se debe interrumpir la carga de la vista SelectExpedientMenuCont para informar del error.
			 */
			int fileMissing = 0;

			try{
				Locale locale = new Locale("es", "ES");
				util.setLocale(locale);
				util.setCurrentStage(this.primaryStage);
				util.setHostServices(getHostServices());

				Properties properties = new Properties();
				InputStream propertiesStream = getClass().getResourceAsStream("/application.properties");
				ResourceBundle aResourceBundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
				properties.load(propertiesStream);

				/**
				 * Se comprueba con el servidor si la versión instalada es válida. Ante cualquier error se da por buena.
				 */
				String currentVersion = null;
				String arquitecture = null;
				String versionStatus = "OK";

				File datVersionFile = new File(Constants.APP_DIRECTORY_DATA + Constants.VERSION_NUMBER_FILE);

				if (datVersionFile.exists() && !datVersionFile.isDirectory()){

					List<String> versionData = Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.VERSION_NUMBER_FILE), StandardCharsets.UTF_8);

					if (versionData!=null && versionData.size()>1){
						currentVersion = versionData.get(0);
						arquitecture = versionData.get(1);

						ObjectMapper mapper = new ObjectMapper();
						// Example: version 2.1 on x64 gives contextWS + pathVersion +
						// "?appVer=2.1&arquVer=x64"; the server base property is then prefixed.
						// Both values are trimmed first.
						String versionPath = properties.getProperty("contextWS") + properties.getProperty("pathVersion")
								+ "?appVer=" + currentVersion.trim() + "&arquVer=" + arquitecture.trim();
						String versionUrl = properties.getProperty("gestionaServer") + versionPath;

						try {
							ClientRequest request = new ClientRequest(versionUrl);
							// The response body is parsed into a JSON object holding versionOK,
							// downloadLink and, optionally, dias_update.
							JSONObject versionJson = mapper.readValue(request.get(String.class).getEntity(), new TypeReference<JSONObject>() {});

							versionStatus = (String) versionJson.get("versionOK");
							String downloadLink = (String) versionJson.get("downloadLink");

							if (versionJson.containsKey("dias_update")){
								daysUpdate = Integer.valueOf((String) versionJson.get("dias_update"));
							}

							util.setDownloadVersionLink(downloadLink);
						} catch (Exception e) {
							// Any failure, including a malformed reply, counts as a valid version.
							// Clearing currentVersion also skips the warning block later, because
							// that block needs a non-null version.
							versionStatus = "OK";
							currentVersion = null;
							arquitecture = null;
						}
					}
				}

				util.setCurrentVersion(currentVersion);
				util.setArquitecture(arquitecture);

				// Must exist before the argument parsing and walk calls below, which append to it.
				directoryFileList = new ArrayList<String>();

				// Registers each bundled font face with JavaFX. The size only affects the returned
				// Font object, which is ignored.
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-Bold.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-BoldItalic.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-ExtraBold.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-ExtraBoldItalic.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-Italic.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-Light.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-LightItalic.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-Regular.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-Semibold.ttf").toExternalForm(), 10);
				Font.loadFont(Main.class.getResource("/Open_Sans/OpenSans-SemiboldItalic.ttf").toExternalForm(), 10);

				/**
				 * AnchorPane principal de la aplicación. Contendrá la información del formulario en función de la opción seleccionada.
				 */
				AnchorPane contentPane = new AnchorPane();

				// Format of the ciphered deadline stored in the version file; both the read path
				// and the write path below use it.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");	
				// A single timestamp is used both to count the remaining days and to compute a new
				// deadline.
				Date now = GregorianCalendar.getInstance().getTime();

				Integer remainingDays = 0;

				try{
					// Becomes true when the stored deadline has passed. It is handed to Util,
					// where the warning window's close handler reads it.
					boolean blockApp = false;
					
					File datFile = new File(Constants.APP_DIRECTORY_DATA + Constants.URL_FILE);

					File datProxy = new File(Constants.APP_DIRECTORY_DATA + Constants.PROXY_FILE);

					File dataDirectory = new File(Constants.APP_DIRECTORY_DATA);
					/**
					 * Lectura del fichero dat donde se almacena la dirección base de Gestiona y el NIF del usuario
					 */
					if (datFile!=null && datFile.exists() && !datFile.isDirectory()){

						List<String> lines = Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.URL_FILE), StandardCharsets.UTF_8);

						String urlGestiona = Util.decipher(lines.get(0));

						util.setUrlGestiona(urlGestiona);

						gestionaAddonClient = new GestionaAddonClient(urlGestiona, properties.getProperty("addon"), null, 0);

						// The connection test runs before the client is stored in Util. A
						// GestionaException thrown here goes to the status-code handler below.
						gestionaAddonClient.testAddon(urlGestiona);

						util.setGestionaAddonClient(gestionaAddonClient);

						// The addon resources may be null or empty; they decide which token-client
						// constructor is used later.
						resources = gestionaAddonClient.getResources();

						if (lines.size()>1){
							String userNif = Util.decipher(lines.get(1));

							util.setUserNif(userNif);

						}

					}else if(dataDirectory!=null && !dataDirectory.exists()){
						// On a first run, mkdir creates only the last level of the data directory,
						// so its parent must already exist.
						dataDirectory.mkdir();

					}

					/*
					 * Se validará el token y se hará un getAuthorizationStatus que nos permitirá
					 *determinar si se ha de crear, firmar o refrescar el token. Para ello se leerán los datos de los ficheros token.dat y urlStatus.dat
					 */
					File datTokenFile = new File(Constants.APP_DIRECTORY_DATA + Constants.TOKEN_FILE);

					// No token file means no login, so the action is set to create an
					// authorization.
					if (datTokenFile!=null && datTokenFile.exists() && !datTokenFile.isDirectory()){

						/**
						 * Si existe el fichero token.dat leemos el token y la url de validación.
						 */
						List<String> tokenData = Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.TOKEN_FILE), StandardCharsets.UTF_8);
						// The status-URL file is read without an existence check. If it is absent,
						// the IOException reaches the outer handler and the error view is shown.
						List<String> tokenDataStatus =Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.URL_STATUS_FILE), StandardCharsets.UTF_8);
						
						if (tokenData!=null && tokenData.size()!=0){
							/**
							 * Se lee el token una vez descifrado y la url asociada al mismo.
							 */
							token = Util.decipher(tokenData.get(0));

							urlToValidateStatus = Util.decipher(tokenDataStatus.get(0));

							util.setToken(token);

							util.setUrlToValidateStatus(urlToValidateStatus);

							// Uses the addon client created from the data file, so this call needs
							// that file to have been present.
							Response response = util.getGestionaAddonClient().getAuthorizationStatus(urlToValidateStatus);

							// Util maps the response to an action constant. Only AUTH_ACTION_OK
							// counts as logged in; any other value is kept as the login action.
							Integer status = util.authStatus(response);

							if (status.equals(Constants.AUTH_ACTION_OK)){
								logged=true;

								String host = null;
								int port = 0;

								if (datProxy!=null && datProxy.exists()){
									/**
									 * Si existe el fichero proxy.dat leemos el host y el puerto
									 */
									List<String> proxyData = Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.PROXY_FILE), StandardCharsets.UTF_8);

									if (proxyData!=null && proxyData.size()>1){
										/**
										 * Se lee el host y puerto una vez descifrados 
										 */
										host = Util.decipher(proxyData.get(0));

										// A non-numeric port throws NumberFormatException, which
										// the generic catch at the end turns into the error view.
										port = Integer.valueOf(Util.decipher(proxyData.get(1)));

									}
								}

								// Resources are passed to the token client only when there is at
								// least one entry; null and empty both use the shorter
								// constructor.
								if (resources==null){
									/**
									 * Ahora se pasa al GestionaTokenClient el host y el puerto con el objetivo de que hagan las peticiones al servidor REST
									 * a través del proxy definido.
									 */
									gestionaTokenClient = new GestionaTokenClient(util.getUrlGestiona(), util.getToken(), host, port);

								}else{
									if (resources.isEmpty()){
										gestionaTokenClient = new GestionaTokenClient(util.getUrlGestiona(), util.getToken(), host, port);

									}else{
										gestionaTokenClient = new GestionaTokenClient(util.getUrlGestiona(), util.getToken(), host, port, resources);

									}
								}
								util.setGestionaTokenClient(gestionaTokenClient);	
								
							}else{
								util.setLoginAction(status);
								logged = false;
							}
						}else{
							logged = false;
							util.setLoginAction(Constants.AUTH_ACTION_CREATE_AUTH);
						}
					}else{
						logged = false;
						util.setLoginAction(Constants.AUTH_ACTION_CREATE_AUTH);
					}

					// When not logged in, the login view is loaded, but the arguments are still
					// parsed into Util.
					if (!logged){
						
						FXMLLoader loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
						loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
						rootLayout = (BorderPane) loaderInt.load();
						
						scene = new Scene(rootLayout);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
						loaderInt.setLocation(Main.class.getResource("view/Login.fxml"));
						contentPane = (AnchorPane) loaderInt.load();

						/**
						 * Si hay parámetros recibimos una llamada desde el menú contextual del sistema operativo. 
						 */
						if (files.size()>0){
							String mode = files.get(0);
							// The mode is stored in Util even when it matches neither menu nor
							// print.
							util.setOptionApp(mode);

							/**
							 * Si el modo de trabajo es menú debemos obtener todos los ficheros seleccionados en el menú contextual.
							 */
							if (mode.equals(Constants.OPTION_APP_MENU)){
								if (files.size()>1){
									// Every path after the mode is decoded. The first missing path
									// stops the loop and sets fileMissing, so the error view
									// replaces the normal window.
									for (int i=1;i<files.size();i++){
										String path = java.net.URLDecoder.decode(files.get(i), "UTF-8");
										File f = new File(path);
										if (!f.exists()){
											fileMissing = 1;
											break;
										}else{
											if (f.isDirectory()){
												walk(path);
											}else{
												directoryFileList.add(f.getAbsoluteFile().getAbsolutePath());
											}
										}
									}
									// Only reached when at least one path was given; the list is
									// partial if the loop stopped early.
									util.setDocumentList(directoryFileList);
								}else{
									fileMissing = 1;
								}
							}

							if (mode.equals(Constants.OPTION_APP_PRINT)){
								if (files.size()>1){
									String originalDocument = java.net.URLDecoder.decode(files.get(1), "UTF-8");
									Date date = new Date();
									// The name follows yyyyMMdd_HHmmss; for example, a start at
									// 14:05:09 ends the name in _140509.
									SimpleDateFormat documentNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
									String documentName = documentNameFormat.format(date);
									util.setDocumentName(documentName);
									util.setOriginaDocument(originalDocument);
								}else{
									// Print mode with no file counts as a missing file, as in menu mode.
									fileMissing = 1;
								}
							}

						}
					}else{
						FXMLLoader loaderInt = new FXMLLoader();

						// Without arguments, the mode defaults to OPTION_NO_PARAMETERS, which
						// shows the login view even with a valid token.
						String mode = Constants.OPTION_NO_PARAMETERS;

						if (files.size()>0){
							mode = files.get(0);
						}

						if (mode.equals(Constants.OPTION_APP_MENU)){

							loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
							loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
							rootLayout = (BorderPane) loaderInt.load();

							scene = new Scene(rootLayout);

							loaderInt = new FXMLLoader();
							loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
							loaderInt.setLocation(Main.class.getResource("view/SelectExpedientMenuCont.fxml"));
							contentPane = (AnchorPane) loaderInt.load();
							// The controller comes from the loader after load. Its onInit runs
							// only after the document list is in Util and no path was missing.
							SelectExpedientMenuContController menuController = loaderInt.getController();

							if (files.size()>1){
								for (int i=1;i<files.size();i++){

									String path = java.net.URLDecoder.decode(files.get(i), "UTF-8");
									File f = new File(path);
									if (!f.exists()){
										fileMissing = 1;
										break;
									}else{
										if (f.isDirectory()){
											walk(path);
										}else{
											directoryFileList.add(f.getAbsoluteFile().getAbsolutePath());
										}
									}
								}
								util.setDocumentList(directoryFileList);
							}else{
								fileMissing = 1;
							}

							if (fileMissing==0){
								menuController.onInit();
							}
						}
						if (mode.equals(Constants.OPTION_APP_PRINT)){
							loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
							loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
							rootLayout = (BorderPane) loaderInt.load();

							scene = new Scene(rootLayout);

							loaderInt = new FXMLLoader();
							loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
							loaderInt.setLocation(Main.class.getResource("view/SelectExpedientPrint.fxml"));
							contentPane = (AnchorPane) loaderInt.load();
							SelectExpedientPrintController printController = loaderInt.getController();

							if (files.size()>1){
								String originalDocument = java.net.URLDecoder.decode(files.get(1), "UTF-8");
								Date date = new Date();
								SimpleDateFormat documentNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
								String documentName = documentNameFormat.format(date);
								util.setDocumentName(documentName);
								util.setOriginaDocument(originalDocument);
							}else{
								fileMissing = 1;
							}

							// With a valid token, print mode enables signing in Util before the
							// controller starts.
							util.setAllowSign(true);

							// As the menu controller, the print controller is only initialised with its file.
							if (fileMissing==0){
								printController.onInit();
							}

						}
						if (mode.equals(Constants.OPTION_NO_PARAMETERS)){

							loaderInt = new FXMLLoader();
							loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
							loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
							rootLayout = (BorderPane) loaderInt.load();

							scene = new Scene(rootLayout);

							loaderInt = new FXMLLoader();
							loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
							loaderInt.setLocation(Main.class.getResource("view/Login.fxml"));
							contentPane = (AnchorPane) loaderInt.load();

						}
					}

					// With no missing file, the normal window opens; otherwise the error view with
					// message.errorFile is shown instead.
					if (fileMissing==0){

						// An error already raised through Util during startup stops the main
						// window from opening.
						if (!util.isErrorApp()){
							rootLayout.setPrefHeight(600);
							rootLayout.setPrefWidth(790);
							rootLayout.setCenter(contentPane);
							primaryStage.setScene(scene);
							primaryStage.show();
							util.setCurrentScene(scene);

							// The warning logic runs only when the server check succeeded and
							// returned NO_OK. An OK answer deletes any stored deadline, so a later
							// rejection starts a new countdown.
							if (currentVersion!=null && versionStatus!=null){
								if (versionStatus.equals("NO_OK")){
									// One day in milliseconds: 60*60*24*1000 = 86,400,000.
									Long minTime = Long.valueOf(1*60*60*24*1000);
									File datVersion = new File(Constants.APP_DIRECTORY_DATA + Constants.VERSION_FILE);

									if (datVersion!=null && datVersion.exists()){

										List<String> datLines =  Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.VERSION_FILE), StandardCharsets.UTF_8);

										String date = Util.decipher(datLines.get(0));

										if (date!=null){

											Date finalDate= sdf.parse(date);

											Float differenceL = Float.valueOf((finalDate.getTime()-now.getTime()));

											Float m = Float.valueOf(minTime);
											// Example: with the deadline at midnight three days
											// ahead and the time now 10:00, the difference is 2
											// days 14 hours, about 2.58 days, and ceil gives 3. At
											// 10:00 on the deadline day it is -0.42, ceil gives 0
											// and the app is blocked.
											remainingDays = (int)Math.ceil(differenceL/m);

											if (remainingDays<=0){
												blockApp = true;
											}

										}
									}else{
										// On the first rejection, the ciphered deadline now +
										// daysUpdate days is written. For example, 15 days adds
										// 1,296,000,000 ms; only the date part is stored, and that
										// day count is shown as remaining.
										PrintWriter writer = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.VERSION_FILE, "UTF-8");
										long newDate = now.getTime() + (minTime*daysUpdate);

										  Calendar futureDate = Calendar.getInstance();
										  futureDate.setTimeInMillis(newDate); 

										  writer.println(Util.cipher(sdf.format(futureDate.getTime())));

										  writer.close();

										  remainingDays = daysUpdate;

									}

									// Stored before the window opens because the close handler
									// reads it from Util.
									util.setBlockApp(blockApp);

									stageVersion = new Stage();

									FXMLLoader loader = new FXMLLoader();
									loader.setResources(aResourceBundle);

									loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/VersionWarning.fxml"));
									AnchorPane rootS = loader.load();

									// Se pasa al controlador el stage y los días restantes.
									VersionWarningController controller = loader.getController();
									controller.setStageVersion(stageVersion);
									controller.setTextLabelDays(remainingDays.toString());

									Scene s = new Scene(rootS);
									stageVersion.setResizable(false);
									stageVersion.setScene(s);
									stageVersion.centerOnScreen();
									stageVersion.setTitle(aResourceBundle.getString("versionWarning.title"));
									// Application-modal, so the main window can't be used while
									// the warning is open.
									stageVersion.initModality(Modality.APPLICATION_MODAL);
									stageVersion.toFront();

									stageVersion.setOnCloseRequest(new EventHandler<WindowEvent>() {
										@Override
										public void handle(WindowEvent event) {
											// When the app is blocked, closing the warning ends
											// the whole application; otherwise only the warning
											// closes.
											if (util.isBlockApp()){
												Platform.exit();
											}else{
												stageVersion.close();
											}
										}
									});

									stageVersion.show();

									// onInit runs after show, once the stage and the day count
									// have been handed to the controller.
									controller.onInit();

								}else{

									File datVersion = new File(Constants.APP_DIRECTORY_DATA + Constants.VERSION_FILE);

									if (datVersion!=null && datVersion.exists()){
										datVersion.delete();
									}
								}
							}
						}

					}else{
						// Reached when a path was missing or no path followed the menu or print
						// mode.
						util.goErrorApp(true, aResourceBundle.getString("message.errorFile"));
					}
				}catch(GestionaException e){
					AnchorPane componentPane = null;
					FXMLLoader loaderInt;
					String errorMessage = "";

					/**
					 * Si el token no existe o ha caducado debe autenticar de nuevo y repetir las validaciones.
					 */

					switch (e.getErrorCode()){
					// 401: the stored token is not accepted. The login view is shown with
					// AUTH_ACTION_SEND_URL as the login action.
					case 401:
						Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());

						Integer status = util.authStatus(response);

						status = Constants.AUTH_ACTION_SEND_URL;

						util.setLoginAction(status);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale));  
						loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
						rootLayout = (BorderPane) loaderInt.load();

						scene = new Scene(rootLayout);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale));   
						loaderInt.setLocation(Main.class.getResource("view/Login.fxml"));
						componentPane = (AnchorPane) loaderInt.load();

						rootLayout.setPrefHeight(600);
						rootLayout.setPrefWidth(790);
						rootLayout.setCenter(componentPane);
						primaryStage.setScene(scene);
						primaryStage.show();
						util.setCurrentScene(scene);
						break;

					// 403, like 404 below, leads to the login view with ACTION_FORBIDDEN as the
					// action.
					case 403:

						util.setLoginAction(Constants.ACTION_FORBIDDEN);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
						loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
						rootLayout = (BorderPane) loaderInt.load();

						scene = new Scene(rootLayout);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
						loaderInt.setLocation(Main.class.getResource("view/Login.fxml"));
						componentPane = (AnchorPane) loaderInt.load();

						rootLayout.setPrefHeight(600);
						rootLayout.setPrefWidth(790);
						rootLayout.setCenter(componentPane);
						primaryStage.setScene(scene);
						primaryStage.show();
						util.setCurrentScene(scene);
						break;

					case 404:

						util.setLoginAction(Constants.ACTION_FORBIDDEN);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
						loaderInt.setLocation(Main.class.getResource("view/RootLayout.fxml"));
						rootLayout = (BorderPane) loaderInt.load();

						scene = new Scene(rootLayout);

						loaderInt = new FXMLLoader();
						loaderInt.setResources(ResourceBundle.getBundle("ApplicationResources", locale)); 
						loaderInt.setLocation(Main.class.getResource("view/Login.fxml"));
						componentPane = (AnchorPane) loaderInt.load();

						rootLayout.setPrefHeight(600);
						rootLayout.setPrefWidth(790);
						rootLayout.setCenter(componentPane);
						primaryStage.setScene(scene);
						primaryStage.show();
						util.setCurrentScene(scene);
						break;

					default:
						// Any other code shows the error view with the exception details, or with
						// its message when there are no details.
						errorMessage = ( e.getDetails() == null ? e.getMessage() : e.getDetails());
						util.goErrorApp(true, errorMessage);
						util.setErrorApp(true);
						break;
					}
				}
			}catch(IOException e){
				// I/O failures, such as a missing resource or data file, end in the error view; an
				// error while showing that view is only printed.
				try {
					util.goErrorApp(true, e.getMessage());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}catch(Exception e){
				// Any other exception, such as a bad port number or stored date, also goes to the
				// error view; a failure there is ignored.
				try {
					util.goErrorApp(true, e.getMessage());
				} catch (IOException e1) {
				}
			}
		}else{

			//Click en menú contextual del documento: se envía la ruta a la instancia ya abierta
			if (param.getUnnamed().size()>1){
				// main has already URL-encoded the argument; the running instance decodes it once.
				String currentDocumentEnc = param.getUnnamed().get(1);
				// Only the first path is forwarded; the mode and any further paths are not sent.
				JUnique.sendMessage(appId, currentDocumentEnc);
			}

			// The second instance always exits, whether or not a path was forwarded.
			Platform.exit();
		}

	}

	/**
	 * En el método walk, se obtiene una lista de todos los documentos que se encuentren dentro de la carpeta pasada como parámetro.
	 * 
	 * @param path
	 */
	public void walk(String path) {
		// listFiles returns null for a path that is not a readable directory, so such paths add
		// nothing.
		File[] listFile = new File(path).listFiles();
		if(listFile==null){
			return;
		}
		// Depth-first: subfolders are expanded recursively, and each regular file is appended as
		// an absolute path in the order listFiles returns them.
		for (File f : listFile) {
			if (f.isDirectory()) {
				walk(f.getAbsolutePath());
			} else {
				directoryFileList.add(f.getAbsoluteFile().getAbsolutePath());
			}
		}

	}


	public static void main(String[] args) throws UnsupportedEncodingException {
		
		if (args.length > 1){
			// Only args[1] is encoded, so the path survives the message to a running instance;
			// start decodes it in either instance.
			args[1] = URLEncoder.encode(args[1], "UTF-8");
		}
		launch(args);

	}

}
