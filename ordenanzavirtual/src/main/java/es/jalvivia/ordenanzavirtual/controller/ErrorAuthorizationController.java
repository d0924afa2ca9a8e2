package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaAddonClient;
import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Controller for the authorization-error window: lets the user start a new login in the browser
 * and, once the server reports the authorization as valid, stores the token and closes the window.
 */
public class ErrorAuthorizationController implements Initializable {

	// ELEMENTOS DECLARADOS EN EL FXML, VISTA DE LA APLICACION
	// bot?n inicio sesi?n
	@FXML
	Hyperlink buttonInitSession;

	// enlace para enviar un correo al soporte
	@FXML
	Hyperlink helpLink;

	// link para pinchar donde se muestra la url con la que se acint?a en gestiona
	@FXML
	Hyperlink linkLoginGestiona;

	// etiquetas que indican distintos mensajes para guiar al usuario
	@FXML
	Label labelAuthError1, labelAuthError2, labelLoginKo;

	// Stage en el que se muestra la ventana para logarse
	private Stage stageLogin;

	private Util util = Util.getInstance();

	// cliente de gestiona
	private GestionaAddonClient gestionaClient;

	// DIRECCI?N PARA VALIDAR EL ESTADO DE LA GESTIONADURIA
	private String urlToValidateStatus;

	@FXML
	Button buttonClose;

	private String urlLogin;
	
	//cliente con el token del usuario
	private GestionaTokenClient gestionaTokenClient;

	@Override
	// m?todo de inicializaci?n del controlador (se lanza autom?ticamente al hacer
	// load del fxml)
	public void initialize(URL location, ResourceBundle resources) {

		//acci?n a realizar cuando pincha sobre en enlace del texto de la ayuda para el usuario
		helpLink.setOnAction(new EventHandler<ActionEvent>() {

			public void handle(ActionEvent event) {
				util.getHostServices().showDocument("mailto:support@support.example");
			}
		});
		
		// Starts empty; closeError fills it with the login URL returned by the server, cut to 45
		// characters plus "..." when longer.
		linkLoginGestiona.setText("");

		//acci?n a realizar cuando pincha sobre en enlace que muestra donde acintarse en gestiona
		//abre el enlace en un navengador para que pueda acceder
		linkLoginGestiona.setOnAction(new EventHandler<ActionEvent>() {

			public void handle(ActionEvent event) {
				// Opens whatever text the link shows, so a shortened label would open a truncated
				// URL; closeError replaces this handler with one that opens the full urlLogin.
				util.getHostServices().showDocument(linkLoginGestiona.getText());
			}
		});

		// establecemos invisible/visible algunos elementos
		linkLoginGestiona.setVisible(false);
		buttonClose.setVisible(false);
		labelLoginKo.setVisible(false);

	}

