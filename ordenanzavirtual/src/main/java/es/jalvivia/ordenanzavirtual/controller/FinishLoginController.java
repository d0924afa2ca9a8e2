package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Controller for the final login screen: checks the authorization status, stores the token, builds
 * the token client and loads the view chosen by the application option.
 */
public class FinishLoginController implements Initializable {

	@FXML
	Label labelEnter;

	@FXML
	Label labelLoginKo;
	
	@FXML
	Button buttonEnter;

	@FXML
	Hyperlink linkLoginGestiona;

	@FXML
	Label labelWelcome;

	@FXML
	Button buttonClose;

	@FXML
	Hyperlink linkLogout;

	@FXML
	Label labelDescon;

	private String urlLogin;

	private Util util = Util.getInstance();

	private boolean errorAuth;
	private Stage stageErrorAuth;
	
	private GestionaTokenClient gestionaTokenClient;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// establecemos invisible/visible algunos elementos
		labelLoginKo.setVisible(false);
		linkLoginGestiona.setVisible(false);
		labelWelcome.setVisible(false);
		buttonClose.setVisible(false);
		linkLogout.setVisible(false);
		labelDescon.setVisible(false);

		// acci?n a realizar cuando pincha sobre en enlace que muestra donde acintarse
		// en gestiona
		linkLoginGestiona.setOnAction(new EventHandler<ActionEvent>() {

			public void handle(ActionEvent event) {
				// urlLogin is the full login URL, while the link text may be cut to 45 characters
				// plus "...".
				util.getHostServices().showDocument(urlLogin);
			}
		});
		
		// cuando el raton pasa por el boton INICIAR SESION, el cursor del raton cambia
		// a forma de mano
		buttonEnter.setOnMouseEntered(new EventHandler<Event>() {
			@Override
			public void handle(Event mouseEvent) {
				// Requires util to already hold the current scene; otherwise this throws on a null
				// scene.
				Scene currentScene = util.getCurrentScene();
				currentScene.setCursor(Cursor.HAND);
			}
		});

		// cuando el raton sale del boton INICIAR SESION, el cursor del raton cambia a
		// forma puntero default
		buttonEnter.setOnMouseExited(new EventHandler<Event>() {
			@Override
			public void handle(Event mouseEvent) {
				Scene currentScene = util.getCurrentScene();
				currentScene.setCursor(Cursor.DEFAULT);
			}
		});

		// cuando el raton pasa por el boton Cerrar, el cursor del raton cambia a
		// forma mano
		buttonClose.setOnMouseEntered(new EventHandler<Event>() {
			@Override
			public void handle(Event mouseEvent) {
				Scene currentScene = util.getCurrentScene();
				currentScene.setCursor(Cursor.HAND);
			}
		});

