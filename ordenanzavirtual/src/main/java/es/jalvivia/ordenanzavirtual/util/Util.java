package es.jalvivia.ordenanzavirtual.util;

import es.jalvivia.gestionaclient.GestionaAddonClient;
import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Circuit;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.ordenanzavirtual.Main;
import es.jalvivia.ordenanzavirtual.controller.ErrorAuthorizationController;
import es.jalvivia.ordenanzavirtual.controller.ErrorLaunchController;
import es.jalvivia.ordenanzavirtual.controller.ErrorModalController;
import es.jalvivia.ordenanzavirtual.controller.RootLayoutController;
import es.jalvivia.ordenanzavirtual.domain.ContractFileOrdenanza;
import es.jalvivia.ordenanzavirtual.domain.ThirdOrdenanza;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class Util {

	private static final String CIPHER_ALGORITHM = "AES";
	private static final String LETRAS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";
	private static Cipher encrypCipher; // used to encrypt
	private static Cipher decrypCipher; // used to decrypt
	private Locale locale;
	private Stage currentStage;
	private HostServices hostServices;
	private String urlToValidateStatus;
	private String token;
	private Integer loginAction;
	private GestionaTokenClient gestionaTokenClient;
	private GestionaAddonClient gestionaAddonClient;
	private List<String> documentList;
	private String documentName;
	private String originaDocument;
	private ContractFile selectedContract;
	private String urlGestiona;
	private List<String> urlList;
	private boolean errorApp = false;
	private Integer menuContOption;
	private Integer menuContComboOption;
	private String userNif;
	private String optionApp;
	private boolean allowSign = false;
	private Scene currentScene;
	private boolean blockApp = false;
	private Stage stageError;
	private String currentVersion;
	private ObservableList<HashMap<String, String>> listValidatorsSelected;
	private ObservableList<HashMap<String, String>> listSignersSelected;
	private ObservableList<HashMap<String, String>> listAlertablesSelected;
	private Circuit selectedCircuit;
	private List<ThirdOrdenanza> listThird;
	private List<ContractFileOrdenanza> listContractFileOrd;
	private ThirdOrdenanza thirdToEdit;
	private String arquitecture;
	private String downloadVersionLink;
	private HashMap<String, String> selectedFolder;
	private String selectedFolderStructure;


	// Instancia de singleton (patron Singleton).
	private static Util instance = null;

	// Recuperacion de instancia en patron Singleton.
	public static Util getInstance() {
		if (instance == null) {
			instance = new Util();
		}
		return instance;
	}

	private static void initialize() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException {

		// generate an AES key from keyword
		byte[] keyBytes = "CHANGE_ME_SECRET_KEY_0000000000".substring(0, 16).getBytes("UTF-8");
		SecretKey key = new SecretKeySpec(keyBytes, "AES");

		// this is a hack if your secret key consists of ascii characters only
		// we just make a new secretKey using the keyBytes
		SecretKeySpec secretKey = new SecretKeySpec(key.getEncoded(), CIPHER_ALGORITHM);

		// create two cipher objects, one for encryption and one for decryption
		encrypCipher = Cipher.getInstance(CIPHER_ALGORITHM); // transform type is only algo for symmetric
		encrypCipher.init(Cipher.ENCRYPT_MODE, secretKey);

		decrypCipher = Cipher.getInstance(CIPHER_ALGORITHM); // transform type is only algo for symmetric
		decrypCipher.init(Cipher.DECRYPT_MODE, secretKey);
	}

	public static String cipher(String valor) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		String cadena = null;
		initialize();

		if (valor != null) {
			cadena = new String(Base64.encodeBase64(encrypCipher.doFinal(valor.getBytes("UTF-8"))), "UTF-8");
		}

		return cadena;

	}

	public static String decipher(String cadena) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		String valor = null;
		initialize();

		if (cadena != null) {
			valor = new String(decrypCipher.doFinal(Base64.decodeBase64(cadena.getBytes("UTF-8"))), "UTF-8");
		}
		return valor;
	}

	public Integer authStatus(Response response) {

		Integer dev;

		switch (response.getStatus()) {
		case HttpURLConnection.HTTP_OK:
			dev = Constants.AUTH_ACTION_OK;
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			dev = Constants.AUTH_ACTION_SEND_URL;
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			dev = Constants.AUTH_ACTION_SEND_URL;
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			dev = Constants.AUTH_ACTION_CREATE_AUTH;
			break;
		default:
			dev = Constants.AUTH_ACTION_OK;
			break;
		}
		return dev;
	}

	public void goErrorAuth() throws IOException {
		Stage stageLogin = new Stage();
		AnchorPane pane;
		ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources", getLocale());

		// Load error authorization view.
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(rb);
		loader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/ErrorAuthorization.fxml"));

		pane = (AnchorPane) loader.load();

		ErrorAuthorizationController errorAuthController = loader.getController();
		errorAuthController.setStageLogin(stageLogin);
		Scene scene = new Scene(pane);
		stageLogin.setResizable(false);
		stageLogin.setScene(scene);
		stageLogin.centerOnScreen();
		stageLogin.setTitle(rb.getString("error.auth"));
		stageLogin.initModality(Modality.APPLICATION_MODAL);
		stageLogin.toFront();
		errorAuthController.onInit();
		stageLogin.show();
	}

	public void goErrorApp(boolean show, String msg) throws IOException {

		// Load root layout from fxml file.
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
		BorderPane errorLayout = (BorderPane) loader.load();
		RootLayoutController controller = loader.getController();

		// Load error panel
		FXMLLoader errorLoader = new FXMLLoader();
		errorLoader.setResources(ResourceBundle.getBundle("ApplicationResources", getLocale())); // Load localized messages
		errorLoader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/ErrorLaunch.fxml"));
		AnchorPane errorPane = (AnchorPane) errorLoader.load();
		ErrorLaunchController errorController = errorLoader.getController();

		// Set error panel into the center of root layout.
		controller.setContent(errorPane);

		// Show the scene containing the root layout.
		Scene scene = new Scene(errorLayout);
		getCurrentStage().setScene(scene);

		// Pass the error message to the controller.
		errorController.setError(msg);
		if (show) {
			getCurrentStage().show();
		}
	}

	/** Opens the error screen, as goErrorApp(true, msg) does, from a worker thread. */
	public void goErrorAppLater(String msg) {
		Platform.runLater(() -> {
			try {
				goErrorApp(true, msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	public void goErrorAppModal(String msg) throws IOException {

		AnchorPane pane;

		// Create the dialog Stage.
		stageError = new Stage();
		ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources", getLocale());

		// Load error modal view.
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(rb);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/ErrorModal.fxml"));
		pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageError.setScene(scene);

		// Pass the error message and the dialog stage to the controller.
		ErrorModalController errorController = loader.getController();
		errorController.setError(msg);
		errorController.setStageError(stageError);

		stageError.setResizable(false);
		stageError.setScene(scene);
		stageError.centerOnScreen();
		stageError.setTitle(rb.getString("message.error"));
		stageError.initModality(Modality.APPLICATION_MODAL);
		errorController.onInit();
		stageError.show();
		stageError.toFront();
		stageError.requestFocus();
	}

	/**
	 * Method that return the first key of the values of a map given a value
	 * 
	 * @param value
	 * @param mapValuesList
	 * @return
	 */
	public String returnKeyFromValue(String value, HashMap<String, String> mapValuesList) {

		String dev = "";

		for (Map.Entry<String, String> entry : mapValuesList.entrySet()) {
			if (entry.getValue().equals(value)) {
				dev = entry.getKey();
				break;
			}
		}

		return dev;

	}

	public void deleteTokenFile() {

		File file = new File(Constants.APP_DIRECTORY_DATA + Constants.TOKEN_FILE);
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
		}

	}

	/**
	 * Validate if the NIF param is valid
	 * 
	 * @param nif
	 * @return
	 */
	public static boolean isNifValido(String nif) {
		boolean dev = false;

		try {
			nif = nif.toUpperCase();

			// Check NIF
			if (nif.matches("[0-9]{8}[" + LETRAS_NIF + "]")) {
				if (LETRAS_NIF.charAt(Integer.parseInt(nif.substring(0, 8)) % 23) == nif.charAt(8)) {
					dev = true;
				}
			} else {
				dev = false;
			}
		} catch (Exception e) {
			dev = false;
		}

		return dev;
	}

	/**
	 * Validates if the NIE parameter is valid
	 * 
	 * @param nie
	 * @return
	 */
	public static boolean isNieValido(String nie) {

		boolean dev = false;

		try {
			nie = nie.toUpperCase();
			// Check for NIE
			if (nie.toUpperCase().startsWith("X") || nie.toUpperCase().startsWith("Y") || nie.toUpperCase().startsWith("Z")) {
				// The prefix stands for a digit (X=0, Y=1, Z=2), which makes the NIE a NIF.
				nie = "XYZ".indexOf(nie.charAt(0)) + nie.substring(1);
				if (nie.matches("[0-9]{8}[" + LETRAS_NIF + "]")) {
					if (LETRAS_NIF.charAt(Integer.parseInt(nie.substring(0, 8)) % 23) == nie.charAt(8)) {
						dev = true;
					}
				}
			} else {
				dev = false;
			}
		} catch (Exception e) {
			dev = false;
		}
		return dev;
	}

	/**
	 * Validate if the CIF parameter is valid
	 * 
	 * @param cif
	 * @return
	 */
	public static boolean isCifValido(String cif) {

		boolean dev;

		try {

			cif = cif.trim();
			int suma = 0;
			int control = 0;

			String primeraLetra = null; // Primera letra del CIF
			String letrasPermitidasCIF = "ABCDEFGHJKLMNPQRSUVW"; // Las letras admitidas en los CIF
			String digitosControl = "0123456789"; // Dígitos válidos para el control numérico
			String primeraLetraConcreta = "KLMNPQRSW"; // Si la primera letra es alguna de estas, el control será una letra
			char ultimoCaracterControl; // Es la última letra del CIF (El control).

			// Comprobaciones iniciales

			// Longitud incorrecta?
			if (cif.length() != 9) {
				return false;
			}

			// Contiene caracteres no autorizados
			if (cif.matches("[^A-Za-z0-9]")) {
				return false;
			}

			cif = cif.toUpperCase();
			primeraLetra = cif.substring(0, 1);
			ultimoCaracterControl = cif.charAt(8);

			// La primera letra está entre las permitidas
			if (letrasPermitidasCIF.indexOf(primeraLetra) < 0) {
				return false;
			}

			// Takes the even characters 2, 4, 6, add them to 'suma'
			suma = suma + Integer.parseInt(cif.substring(2, 3)) + Integer.parseInt(cif.substring(4, 5)) + Integer.parseInt(cif.substring(6, 7));

			for (int i = 1; i < 8; i += 2) {
				// Odd characters 1, 3, 5 and 7
				// Take the odd character x 2 and add each of the digits obtained
				int doble = 2 * Integer.parseInt(cif.substring(i, i + 1));
				if (doble < 10)
					suma = suma + doble;
				else {
					String cadena = String.valueOf(doble);
					suma = suma + Integer.parseInt(cadena.substring(0, 1)) + Integer.parseInt(cadena.substring(1, 2));
				}
			}

			// INFO: Decena superior:
			// Obtengo el número de la decena.
			// El primer número es la decena (lo descarto), por lo que
			// tomo el resto de la suma. Si me da cero, hemos dicho que
			// la suma más el control debe ser múltiplo de diez, por lo
			// tanto sé que el control debe ser cero.
			// Si me da otro número, sé que la decena ya usada debe ser
			// mi número (x) más 1, y por tanto, le resto mi cifra real
			suma = suma % 10;
			if (suma != 0) {
				suma = 10 - suma;
			}
			control = suma;

			// Si la primera letra indica que el control es una letra:
			if (primeraLetraConcreta.indexOf(primeraLetra) >= 0) {
				byte[] valor = new byte[1];
				// Paso el número a ASCII (en números)
				// El número 65 es el número ASCII para la primera letra (A)
				if (control == 0) {
					control = 10;
				}
				valor[0] = Integer.valueOf(64 + control).byteValue();

				// Vemos si coincide con el control que tenemos
				// Convertimos el array a String
				dev = ultimoCaracterControl == (new String(valor)).charAt(0);

			} else {
				dev = control == digitosControl.indexOf(ultimoCaracterControl);
			}

		} catch (Exception e) {
			dev = false;
		}
		return dev;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Stage getCurrentStage() {
		return currentStage;
	}

	public void setCurrentStage(Stage currentStage) {
		this.currentStage = currentStage;
	}

	public HostServices getHostServices() {
		return hostServices;
	}

	public void setHostServices(HostServices hostServices) {
		this.hostServices = hostServices;
	}

	public String getUrlToValidateStatus() {
		return urlToValidateStatus;
	}

	public void setUrlToValidateStatus(String urlToValidateStatus) {
		this.urlToValidateStatus = urlToValidateStatus;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getLoginAction() {
		return loginAction;
	}

	public void setLoginAction(Integer loginAction) {
		this.loginAction = loginAction;
	}

	public GestionaTokenClient getGestionaTokenClient() {
		return gestionaTokenClient;
	}

	public void setGestionaTokenClient(GestionaTokenClient gestionaTokenClient) {
		this.gestionaTokenClient = gestionaTokenClient;
	}

	public GestionaAddonClient getGestionaAddonClient() {
		return gestionaAddonClient;
	}

	public void setGestionaAddonClient(GestionaAddonClient gestionaAddonClient) {
		this.gestionaAddonClient = gestionaAddonClient;
	}

	public List<String> getDocumentList() {
		return documentList;
	}

	public void setDocumentList(List<String> documentList) {
		this.documentList = documentList;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public ContractFile getSelectedContract() {
		return selectedContract;
	}

	public void setSelectedContract(ContractFile selectedContract) {
		this.selectedContract = selectedContract;
	}

	public String getUrlGestiona() {
		return urlGestiona;
	}

	public void setUrlGestiona(String urlGestiona) {
		this.urlGestiona = urlGestiona;
	}

	public List<String> getUrlList() {
		return urlList;
	}

	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}

	public boolean isErrorApp() {
		return errorApp;
	}

	public void setErrorApp(boolean errorApp) {
		this.errorApp = errorApp;
	}

	public Integer getMenuContOption() {
		return menuContOption;
	}

	public void setMenuContOption(Integer menuContOption) {
		this.menuContOption = menuContOption;
	}

	public Integer getMenuContComboOption() {
		return menuContComboOption;
	}

	public void setMenuContComboOption(Integer menuContComboOption) {
		this.menuContComboOption = menuContComboOption;
	}

	public String getUserNif() {
		return userNif;
	}

	public void setUserNif(String userNif) {
		this.userNif = userNif;
	}

	public String getOriginaDocument() {
		return originaDocument;
	}

	public void setOriginaDocument(String originaDocument) {
		this.originaDocument = originaDocument;
	}

	public String getOptionApp() {
		return optionApp;
	}

	public void setOptionApp(String optionApp) {
		this.optionApp = optionApp;
	}

	public boolean isAllowSign() {
		return allowSign;
	}

	public void setAllowSign(boolean allowSign) {
		this.allowSign = allowSign;
	}

	public Scene getCurrentScene() {
		return currentScene;
	}

	public void setCurrentScene(Scene currentScene) {
		this.currentScene = currentScene;
	}

	public boolean isBlockApp() {
		return blockApp;
	}

	public void setBlockApp(boolean blockApp) {
		this.blockApp = blockApp;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public ObservableList<HashMap<String, String>> getListValidatorsSelected() {
		return listValidatorsSelected;
	}

	public void setListValidatorsSelected(ObservableList<HashMap<String, String>> listValidatorsSelected) {
		this.listValidatorsSelected = listValidatorsSelected;
	}

	public ObservableList<HashMap<String, String>> getListSignersSelected() {
		return listSignersSelected;
	}

	public void setListSignersSelected(ObservableList<HashMap<String, String>> listSignersSelected) {
		this.listSignersSelected = listSignersSelected;
	}

	public ObservableList<HashMap<String, String>> getListAlertablesSelected() {
		return listAlertablesSelected;
	}

	public void setListAlertablesSelected(ObservableList<HashMap<String, String>> listAlertablesSelected) {
		this.listAlertablesSelected = listAlertablesSelected;
	}

	public Circuit getSelectedCircuit() {
		return selectedCircuit;
	}

	public void setSelectedCircuit(Circuit selectedCircuit) {
		this.selectedCircuit = selectedCircuit;
	}

	public List<ThirdOrdenanza> getListThird() {
		return listThird;
	}

	public void setListThird(List<ThirdOrdenanza> listThird) {
		this.listThird = listThird;
	}

	public ThirdOrdenanza getThirdToEdit() {
		return thirdToEdit;
	}

	public void setThirdToEdit(ThirdOrdenanza thirdToEdit) {
		this.thirdToEdit = thirdToEdit;
	}

	public String getArquitecture() {
		return arquitecture;
	}

	public void setArquitecture(String arquitecture) {
		this.arquitecture = arquitecture;
	}

	public String getDownloadVersionLink() {
		return downloadVersionLink;
	}

	public void setDownloadVersionLink(String downloadVersionLink) {
		this.downloadVersionLink = downloadVersionLink;
	}

	public List<ContractFileOrdenanza> getListContractFileOrd() {
		return listContractFileOrd;
	}

	public void setListContractFileOrd(List<ContractFileOrdenanza> listContractFileOrd) {
		this.listContractFileOrd = listContractFileOrd;
	}

	public HashMap<String, String> getSelectedFolder() {
		return selectedFolder;
	}

	public void setSelectedFolder(HashMap<String, String> selectedFolder) {
		this.selectedFolder = selectedFolder;
	}

	public String getSelectedFolderStructure() {
		return selectedFolderStructure;
	}

	public void setSelectedFolderStructure(String selectedFolderStructure) {
		this.selectedFolderStructure = selectedFolderStructure;
	}

}
