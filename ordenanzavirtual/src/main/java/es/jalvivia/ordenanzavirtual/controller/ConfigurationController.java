/*
 * Backs the configuration screen, where the user picks a server URL, enters a NIF and can set a
 * proxy address and port. On load it restores the proxy settings from a ciphered file in the app
 * data directory. It then fetches the pool of server URLs with a GestionaAddonClient built from
 * application.properties, stores the list in the shared Util singleton and shows it in the table.
 * Saving checks the URL against the server, writes the ciphered URL, NIF and proxy files, tests
 * the addon and records the client and login action in Util before switching the current stage to
 * the login view. Cancel goes to the login view without writing anything.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaAddonClient;
import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ConfigurationController implements Initializable {

	@FXML
	TableView<String> tableUrl;

	@FXML
	TableColumn<String, String> colUrl;

	@FXML
	TableColumn<String, Boolean> colGraph;

	@FXML
	Hyperlink buttonCancel;

	@FXML
	Hyperlink buttonSave;

	@FXML
	TextField currentUrl;

	@FXML
	TextField textNif;

	@FXML
	Hyperlink helpLink;

	@FXML
	Label labelVersion;

	@FXML
	CheckBox checkBoxProxy;

	@FXML
	TextField textDireccion;

	@FXML
	TextField textPuerto;

	@FXML
	Label labelDir;

	@FXML
	Label labelPort;

	@FXML
	Label labelUrl;

	/**
	 * Shared singleton that carries the URL list, current URL, NIF, login action, error flag and
	 * current stage between this screen and the rest of the app.
	 */
	private Util util = Util.getInstance();
	private Stage stageConf;
	private GestionaAddonClient gestionaAddonClient;
	private GestionaAddonClient gestionaAddonPoolsClient;
	private String selectedNif;
	private BorderPane rootLayout;
	/**
	 * Set to false on every error path of the server calls in initialize and saveUrl.
	 */
	private boolean contAfterEx = true;
	private Scene scene;
	private Properties properties = new Properties();
	/**
	 * Hold the deciphered proxy values read in initialize; proxyPort stays 0 if deciphering
	 * throws.
	 */
	String proxyDir;
	int proxyPort;

	@Override
	@SuppressWarnings("unchecked")
	public void initialize(URL location, ResourceBundle resources) {

		List proxyData = new ArrayList();
		File proxyFile = new File(Constants.APP_DIRECTORY_DATA + Constants.PROXY_FILE);
		// Keeps the proxy fields enabled only while the box is ticked; setSelected below fires
		// this only on a real change, which is why each branch also sets the disabled state
		// explicitly.
		checkBoxProxy.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					textDireccion.setDisable(false);
					textPuerto.setDisable(false);
				} else {
					textDireccion.setDisable(true);
					textPuerto.setDisable(true);
				}
			}
		});
		/*
		 * Comprobación de datos para el proxy: si existe el archivo "proxy.dat" con datos
		 * almacenados (dirección y puerto), se añaden a su cuadro de texto correspondiente.
		 * Si no, se desactivan los campos. Igualmente se realiza esta acción si no existe
		 * el archivo.
		 */
		if (proxyFile != null) {
			if (proxyFile.exists()) {
				Path path = FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA, Constants.PROXY_FILE);
				try {
					// On IOException proxyData stays the empty list, so the size check below sends
					// it to the unticked branch.
					proxyData = Files.readAllLines(path, StandardCharsets.UTF_8);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (proxyData != null && proxyData.size() > 1) {
					try {
						proxyDir = Util.decipher((String) proxyData.get(0));
						// The deciphered text is parsed as an int, e.g. "8080" gives 8080, then
						// shown again as text below.
						proxyPort = Integer.valueOf(Util.decipher((String) proxyData.get(1)));
					} catch (InvalidKeyException | UnsupportedEncodingException | IllegalBlockSizeException
							| BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException e) {
						e.printStackTrace();
					}

					checkBoxProxy.setSelected(true);
					textDireccion.setDisable(false);
					textPuerto.setDisable(false);

					textDireccion.setText(proxyDir);
					textPuerto.setText(String.valueOf(proxyPort));

				} else {
					checkBoxProxy.setSelected(false);
					textDireccion.setDisable(true);
					textPuerto.setDisable(true);

					textDireccion.clear();
					textPuerto.clear();
				}
			} else {
				checkBoxProxy.setSelected(false);
				textDireccion.setDisable(true);
				textPuerto.setDisable(true);

				textDireccion.clear();
				textPuerto.clear();
			}
		} else {
			checkBoxProxy.setSelected(false);
			textDireccion.setDisable(true);
			textPuerto.setDisable(true);

			textDireccion.clear();
			textPuerto.clear();
		}

		// Lectura propiedades de configuración
		InputStream input = this.getClass().getResourceAsStream("/application.properties");

		try {
			// Supplies the "urlBase" and "addon" keys used by both GestionaAddonClient
			// constructions in this class.
			properties.load(input);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Asks the base server for its pools; a null answer becomes an empty list so Util
			// never holds null from this path.
			gestionaAddonPoolsClient = new GestionaAddonClient(properties.getProperty("urlBase"),
					properties.getProperty("addon"), null, 0);
			List<String> poolUrls = gestionaAddonPoolsClient.getAddonPools();
			if (poolUrls == null)
				poolUrls = new ArrayList<String>();

			util.setUrlList(poolUrls);
		} catch (GestionaException e) {
			// Every branch stops the normal flow by clearing contAfterEx; 204 needs nothing more,
			// while the others open an error or authorization view.
			switch (e.getErrorCode()) {
			case 204:
				contAfterEx = false;
				break;
			case 401:
				Response statusResponse;
				try {
					// Uses the client already stored in Util to read the authorization status,
					// maps it to a login action and opens the authorization error view.
					statusResponse = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					Integer action = util.authStatus(statusResponse);
					util.setLoginAction(action);
					util.goErrorAuth();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				contAfterEx = false;
				break;
			case 403:
				// The server's details text is preferred over the exception message when present.
				String mensaje = e.getDetails() == null ? e.getMessage() : e.getDetails();
				try {
					util.goErrorAppModal(mensaje);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			default:
				mensaje = e.getDetails() == null ? e.getMessage() : e.getDetails();
				try {
					util.goErrorApp(true, mensaje);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}

		labelVersion.setText("v" + util.getCurrentVersion());

		// Copies the URL list into an observable list, empty when Util has none, so the table
		// always gets a non-null item list.
		ObservableList<String> data = FXCollections
				.observableArrayList(util.getUrlList() == null ? new ArrayList<String>() : util.getUrlList());

		// Each row item is the URL string itself, wrapped as the cell value.
		colUrl.setCellValueFactory(new Callback<CellDataFeatures<String, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<String, String> param) {
				return new SimpleStringProperty((param.getValue()));
			}
		});

		ResourceBundle.getBundle("ApplicationResources", util.getLocale());

		// True for every non-null row, so each filled row gets the icon cell below.
		colGraph.setCellValueFactory(new Callback<CellDataFeatures<String, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<String, Boolean> param) {
				return new SimpleBooleanProperty(param.getValue() != null);
			}
		});

		colGraph.setCellFactory(new Callback<TableColumn<String, Boolean>, TableCell<String, Boolean>>() {
			@Override
			public TableCell<String, Boolean> call(TableColumn<String, Boolean> param) {
				final ImageView imageview = new ImageView();
				final String imagePath = "/img/circulo.png";
				// Non-empty updates load the icon from the classpath and put it into the one
				// ImageView this cell owns.
				TableCell cell = new TableCell<String, Boolean>() {
					public void updateItem(Boolean check, boolean empty) {
						super.updateItem(check, empty);
						if (!empty) {
							Image image = new Image(getClass().getResourceAsStream(imagePath));
							imageview.setImage(image);

						}
					}
				};

				cell.setGraphic(imageview);
				return cell;
			}
		});
		helpLink.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				util.getHostServices().showDocument("mailto:support@helpdesk.example");
			}
		});

		// Prefills with the last URL and NIF held in Util, so reopening the screen shows the
		// previous choice.
		if (util.getUrlGestiona() != null) {
			currentUrl.setText(util.getUrlGestiona());
		}
		if (util.getUserNif() != null) {
			textNif.setText(util.getUserNif());
			this.selectedNif = util.getUserNif();
		}

		tableUrl.setItems(data);

		// Selecting a row copies its URL into the text field; saveUrl reads only that field, so a
		// typed URL works just as well.
		tableUrl.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				currentUrl.setText((String) newValue);
			}
		});

	}

	/**
	 * Leaves the configuration unsaved: builds a new root layout, places the login page in it and
	 * replaces the current stage's scene.
	 */
	@FXML
	public void cancel(ActionEvent event) throws IOException {

		// Carga la vista del RootLayout
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
		BorderPane rootLayout = (BorderPane) loader.load();
		RootLayoutController ctrl = loader.getController();

		// Carga la vista del Login
		FXMLLoader loaderLogin = new FXMLLoader();
		// Only the login view gets the locale bundle; the leading slash makes the path absolute,
		// so the class used to resolve it does not matter.
		loaderLogin.setResources(ResourceBundle.getBundle("ApplicationResources", util.getLocale()));
		loaderLogin.setLocation(
				SelectExpedientMenuContController.class.getResource("/es/jalvivia/ordenanzavirtual/view/Login.fxml"));
		AnchorPane loginPage = (AnchorPane) loaderLogin.load();
		LoginController ctrlLogin = loaderLogin.getController();
		ctrl.setContent(loginPage);

		Scene scene = new Scene(rootLayout);
		util.getCurrentStage().setScene(scene);

	}

	/**
	 * Declared exceptions come from the cipher calls and view loading; server errors are handled
	 * in place by the switches below.
	 */
	@FXML
	public void saveUrl(ActionEvent event) throws IOException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {

		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		boolean valid = true;

		// Clears error styles from the last attempt before validating again.
		labelDir.getStyleClass().remove("errorLabel");
		labelPort.getStyleClass().remove("errorLabel");
		labelUrl.getStyleClass().remove("errorLabel");
		textDireccion.getStyleClass().remove("errorText");
		textPuerto.getStyleClass().remove("errorText");

		textDireccion.getStyleClass().add("textNormal");
		textPuerto.getStyleClass().add("textNormal");

		currentUrl.getStyleClass().add("textNormal");
		currentUrl.getStyleClass().add("textNormal");

		// An empty URL only flags the field. valid stays true, but the view change sits inside the
		// else branch, so the screen stays put.
		if (currentUrl == null || currentUrl.getText() == null || currentUrl.getText().isEmpty()) {
			labelUrl.getStyleClass().add("errorLabel");
			currentUrl.getStyleClass().remove("textNormal");
			currentUrl.getStyleClass().add("errorText");
		} else {

			try {
				// A false answer shows the endpoint message and stays here; a thrown
				// GestionaException goes to the outer catch.
				if (!GestionaTokenClient.testServerUrl(currentUrl.getText())) {
					try {
						util.goErrorAppModal(bundle.getString("message.errorUrlEndPoint"));
						valid = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The URL is stored in Util and written before the proxy fields are validated,
					// so it persists even when proxy validation then keeps the user here.
					util.setUrlGestiona(currentUrl.getText());
					PrintWriter writerUrl = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.URL_FILE, "UTF-8");
					// Opening a PrintWriter truncates its file, so the proxy file ends empty
					// unless the box is ticked and both proxy fields pass.
					PrintWriter writerProxy = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.PROXY_FILE, "UTF-8");

					// The URL goes on the first line and the NIF, when set, on the second, each
					// ciphered separately.
					writerUrl.println(Util.cipher(currentUrl.getText()));

					if (textNif.getText() != null) {
						util.setUserNif(textNif.getText());
						writerUrl.println(Util.cipher(textNif.getText()));
					}
					writerUrl.close();

					if (checkBoxProxy.isSelected()) {

						if (textDireccion == null || textDireccion.getText() == null
								|| textDireccion.getText().isEmpty()) {
							valid = false;
							labelDir.getStyleClass().add("errorLabel");
							textDireccion.getStyleClass().remove("textNormal");
							textDireccion.getStyleClass().add("errorText");
						}

						// The port must parse as an int, e.g. "3128" passes while "31a8" or an
						// empty field marks the port as invalid.
						if (textPuerto != null && textPuerto.getText() != null && !textPuerto.getText().isEmpty()) {
							try {
								Integer.valueOf(textPuerto.getText());
							} catch (Exception ex) {
								valid = false;
								labelPort.getStyleClass().add("errorLabel");
								textPuerto.getStyleClass().remove("textNormal");
								textPuerto.getStyleClass().add("errorText");
							}
						} else {
							valid = false;
							labelPort.getStyleClass().add("errorLabel");
							textPuerto.getStyleClass().remove("textNormal");
							textPuerto.getStyleClass().add("errorText");
						}

						// valid can only be false here from the proxy checks, since the earlier
						// false paths never reach this branch.
						if (valid) {
							writerProxy.println(Util.cipher(textDireccion.getText()));
							writerProxy.println(Util.cipher(textPuerto.getText()));
						}

					}
					writerProxy.close();
					// Se comprueba el addon en el servidor indicado
					try {
						// The addon test runs even after proxy validation has failed; on success
						// the client and the create-auth action are stored for the login screen.
						gestionaAddonClient = new GestionaAddonClient(currentUrl.getText(),
								properties.getProperty("addon"), null, 0);
						gestionaAddonClient.testAddon(currentUrl.getText());

						util.setGestionaAddonClient(gestionaAddonClient);
						util.setLoginAction(Constants.AUTH_ACTION_CREATE_AUTH);
					} catch (GestionaException e) {
						switch (e.getErrorCode()) {
						// A 403 sets the forbidden login action without touching valid, so the
						// login view is still loaded.
						case 403:
							util.setLoginAction(Constants.ACTION_FORBIDDEN);
							break;
						default:
							String mensaje = e.getDetails() == null ? e.getMessage() : e.getDetails();
							util.goErrorApp(true, mensaje);
							util.setErrorApp(true);
							contAfterEx = false;
							break;
						}
					}
				}
			} catch (GestionaException e) {
				// These are errors from testServerUrl. Code 420 keeps the user here with a domain
				// message. Any other code opens the error view, and valid stays true, so the login
				// view is loaded afterwards as well.
				switch (e.getErrorCode()) {
				case 420:
					util.goErrorAppModal(bundle.getString("message.errorUrlDominio"));
					valid = false;
					break;
				default:
					String mensaje = e.getDetails() == null ? e.getMessage() : e.getDetails();
					util.goErrorApp(true, mensaje);
					util.setErrorApp(true);
					contAfterEx = false;
					break;
				}
			}

			// Reached with valid true after an accepted URL with valid proxy input, after a 403 on
			// the addon test, and after any GestionaException code other than 420.
			if (valid) {

				// Carga la vista del RootLayout
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(
						this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
				BorderPane rootLayout = (BorderPane) loader.load();
				RootLayoutController ctrl = loader.getController();

				// Carga la vista del Login
				FXMLLoader loaderLogin = new FXMLLoader();
				loaderLogin.setResources(ResourceBundle.getBundle("ApplicationResources", util.getLocale()));
				loaderLogin.setLocation(SelectExpedientMenuContController.class
						.getResource("/es/jalvivia/ordenanzavirtual/view/Login.fxml"));
				AnchorPane loginPage = (AnchorPane) loaderLogin.load();
				LoginController ctrlLogin = loaderLogin.getController();
				ctrl.setContent(loginPage);

				// Crea una nueva escena con el RootLayout y mostramos el escenario.
				Scene scene = new Scene(rootLayout);

				// The new scene replaces the current stage's scene, so the configuration view is
				// dropped.
				util.getCurrentStage().setScene(scene);
			}
		}
	}

	public Stage getStageConf() {
		return stageConf;
	}

	public void setStageConf(Stage stageConf) {
		this.stageConf = stageConf;
	}

}