		// cuando el raton sale del boton Cerrar, el cursor del raton cambia a forma
		// puntero default
		buttonClose.setOnMouseExited(new EventHandler<Event>() {
			@Override
			public void handle(Event mouseEvent) {
				Scene currentScene = util.getCurrentScene();
				currentScene.setCursor(Cursor.DEFAULT);
			}
		});
	}

	// INICIAR SESION EN GESTIONA (login ok?)
	@FXML
	public void doLoginGes() throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, ParseException, IOException {

		List<String> lines = new ArrayList<String>();
		boolean ok;
		File proxyFile = new File(Constants.APP_DIRECTORY_DATA+Constants.PROXY_FILE);
		String accessToken="";
		
		//establecemos el enlace de acint?rase para la gestionaduria usuaria a crear
		linkLoginGestiona.setText(urlLogin);		

		//obtenemos el estado de la gestionaduria
		Response statusResponse = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
		
		//si el login ha sido correcto
		if (statusResponse.getStatus() == 200) {

			ok = true;
			
			//obtenemos el token de acceso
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
		}

		//si el login ha sido correcto
		if (ok) {

			// guardamos token
			PrintWriter writer = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.TOKEN_FILE, "UTF-8");
			writer.println(Util.cipher(accessToken));
			writer.close();

			// guardamos url validation state
			PrintWriter writer2 = new PrintWriter(Constants.APP_DIRECTORY_DATA + Constants.URL_STATUS_FILE, "UTF-8");
			writer2.println(Util.cipher(util.getUrlToValidateStatus()));
			writer2.close();

			//establecemos invisible/visible algunos elementos
			labelWelcome.setVisible(true);
			buttonClose.setVisible(true);
			linkLogout.setVisible(true);
			labelDescon.setVisible(true);
			labelEnter.setVisible(false);
			buttonEnter.setVisible(false);
			labelLoginKo.setVisible(false);
			linkLoginGestiona.setVisible(false);
			
			
			try {
				
				//creamos el cliente de gestiona (si existe el proxy.dat usamos sus datos, sino host null y puerto 0)
				
				String host = null;
				int port = 0;

				//obtenemos el host y el puerto si se configur? proxy
				if (proxyFile.exists()) {
					// Proxy settings are optional: line 1 is the encrypted host and line 2 the
					// encrypted port.
					lines = Files.readAllLines(FileSystems.getDefault().getPath(Constants.APP_DIRECTORY_DATA,Constants.PROXY_FILE),StandardCharsets.UTF_8);
				}
				
				// With fewer than two lines no proxy is used, and the client receives host null
				// and port 0.
				if (proxyFile.exists() && lines !=null && lines.size()>1){		
					host=Util.decipher(lines.get(0));
					// A decrypted port that is not a number throws NumberFormatException, which is
					// not caught here.
					port=Integer.valueOf(Util.decipher(lines.get(1)));				
				}
				
				//creamos el cliente con el token de usuario
				gestionaTokenClient = new GestionaTokenClient(util.getUrlGestiona(), accessToken, host, port);
				
			    //global el cliente en la aplicacion
				util.setGestionaTokenClient(gestionaTokenClient);
				
				//seg?n la opci?n de la aplicaci?n, cargamos la vista correspondiente
				if(util.getOptionApp() !=null){
					
					//opci?n men?
					if(util.getOptionApp().equals(Constants.OPTION_APP_MENU)){
						
						 //cargamos un nuevo loader con resource y nuevos formularios
						FXMLLoader rootLoader = new FXMLLoader();
						rootLoader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
						BorderPane root = rootLoader.load();
						RootLayoutController rootLayoutController = rootLoader.getController();
									
						FXMLLoader loaderSelector = new FXMLLoader();
						loaderSelector.setResources(ResourceBundle.getBundle("ApplicationResources",util.getLocale()));
						loaderSelector.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SelectExpedientMenuCont.fxml"));
				        AnchorPane selectExpedientMenuCont = (AnchorPane) loaderSelector.load();
				        SelectExpedientMenuContController selectExpedientMenuContController = loaderSelector.getController(); 
			            
			            // The selector view is placed inside the root layout before its onInit
			            // runs.
			            rootLayoutController.setContent(selectExpedientMenuCont);
			            selectExpedientMenuContController.onInit();
			            
			            // Establecemos la scena con el layout
			            Scene scene = new Scene(root);
			            util.getCurrentStage().setScene(scene);
			            util.getCurrentStage().centerOnScreen();
					}
					
					//opci?n imprimir
					if(util.getOptionApp().equals(Constants.OPTION_APP_PRINT)){	
												
						 //cargamos un nuevo loader con resource y nuevos formularios
						FXMLLoader rootLoader = new FXMLLoader();
						rootLoader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
						BorderPane root = rootLoader.load();
						RootLayoutController rootLayoutController = rootLoader.getController();
						
						FXMLLoader loaderSelector = new FXMLLoader();
						loaderSelector.setResources(ResourceBundle.getBundle("ApplicationResources",util.getLocale()));
						loaderSelector.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SelectExpedientPrint.fxml"));
				        AnchorPane selectExpedient = (AnchorPane) loaderSelector.load();
			            SelectExpedientPrintController selectExpedientPrintController = loaderSelector.getController(); 
			            
			            rootLayoutController.setContent(selectExpedient);
			            selectExpedientPrintController.onInit();
	
			            // Establecemos la scena con el layout
			            Scene scene = new Scene(root);
			            util.getCurrentStage().setScene(scene);
			            util.getCurrentStage().centerOnScreen();
	
					}
				}

			} catch (GestionaException ex) {
				switch (ex.getErrorCode()) {
				case 401:
					// On 401 the authorization status is checked again to decide the next login
					// action before the auth-error window opens.
					Response authStatusResponse = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					Integer action = util.authStatus(authStatusResponse);
					util.setLoginAction(action);
					//lanzamos el modal de error
					util.goErrorAuth();
					break;

				case 403:
					// The error detail is shown when present, otherwise the exception message.
					String message = ex.getDetails()==null?ex.getMessage():ex.getDetails();
					try {
						util.goErrorAppModal(message);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
					
				default:
					String errorMessage = ex.getDetails()==null?ex.getMessage():ex.getDetails();
					// Any other error code goes to the application error screen and sets the error
					// flag.
					util.goErrorApp(true, errorMessage);
					util.setErrorApp(true);
					break;
				}

			}

		} else {
			//la autorizaci?n ha fallado, nos vamos al login
			
			//quitamos la etiqueta para entrar/seguir usando el addon
			labelEnter.setVisible(false);
			//la etiqueta que dice que el login ha fallado la mostramos
			labelLoginKo.setVisible(true);
			//mostramos el link, que cuando pinche en ?l, se abra la web para logarse en gestiona la gesti?nadurua en cuesti?n
			linkLoginGestiona.setVisible(true);
		}
		
	}

	// CERRAR SESION EN LA APLICACION
	@FXML
	public void logout(ActionEvent ev) {
		//borramos el fichero del token
		util.deleteTokenFile();
		
		//cerramos el programa
		Platform.exit();
	}

	// CERRAR APP
	@FXML
	public void closeApp(ActionEvent ev) throws IOException {

		// Closes without deleting the data folder, unlike logout.
		Platform.exit();
	}

	/***
	 * SETTERS Y GETTERS***
	 */
	public String getUrlLogin() {
		return urlLogin;
	}

	public void setUrlLogin(String urlLogin) {
		this.urlLogin = urlLogin;
	}

	public boolean isErrorAuth() {
		return errorAuth;
	}

	public void setErrorAuth(boolean errorAuth) {
		this.errorAuth = errorAuth;
	}

	public Stage getStageErrorAuth() {
		return stageErrorAuth;
	}

	public void setStageErrorAuth(Stage stageErrorAuth) {
		this.stageErrorAuth = stageErrorAuth;
	}

}