	// m?todo de inicializaci?n del controlador
	public void onInit() {

		// getResourceAsStream returns null if an image is missing from the classpath, and the
		// Image constructor then fails.
		Image iconWindow = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image iconWindow2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image iconCorner = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));

		// a?adimos los iconos al stage
		stageLogin.getIcons().add(iconWindow);
		stageLogin.getIcons().add(iconWindow2);
		stageLogin.getIcons().add(iconCorner);

	}

	// INICIO SESI?N EN LA WEB DE GESTIONA
	@FXML
	public void initSession() throws IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchPaddingException {

		Response createResponse;

		// Stays empty when no branch below assigns a URL (for example createAuthorization not
		// returning 201), and the empty string is still passed to showDocument.
		String urlActionToOpen = "";

		// obtenemos el cliente que tiene la url y el token con el que conectar con el
		// addon
		gestionaClient = util.getGestionaAddonClient();

		//si la acci?n de login es crear autorizaci?n, creamos directamente una nueva gestionadur?a
		if (util.getLoginAction().equals(Constants.AUTH_ACTION_CREATE_AUTH)) {
			// A 201 response carries in its value the URL used afterwards to poll the
			// authorization status.
			createResponse = gestionaClient.createAuthorization();

			if (createResponse.getStatus() == 201) {
				//obtenemos la url para validar el estado de la gestionaduria
				urlToValidateStatus = createResponse.getValue();
				// Stored in Util so closeError and later sessions poll the same authorization.
				util.setUrlToValidateStatus(urlToValidateStatus);

				Response statusResponse = gestionaClient.getAuthorizationStatus(urlToValidateStatus);

				// Any status other than 200 means the user still has to log in; the response value
				// is then taken as the login page to open.
				if (statusResponse.getStatus() != 200) {
					urlActionToOpen = statusResponse.getValue();
				}
			}
		}

		//si la acci?n de login es enviar la url, validamos la gestionadur?a actual
		if (util.getLoginAction().equals(Constants.AUTH_ACTION_SEND_URL)) {
			//peticion para validar la gestionduria
			Response statusResponse = gestionaClient.getAuthorizationStatus(util.getUrlToValidateStatus());
			// si devuelve cualquier cosa que no sea 200 OK
			if (statusResponse.getStatus() != 200) {
				// si la gestionaduria es inv?lida, la creamos
				if (statusResponse.getStatus() == 403) {
					// A 403 on the stored status URL is treated as an invalid authorization, so a
					// new one is created and its status URL replaces the stored one.
					createResponse = gestionaClient.createAuthorization();

					if (createResponse.getStatus() == 201) {
						urlToValidateStatus = createResponse.getValue();
						util.setUrlToValidateStatus(urlToValidateStatus);

						Response newStatusResponse = gestionaClient.getAuthorizationStatus(urlToValidateStatus);

						// si devuelve cualquier cosa que no sea 200 OK
						if (newStatusResponse.getStatus() != 200) {
							urlActionToOpen = newStatusResponse.getValue();
						}
					}
				}
				// en otro caso abrimos la url devuelta para que el usuario se registre
				else {
					// Any other non-200 status: the response value is the login URL to open.
					urlActionToOpen = statusResponse.getValue();
				}
			} else {
				// A 200 means already authorized, so there is no URL to show.
				urlActionToOpen = "";
			}
		}

		// abrimos en un navegador la url en la que nos tenemos que loguear
		util.getHostServices().showDocument(urlActionToOpen);

		// establecemos invisible/visible algunos elementos
		buttonClose.setVisible(true);
		// After the browser is opened the login button is hidden and only the close button stays,
		// so the next step always goes through closeError.
		labelAuthError1.setVisible(false);
		labelAuthError2.setVisible(false);
		buttonInitSession.setVisible(false);
		
		//le decimos que inicie sesi?n para la nueva gestionaduria a crear
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		labelAuthError2.setText(bundle.getString("login.labelEnter"));
		labelAuthError2.setVisible(true);

	}

	// CERRAR ERROR - CERRAMOS EL MODAL
	@FXML
	public void closeError() throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, ParseException, FileNotFoundException {

		// Reset on each call; it only keeps a value when the status check fails, and the link
		// handler reads it when clicked.
		urlLogin = "";
		String accessToken = "";
		boolean ok;

		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		
		//establecemos el enlace de acint?rase para la gestionaduria usuaria a crear
		linkLoginGestiona.setText(urlLogin);
		labelAuthError2.setText(bundle.getString("login.labelEnter"));
		labelAuthError2.setVisible(true);

		//obtenemos si se ha podido crear la nueva gestionadur?a
		Response statusResponse = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());

		//si el login ha sido correcto
		if (statusResponse.getStatus() == 200) {

			ok = true;

			//obtenemos el token con el que conectar con el addon
			accessToken = ((JSONObject) new JSONParser().parse(statusResponse.getValue())).get("access_token").toString();
			util.setToken(accessToken);

		} else {
			//el login ha fallado, sale y muestra un enlace para pinchar donde sea para que el usuario vuelva a logearse
			ok = false;

			//guradamos la url para que el usuario se pueda logar
			urlLogin = statusResponse.getValue();

			//asiganamos el linklogin
			if(urlLogin.length()>45){
				linkLoginGestiona.setText(urlLogin.substring(0,45)+"...");
			}else{
				linkLoginGestiona.setText(urlLogin);
			}
			
			//acci?n a ejecutar al pulsar en el enlace con la url del login en el gestiona
			linkLoginGestiona.setOnAction(new EventHandler<ActionEvent>() {

				//abre el enlace cargado para que el usuario pueda logarse
				public void handle(ActionEvent event) {
					util.getHostServices().showDocument(urlLogin);
				}
			});

			// On failure labelAuthError2 is hidden and the failure label and link are shown below
			// instead.
			labelAuthError2.setVisible(false);
		}

		//si el login ha sido correcto
		if (ok) {

			// If creating the client fails, the trace is printed and the previous
			// gestionaTokenClient value, possibly null, is still set in Util.
			try {
				//creamos un cliente con el token de usuario para conectar con el addon
				gestionaTokenClient = new GestionaTokenClient(util.getUrlGestiona(), accessToken, null, 0);
			} catch (GestionaException e) {
				e.printStackTrace();
			}

			// establecemos el cliente en el util
			util.setGestionaTokenClient(gestionaTokenClient);

			// guardamos token
			PrintWriter writer = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.TOKEN_FILE, "UTF-8");
			writer.println(Util.cipher(accessToken));
			writer.close();

			// guardamos url validation state
			PrintWriter writer2 = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.URL_STATUS_FILE, "UTF-8");
			writer2.println(Util.cipher(util.getUrlToValidateStatus()));
			writer2.close();


			// cerramos la ventana del login ya que el usuario ha iniciado sesi?n
			stageLogin.close();

		} else {
			//establecemos invisible/visible algunos elementos
			labelLoginKo.setVisible(true);
			linkLoginGestiona.setVisible(true);

		}
	}
	
	//m?todos getters y setters

	public Stage getStageLogin() {
		return stageLogin;
	}

	public void setStageLogin(Stage stageLogin) {
		this.stageLogin = stageLogin;
	}

}
