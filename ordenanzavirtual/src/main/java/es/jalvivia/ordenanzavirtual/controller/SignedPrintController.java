/*
 * Controls the screen shown after a document is sent to the expedient: it shows the expedient code
 * and the version, and offers links that open the expedient or the signing page through
 * HostServices, plus help, logout and close. initialize wires the handlers and reads the selected
 * contract from the shared Util instance. The caller must then set the option and call onInit.
 * onInit deletes the local copy of the original document and decides from the option, and from a
 * query of the allowed signers for the user's NIF, whether the sign link is shown.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

/**
 * Clase que controla la ventana mostrada tras enviar el documento al expediente.
 * 
 * 
 */
public class SignedPrintController implements Initializable {

	// Ventana

	@FXML
	Hyperlink buttonClose;

	@FXML
	Hyperlink buttonSign;

	@FXML
	Hyperlink helpLink;

	@FXML
	Hyperlink buttonLogout;

	@FXML
	Hyperlink goExpedientLink;

	@FXML
	Label labelVersion;

	@FXML
	TextArea areaTitleExp;

	// Opcion seleccionada

	private Integer option;

	private Integer subOption;

	private Util util = Util.getInstance();

	private Document document;

	// Cliente de gestiona
	private GestionaTokenClient gestionaClient;

	private ResourceBundle bundle;

	// Lista de firmantes en el circuito de firma
	private List<User> allSignersList;

	/**
	 * Cleared by any error from the signer query, which keeps the sign link hidden.
	 */
	private boolean contAfterEx = true;

	/**
	 * Main constructor
	 */
	public SignedPrintController() {
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// The bundle is kept for the 403 authorization-message check in onInit.
		bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());

		helpLink.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				util.getHostServices().showDocument("mailto:support@helpdesk.example");
			}
		});

		labelVersion.setText("v" + util.getCurrentVersion());

		// A contract must already be selected in Util, since its code is read here.
		areaTitleExp.setText(bundle.getString("sendExp.exp") + " " + util.getSelectedContract().getCode());

		buttonSign.setFocusTraversable(false);

		buttonSign.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				String urlToSign = "";

				if (util.getDocumentList() != null && util.getDocumentList().size() > 1) {
					// The address is the configured URL cut at the last occurrence of
					// PATH_REST_API, with PATH_SIGN_DOCUMENT appended; if the marker is absent
					// (index -1) or at position 0, the URL is used unchanged. E.g. a base B
					// followed by PATH_REST_API and a suffix gives B plus PATH_SIGN_DOCUMENT.
					if (util.getUrlGestiona().lastIndexOf(Constants.PATH_REST_API) > 0) {
						urlToSign = util.getUrlGestiona().substring(0, util.getUrlGestiona().lastIndexOf(Constants.PATH_REST_API))
								+ Constants.PATH_SIGN_DOCUMENT;
					} else {
						urlToSign = util.getUrlGestiona();
					}
				} else {
					if (util.getUrlGestiona().lastIndexOf(Constants.PATH_REST_API) > 0) {
						urlToSign = util.getUrlGestiona().substring(0, util.getUrlGestiona().lastIndexOf(Constants.PATH_REST_API))
								+ Constants.PATH_SIGN_DOCUMENT;
					} else {
						urlToSign = util.getUrlGestiona();
					}
				}

				util.getHostServices().showDocument(urlToSign);
			}

		});

		goExpedientLink.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				String urlToGoExp = "";

				if (util.getUrlGestiona().lastIndexOf(Constants.PATH_REST_API) > 0) {
					try {
						// This uses the same cut as signing, then adds PATH_EXPEDIENT and the
						// contract code; URLEncoder turns spaces into +, which is replaced by %20
						// for a path, so code "A 1" becomes "A%201".
						urlToGoExp = util.getUrlGestiona().substring(0, util.getUrlGestiona().lastIndexOf(Constants.PATH_REST_API))
								+ Constants.PATH_EXPEDIENT
								+ URLEncoder.encode(util.getSelectedContract().getCode(), "UTF-8").replace("+", "%20");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					urlToGoExp = util.getUrlGestiona();
				}

				util.getHostServices().showDocument(urlToGoExp);
			}
		});

		goExpedientLink.setText(bundle.getString("signedPrint.goExp") + util.getSelectedContract().getCode());

		// On hover the cursor of the whole current scene becomes a hand, and it is reset when the
		// mouse leaves.
		buttonLogout.setOnMouseEntered(new EventHandler() {
			public void handle(Event e) {
				util.getCurrentScene().setCursor(Cursor.HAND);
			}
		});

		buttonLogout.setOnMouseExited(new EventHandler() {
			public void handle(Event e) {
				util.getCurrentScene().setCursor(Cursor.DEFAULT);
			}
		});

	}

	public void onInit() {

		// Set only when the signer query returns at least one user.
		boolean isSigner = false;

		gestionaClient = util.getGestionaTokenClient();

		// The local file of the original document is deleted once this screen starts.
		if (util.getOriginaDocument() != null) {
			File fileDoc = new File(util.getOriginaDocument());

			if (fileDoc != null) {
				fileDoc.delete();
			}
		}

		// The sign link starts hidden and is shown only at the end, when every condition holds.
		buttonSign.setVisible(false);

		// option must be set before onInit, since equals is called on it.
		if (option.equals(Constants.OPTION_SEND_TO_EXP)) {

			goExpedientLink.setVisible(true);

			buttonSign.setVisible(false);

		}
		if (option.equals(Constants.OPTION_SEND_TO_EXP_AND_SIGN)
				|| option.equals(Constants.OPTION_SEND_TO_EXP_AND_TRANS)) {

			goExpedientLink.setVisible(true);

			// Without a NIF the signer list cannot be fetched, so the sign link stays hidden.
			if (util.getUserNif() == null) {
				// no se mostrara el boton de firmar ya que no tenemos nif
				// para cargar la lista de firmantes
			} else {

				try {
					allSignersList = gestionaClient.getCircuitService().getAllowedSignersByNif(util.getUserNif());

					if (allSignersList != null && allSignersList.size() > 0) {
						isSigner = true;
					}

				} catch (GestionaException ex) {
					// Posibles respuestas que hay que tratar:

					switch (ex.getErrorCode()) {
					// On a 401 the authorization status is queried and stored as a login action
					// before the auth error screen opens.
					case 401:
						// Tenemos que desconcetarnos

						Response response = util.getGestionaAddonClient()
								.getAuthorizationStatus(util.getUrlToValidateStatus());
						Integer loginAction = util.authStatus(response);
						util.setLoginAction(loginAction);
						try {
							util.goErrorAuth();
						} catch (IOException e) {
							e.printStackTrace();
						}
						contAfterEx = false;
						break;

					case 403:
						String details = ex.getDetails() == null ? ex.getMessage() : ex.getDetails();

						// A 403 carrying the localized authorization message is treated as a 401;
						// the break inside the if skips the modal error.
						if (details.contains(bundle.getString("message.error.auth"))) {
							// Tenemos que desconcetarnos

							Response responseAuth = util.getGestionaAddonClient()
									.getAuthorizationStatus(util.getUrlToValidateStatus());
							Integer loginActionAuth = util.authStatus(responseAuth);
							util.setLoginAction(loginActionAuth);
							try {
								util.goErrorAuth();
							} catch (IOException e) {
								e.printStackTrace();
							}
							contAfterEx = false;
							break;
						}

						try {
							util.goErrorAppModal(details);
						} catch (IOException e) {
							e.printStackTrace();
						}
						util.setErrorApp(true);
						contAfterEx = false;

						break;
					// With no signers no error screen is shown, and the sign link simply stays
					// hidden.
					case 204:
						// no hay firmantes para este nif
						contAfterEx = false;

						break;
					default:
						// Añadir al directorio de la aplicacion un html
						// donde se muestra el error, saliremos de la
						// aplicacion y abriremos ese html

						try {
							String detailsError = ex.getDetails() == null ? ex.getMessage() : ex.getDetails();

							util.goErrorApp(true, detailsError);

						} catch (IOException io) {
							io.printStackTrace();
						}

						util.setErrorApp(true);

						contAfterEx = false;
					}
				}
			}

			// The expedient link is repositioned only when the sign link becomes visible.
			if (contAfterEx == true && isSigner != false) {

				goExpedientLink.setLayoutY(360);

				buttonSign.setVisible(true);

			}
		}
	}

	/**
	 * Metodo para cerrar la aplicacion.
	 * 
	 * @param event
	 *            this event.
	 */
	@FXML
	public void closeApp(ActionEvent event) {

		// Ends the JavaFX application without deleting the token file, unlike logout.
		Platform.exit();
	}

	/**
	 * Metodo para deslogarse de la aplicacion.
	 * 
	 * @param event
	 *            this event.
	 */
	@FXML
	public void logout(ActionEvent event) {

		// borra el fichero de ordenanza virtual del directorio de la
		// aplicacion
		util.deleteTokenFile();

		// The token file is removed before the JavaFX runtime exits.
		Platform.exit();
	}

	public Integer getOption() {
		return option;
	}

	public void setOption(Integer option) {
		this.option = option;
	}

	public Integer getSubOption() {
		return subOption;
	}

	public void setSubOption(Integer subOption) {
		this.subOption = subOption;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

}
