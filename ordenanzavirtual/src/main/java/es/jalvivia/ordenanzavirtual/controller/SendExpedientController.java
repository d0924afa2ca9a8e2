package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Circuit;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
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
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.apache.commons.io.FilenameUtils;

/**
 * Clase: SendExpedientController
 * Descripción: Controlador de la pantalla de Enviar a expediente cuando se ha seleccionado
 *              un expediente.
 */
public class SendExpedientController implements Initializable {
	
	@FXML
	AnchorPane anchorPane;
	
	@FXML
	Pane pane;
	
	/**
	 * Propiedad: helpLink
	 * Descripción: Enlace a la pantalla de ayuda
	 */
	@FXML
	Hyperlink helpLink;
	
	/**
	 * Propiedad: buttonLogout
	 * Descripción: Botón para Cerrar la aplicación
	 */
	@FXML
	Hyperlink buttonLogout;

	/**
	 * Propiedad: labelTitle
	 * Descripción: Etiqueta Título
	 */
	@FXML
	Label labelTitle;
	
	/**
	 * Propiedad: labelVersion
	 * Descripción: Etiqueta versión
	 */
	@FXML
	Label labelVersion;
	
	/**
	 * Propiedad: labelAllowSign1, labelAllowSign2
	 * Descripción: Etiquetas para informar cuando está habilitado el botón de verificar y firmar. 
	 * 				Es el texto que contiene.
	 */
	@FXML
	Label labelAllowSign1;
	@FXML
	Label labelAllowSign2;
	
	/**
	 * Propiedad: buttonSend
	 * Descripción: Botón para 'Enviar al expediente'
	 */
	@FXML
	Button buttonSend;
	
	/**
	 * Propiedad: buttonSign
	 * Descripción: Botón para 'Verificar y Enviar al expediente'
	 */
	@FXML
	Button buttonSign;
	
	/**
	 * Propiedad: buttonTransact
	 * Descripción: Botón para 'Enviar al expediente y Transaccionar'
	 */
	@FXML
	Button buttonTransact;

	@FXML
	ImageView imageBar;
	
	/**
	 * Propiedad: areaTitleExp
	 * Descripción: TextArea para mostrar el título del expediente seleccionado
	 */
	@FXML
	TextArea areaTitleExp;
	
	/**
	 * Propiedad: linkReturn
	 * Descripción: Hipervínculo para volver a la página anterior
	 */
	@FXML
	Hyperlink linkReturn;
	
	/**
	 * Propiedad: util
	 * Descripción: Instancia de la clase Util
	 */
	private Util util = Util.getInstance();
	
	/**
	 * Propiedad: gestionaClient
	 * Descripción: Cliente GestionaTokenClient
	 */
	private GestionaTokenClient gestionaClient;
	
	/**
	 * Propiedad: circuitList
	 * Descripción: Lista de Circuitos
	 */
	List<Circuit> circuitList;
	
	/**
	 * Propiedad: contAfterEx
	 * Descripción: 'true' si la siguiente opción no se encuentra bloqueada por excepción
	 * 				'false' si se encuentra bloqueada
	 */
	private boolean contAfterEx = true;	
	
	/**
	 * Propiedad: documentGlobal
	 * Descripción: Documento enviado cuando la lista contiene uno solo
	 */
	private Document documentGlobal;
	
	/**
	 * Propiedad: taskSend
	 * Descripción: Tarea para incorporar los documentos al expediente
	 */
	private Task taskSend;
	
	/**
	 * Propiedad: taskSign
	 * Descripción: Tarea para enviar los documentos a verificar y firmar
	 */
	private Task taskSign;
	
	/**
	 * Propiedad: gesException
	 * Descripción: Excepción
	 */
	private GestionaException gesException;
	
	/**
	 * Propiedad: uri
	 * Descripción: String con la uri del documento
	 */
	private String uri;
	
	private List<String> myRoles;
	
	/**
	 * Descripción: Función con las acciones para la pantalla
	 */
	public void initialize(URL url, ResourceBundle resources) {
		
		// Diagnóstico si se puede verificar y firmar los documentos
		boolean allowSign = true;
		// Signing is allowed only if every selected file has an extension in
		// Constants.ALLOWED_EXTENSION_LIST; with no list or an empty one, allowSign stays true.
		if(util.getDocumentList() != null && util.getDocumentList().size()>0) {
			for (int i = 0; i< util.getDocumentList().size(); i++) {
				String documentPath = util.getDocumentList().get(i);
				File file = new File(documentPath);
				String extension = FilenameUtils.getExtension(file.getAbsolutePath());
				
				// The extension is lowercased first, so "Acta.PDF" is checked as "pdf". Once
				// allowSign is false it stays false for the rest of the loop.
				if(!Constants.ALLOWED_EXTENSION_LIST.contains(extension.toLowerCase()) || !allowSign) 						
					allowSign = false;

			}
		}
		// The result is kept in Util so that goNextScene can restore the same button state after a
		// failed send.
		util.setAllowSign(allowSign);
		
		helpLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            	util.getHostServices().showDocument("mailto:support@helpdesk.example");
            }
        });
		
		imageBar.setVisible(false);
		
		ResourceBundle resourceBundle = ResourceBundle.getBundle("ApplicationResources",util.getLocale());

		
		areaTitleExp.setText(resourceBundle.getString("sendExp.exp") + " " + util.getSelectedContract().getCode());
						
		labelVersion.setText("v"+util.getCurrentVersion());
						
		// A JavaFX Task can run only once, so goNextScene builds a new one whenever a run ends
		// without moving on.
		taskSend = new Task<Void>() {
		    @Override protected Void call() throws Exception { sendExpedient(); return null; }
		};
		
		taskSign = new Task<Void>() {
		    @Override protected Void call() throws Exception { signExpedient(); return null; }
		};	

		buttonSend.setOnMouseEntered(new EventHandler() {
			@Override
			public void handle(Event event) {
				util.getCurrentScene().setCursor(Cursor.HAND);
			}
		});

		buttonSend.setOnMouseExited(new EventHandler() {
			@Override
			public void handle(Event event) {
				util.getCurrentScene().setCursor(Cursor.DEFAULT);
			}
		});

		buttonSign.setOnMouseEntered(new EventHandler() {
			@Override
			public void handle(Event event) {
				util.getCurrentScene().setCursor(Cursor.HAND);
			}
		});

		buttonSign.setOnMouseExited(new EventHandler() {
			@Override
			public void handle(Event event) {
				util.getCurrentScene().setCursor(Cursor.DEFAULT);
			}
		});

		buttonTransact.setOnMouseEntered(new EventHandler() {
			@Override
			public void handle(Event event) {
				util.getCurrentScene().setCursor(Cursor.HAND);
			}
		});

		buttonTransact.setOnMouseExited(new EventHandler() {
			@Override
			public void handle(Event event) {
				util.getCurrentScene().setCursor(Cursor.DEFAULT);
			}
		});
		
		buttonSend.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            	// Each click starts the upload on a new thread so the window keeps responding
            	// while documents are sent.
            	Thread th = new Thread(taskSend);
            	th.start();
            }
        });
		
		buttonSign.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {            	
            	Thread th = new Thread(taskSign);
            	th.start();
            }
        });

		buttonTransact.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            	try {
					goNextScene(Constants.OPTION_SEND_TO_EXP_AND_TRANS);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });
		
		linkReturn.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				try {
					returnPrevScreen();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// The client is fetched before the signer and role checks below, which both call it.
		gestionaClient = util.getGestionaTokenClient();
		//Desabilitamos los botones
		if(!util.isAllowSign()) {
			
			buttonSign.setDisable(true);
			buttonTransact.setDisable(true);		
			labelAllowSign1.setVisible(true);
			labelAllowSign2.setVisible(true);	
			labelAllowSign1.setLayoutX(218);
			labelAllowSign2.setLayoutX(218);
			
		}else {
			//En principio todos los documentos son permitidos
			labelAllowSign1.setVisible(false);
			labelAllowSign2.setVisible(false);

			// A null NIF and an empty NIF get the same treatment: signing is blocked and
			// allowSign3 text is shown.
			if(util.getUserNif() ==null) {
				buttonSign.setDisable(true);
				buttonTransact.setDisable(true);
				
				labelAllowSign1.setVisible(true);
				labelAllowSign2.setVisible(true);	
				labelAllowSign1.setText(resourceBundle.getString("sendExp.menu.allowSign1"));
				labelAllowSign2.setText(resourceBundle.getString("sendExp.menu.allowSign3"));
				labelAllowSign1.setLayoutX(218);
				labelAllowSign2.setLayoutX(218);
				
			}else {
				if(util.getUserNif().equals("")){
										
					buttonSign.setDisable(true);
					buttonTransact.setDisable(true);
					
					labelAllowSign1.setVisible(true);
					labelAllowSign2.setVisible(true);	
					labelAllowSign1.setText(resourceBundle.getString("sendExp.menu.allowSign1"));
					labelAllowSign2.setText(resourceBundle.getString("sendExp.menu.allowSign3"));
					labelAllowSign1.setLayoutX(218);
					labelAllowSign2.setLayoutX(218);
					
				}else {
										
					//Obtenemos la lista de firmantes para determinar si el colaborador tiene firmantes autorizados				
					try {
						// An empty signer list disables only Sign; Transact stays enabled, and the
						// labels move to x 248 for the longer allowSign5/6 text.
						List<?> signerList = gestionaClient.getCircuitService().getAllowedSignersByNif(util.getUserNif());
						
						if (signerList.size() == 0) {
														
							buttonSign.setDisable(true);
							labelAllowSign1.setVisible(true);
							labelAllowSign2.setVisible(true);	
							labelAllowSign1.setText(resourceBundle.getString("sendExp.menu.allowSign5"));
							labelAllowSign2.setText(resourceBundle.getString("sendExp.menu.allowSign6"));
							labelAllowSign1.setLayoutX(248);
							labelAllowSign2.setLayoutX(248);
						}					
					//siempre que no haya firmantes autorizados, no se podrán firmar documentos			 
					}catch(GestionaException e) {			
						
						// Every branch except 404 sets contAfterEx to false, which keeps
						// goNextScene on this screen; it then handles the exception kept here.
						gesException = e;
						switch(e.getErrorCode()) {
							case 401:
								// On 401 the authorization status is queried and its login action
								// stored before the auth error screen opens.
								Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
								Integer loginAction = util.authStatus(response);
								util.setLoginAction(loginAction);
								try {
									util.goErrorAuth();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								contAfterEx = false;
								break;
							// With no break, a 404 continues into the 204 handling, so it also
							// opens the error screen and sets the error flag.
							case 404:
								
								buttonSign.setDisable(true);
								labelAllowSign1.setVisible(true);
								labelAllowSign2.setVisible(true);	
								labelAllowSign1.setText(resourceBundle.getString("sendExp.menu.allowSign5"));
								labelAllowSign2.setText(resourceBundle.getString("sendExp.menu.allowSign6"));
								labelAllowSign1.setLayoutX(248);
								labelAllowSign2.setLayoutX(248);						
								
							case 204:
								
								buttonSign.setDisable(true);
								labelAllowSign1.setVisible(true);
								labelAllowSign2.setVisible(true);	
								labelAllowSign1.setText(resourceBundle.getString("sendExp.menu.allowSign5"));
								labelAllowSign2.setText(resourceBundle.getString("sendExp.menu.allowSign6"));
								labelAllowSign1.setLayoutX(248);
								labelAllowSign2.setLayoutX(248);	
								
								try {
									// The server details are shown when present; otherwise the
									// exception message is shown.
									util.goErrorApp(true, e.getDetails() == null ? e.getMessage() : e.getDetails());
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								util.setErrorApp(true);
								contAfterEx = false;
								break;
							// A 403 opens a modal error window instead of replacing the scene.
							case 403:
								String details = e.getDetails() == null ? e.getMessage() : e.getDetails();
								try {
									util.goErrorAppModal(details);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								util.setErrorApp(true);
								contAfterEx = false;
								break;
							default:
								try {
									details = e.getDetails() == null ? e.getMessage() : e.getDetails();
									util.goErrorApp(true, details);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								util.setErrorApp(true);
								contAfterEx = false;
								break;
						}						
					}
				}		
			}
		}
		// When the user lacks the "manage-signatures" role, Sign and Transact are disabled and
		// allowSign4 text is shown.
		try {
			if (myRoles == null) {
				myRoles = gestionaClient.getMyRoles();
				if (!myRoles.contains(Constants.PROFILE_MANAGE_SIGNATURES)) {
					buttonSign.setDisable(true);
					buttonTransact.setDisable(true);
					
					labelAllowSign1.setVisible(true);
					labelAllowSign2.setVisible(true);	
					labelAllowSign1.setText(resourceBundle.getString("sendExp.menu.allowSign1"));
					labelAllowSign2.setText(resourceBundle.getString("sendExp.menu.allowSign4"));
					labelAllowSign1.setLayoutX(218);
					labelAllowSign2.setLayoutX(218);
				}
		
			}
		}catch(GestionaException e) {
			// Kept for goNextScene, which handles it when contAfterEx is false.
			gesException = e;
			switch(e.getErrorCode()) {
			case 401:
				Response response =  util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer loginAction = util.authStatus(response);
				util.setLoginAction(loginAction);
				try {
					util.goErrorAuth();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				contAfterEx = false;
				break;
			// A 204 here updates the login action without opening any error screen.
			case 204:
				response =  util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
		 		loginAction = util.authStatus(response);
				util.setLoginAction(loginAction);
				contAfterEx = false;
				break;
			case 403:
				String details = e.getDetails() == null ? e.getMessage() : e.getDetails();
				try {
					util.goErrorAppModal(details);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			default:
				try {
					details = e.getDetails() == null ? e.getMessage() : e.getDetails();
					util.goErrorApp(true, details);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}
	}
	
	 /**
     * Descripción: Función para cerrar sesión una vez se haya pulsado el hipervínculo superior 'Cerrar Sesión' 
     */	
	@FXML
 	public void logout(ActionEvent event) {	
		// The stored token is deleted, so the next start asks to sign in again.
		util.deleteTokenFile();
		Platform.exit();
	}
	/**
	 * Hides the buttons and shows the progress image. Sending and signing run on a worker thread,
	 * so the change is handed to the JavaFX application thread.
	 */
	private void showProgress() {
		Platform.runLater(() -> {
			buttonSend.setVisible(false);
			buttonSign.setVisible(false);
			buttonTransact.setVisible(false);
			labelAllowSign1.setVisible(false);
			labelAllowSign2.setVisible(false);
			imageBar.setVisible(true);
		});
	}

	/**
     * Descripción: Función para incorporar los documentos al expediente
     * @throws IOException 
     * 		Excepción posible
     * @throws InterruptedException
     * 		Excepción posible
     */	
	@FXML
	public void sendExpedient() throws IOException, InterruptedException { 
		
		// The buttons are hidden while the upload runs so the same upload cannot be started again.
		showProgress();
				
		gestionaClient = util.getGestionaTokenClient();
		String path;
		
		if(util.getDocumentList() != null && util.getDocumentList().size()>0) {
			contAfterEx = true;
			for (int i = 0; i < util.getDocumentList().size(); i++) {
				path = util.getDocumentList().get(i);
				// The file name is everything after the last separator. For example,
				// "/docs/informe.pdf" gives "informe.pdf".
				String fileName = path.substring(path.lastIndexOf(File.separator) + 1);

				Document document = new Document();
				document.setFileName(fileName);
				
				// The name sent to the server has no extension: "informe.pdf" becomes "informe". As for
				// the printed document below, a name without a dot after its first character is kept.
				if (fileName.lastIndexOf(".") > 0) {
					fileName = fileName.substring(0, fileName.lastIndexOf("."));
				}
				document.setName(fileName);				
				
				try {
					 uri = gestionaClient.getContractFileService().addDocToFile(util.getSelectedContract(),
							path, document.getName());
					// contAfterEx was set before the loop, so a failed earlier document keeps the
					// screen from moving on.
				} catch (GestionaException e) {
					gesException = e;				
					contAfterEx = false;	
					
				} catch (Exception e) {
					// The error screen is opened on the JavaFX thread, and the run ends here.
					util.goErrorAppLater(e.getMessage());
					return;
				}
			}
		
		}
		
		if (util.getOriginaDocument() != null) {
			
			String fileName;
			
			// The backslash must be past index 0 to be cut, so a bare name such as "acta.pdf" is
			// used as it is.
			if(util.getDocumentName().lastIndexOf("\\") >0) {
				fileName = util.getDocumentName().substring(util.getDocumentName().lastIndexOf("\\")+1);
			}else {
				fileName = util.getDocumentName();
			}
					
			Document document = new Document();
			document.setFileName(fileName);
			
			// The extension is cut only when a dot follows at least one character. For example,
			// ".pdf" is kept whole.
			if(fileName.lastIndexOf(".")>0) {
				fileName = fileName.substring(0, fileName.lastIndexOf(".")); 
			}
			
			document.setName(fileName);				
			try {
				gestionaClient.getContractFileService().addDocToFile(util.getSelectedContract(),
						util.getOriginaDocument(), document.getName());
				contAfterEx = true;					
			} catch (GestionaException e) {
				gesException = e;
				contAfterEx = false;	
				
			} catch (Exception e) {
				// The error screen is opened on the JavaFX thread, and the run ends here.
				util.goErrorAppLater(e.getMessage());
				return;
			}
		}		
		
		
		// Scene changes must happen on the JavaFX application thread, so the move is posted with
		// runLater.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					goNextScene(Constants.OPTION_SEND_TO_EXP);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	

	}
	/**
     * Descripción: Función para incorporar los documentos al expediente y proceder a su verificación y firma
     * @throws IOException 
     * 		Excepción posible
     * @throws InterruptedException
     * 		Excepción posible
     */
	@FXML
	public void signExpedient() throws IOException, InterruptedException {
		
		showProgress();
			
		gestionaClient = util.getGestionaTokenClient();
		

		String path;
		
		if(util.getDocumentList() != null && util.getDocumentList().size()>0) {
			contAfterEx = true;
			for (int i = 0; i < util.getDocumentList().size(); i++) {
				path = util.getDocumentList().get(i);
				String fileName = path.substring(path.lastIndexOf(File.separator) + 1);

				Document document = new Document();
				document.setFileName(fileName);
				
				if (fileName.lastIndexOf(".") > 0) {
					fileName = fileName.substring(0, fileName.lastIndexOf("."));
				}
				document.setName(fileName);
				
				// documentGlobal is set only when exactly one document is in the list.
				if (util.getDocumentList().size() == 1) {
					documentGlobal = document;
				}
				
				try {
					uri = gestionaClient.getContractFileService().addDocToFile(util.getSelectedContract(),
							path, document.getName());
					// The circuit is assigned to the document read back from the server at the
					// returned URI, not to the local Document.
					Document documentWithCircuit =  gestionaClient.getContractFileService().getDocumentByUri(uri);
					gestionaClient.getCircuitService().assignFreeSignCircuitToDocumentByNif(util.getUserNif(), documentWithCircuit);
				} catch (GestionaException e) {
					gesException = e;				
					contAfterEx = false;	
				}  catch (Exception e) {
					// The error screen is opened on the JavaFX thread, and the run ends here.
					util.goErrorAppLater(e.getMessage());
					return;
				}
			}
		
		}
		
		if (util.getOriginaDocument() != null) {
			
			String fileName;
			
			if(util.getDocumentName().lastIndexOf("\\") >0) {
				fileName = util.getDocumentName().substring(util.getDocumentName().lastIndexOf("\\")+1);
			}else {
				fileName = util.getDocumentName();
			}
					
			Document document = new Document();
			document.setFileName(fileName);
			
			if(fileName.lastIndexOf(".")>0) {
				fileName = fileName.substring(0, fileName.lastIndexOf(".")); 
			}
			
			document.setName(fileName);				
			
			try {
				uri = gestionaClient.getContractFileService().addDocToFile(util.getSelectedContract(),
						util.getOriginaDocument(), document.getName());
				
				Document documentWithCircuit =  gestionaClient.getContractFileService().getDocumentByUri(uri);
				// The server may return null links; an empty map is set before the document is
				// passed to the circuit service.
				if (documentWithCircuit.getLinks() == null) {
					//Los links pueden venir a null, se crea el mapa vacío
					documentWithCircuit.setLinks(new HashMap<>());
				}		
				gestionaClient.getCircuitService().assignFreeSignCircuitToDocumentByNif(util.getUserNif(), documentWithCircuit);
				contAfterEx = true;				
			} catch (GestionaException e){
				gesException = e;
				contAfterEx = false;
			} catch (Exception e1) {
				try {
					util.goErrorApp(true, e1.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					goNextScene(Constants.OPTION_SEND_TO_EXP_AND_SIGN);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
     * Descripción: Función para ir a la siguiente escena una vez se haya seleccionado documentación y utilice alguna de las opciones
     *              de Enviar al expediente, Verificar y Enviar al expediente o Enviar al expediente y transaccionar
     * @param option
     * 		Selector de la opción de enviar al expediente
     * @throws IOException 
     * 		Excepción posible
     */
	public void goNextScene(Integer option) throws IOException {
		
	    FXMLLoader rootLoader = new FXMLLoader();
	    ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
	    
		// contAfterEx is false if an upload of this run failed or, for Transact, which uploads nothing
		// here, if initialize already failed.
		if(contAfterEx) {
	
			if(option.equals(Constants.OPTION_SEND_TO_EXP)) {
			    rootLoader.setLocation(this.getClass()
						.getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
			    BorderPane rootLayout = (BorderPane) rootLoader.load();

			    RootLayoutController rootLayoutController = rootLoader.getController();

			    FXMLLoader contentLoader = new FXMLLoader();
			    contentLoader.setResources(bundle);
			    contentLoader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SignedPrint.fxml"));
			    AnchorPane anchorPane = (AnchorPane) contentLoader.load();
			    
			    SignedPrintController printController = contentLoader.getController();
				    
				rootLayoutController.setContent(anchorPane);
				printController.setOption(Constants.OPTION_SEND_TO_EXP);
			    			    
			    Scene scene = new Scene(rootLayout);	
			    util.getCurrentStage().setScene(scene);
			    // onInit is called after the scene is set on the stage, and the same order is used
			    // for the sign option.
			    printController.onInit();
			    
			    util.setCurrentScene(scene);
			}
			
			if(option.equals(Constants.OPTION_SEND_TO_EXP_AND_SIGN)) {
			    rootLoader.setLocation(this.getClass()
						.getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
			    BorderPane rootLayout = (BorderPane) rootLoader.load();

			    RootLayoutController rootLayoutController = rootLoader.getController();

			    FXMLLoader contentLoader = new FXMLLoader();
			    contentLoader.setResources(bundle);
			    contentLoader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SignedPrint.fxml"));
			    AnchorPane anchorPane = (AnchorPane) contentLoader.load();
			    
			    SignedPrintController printController = contentLoader.getController();
				    
				rootLayoutController.setContent(anchorPane);
				printController.setOption(Constants.OPTION_SEND_TO_EXP_AND_SIGN);
			    			    
			    Scene scene = new Scene(rootLayout);	
			    util.getCurrentStage().setScene(scene);
			    printController.onInit();
			    
			    util.setCurrentScene(scene);
			}
			
			if(option.equals(Constants.OPTION_SEND_TO_EXP_AND_TRANS)) {
			    rootLoader.setLocation(this.getClass()
						.getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
			    BorderPane rootLayout = (BorderPane) rootLoader.load();

			    RootLayoutController rootLayoutController = rootLoader.getController();

			    FXMLLoader contentLoader = new FXMLLoader();
			    contentLoader.setResources(bundle);
			    contentLoader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/FillTemplate.fxml"));
			    AnchorPane anchorPane = (AnchorPane) contentLoader.load();
			    
			    FillTemplateController fillTemplateController = contentLoader.getController();
				    
				rootLayoutController.setContent(anchorPane);
			    			    
			    Scene scene = new Scene(rootLayout);	
			    util.getCurrentStage().setScene(scene);
			    
			    util.setCurrentScene(scene);
			}
		}
		else {
			if(option.equals(Constants.OPTION_SEND_TO_EXP)) {
				// The spent task is replaced so the same button can start a new run.
				taskSend.cancel();
				taskSend = new Task<Void>() {
				    @Override protected Void call() throws Exception { sendExpedient(); return null; }
				};
			}
			
			if(option.equals(Constants.OPTION_SEND_TO_EXP_AND_SIGN)) {
				taskSign.cancel(); 
				taskSign = new Task<Void>() {
				    @Override protected Void call() throws Exception { signExpedient(); return null; }
				};
			}
			
			imageBar.setVisible(false);
			buttonSend.setVisible(true);
			buttonSign.setVisible(true);
			buttonTransact.setVisible(true);	
				
			// The sign buttons are restored from the allowSign value saved in initialize.
			if(!util.isAllowSign()) {
				
				buttonSign.setDisable(true);
				buttonTransact.setDisable(true);		
				labelAllowSign1.setVisible(true);
				labelAllowSign2.setVisible(true);	

			}else {
				//En principio todos los documentos son permitidos
				labelAllowSign1.setVisible(false);
				labelAllowSign2.setVisible(false);
			}
			switch (gesException.getErrorCode()) {
			case 401:
				Response response =  util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer loginAction = util.authStatus(response);
				util.setLoginAction(loginAction);
				util.goErrorAuth();
				contAfterEx = false;
				break;
			case 403:
				String details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				// A 403 whose details contain the localized message.error.auth text is handled as
				// a login problem, not as an ordinary modal error.
				if(details.contains(bundle.getString("message.error.auth"))) {
					response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					loginAction = util.authStatus(response);
					util.setLoginAction(loginAction);
					util.goErrorAuth();
					contAfterEx = false;
					break;
				} 
				
				
				util.goErrorAppModal(details);
				util.setErrorApp(true);
				contAfterEx = false;
				break;			
			case 404:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				contAfterEx = false;
				// On 404 or 412 the document at the last stored URI is deleted before the modal
				// opens. Without a URI, only contAfterEx changes.
				if (uri != null) {
					try {
						gestionaClient.getContractFileService().deleteDocumentByUri(uri);
						util.goErrorAppModal(details);
					} catch(GestionaException e) {
						// If the delete itself fails, 401 leads to the auth screen and any other
						// code to the general error screen.
						switch (e.getErrorCode()) {
						case 401:
							response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
							loginAction = util.authStatus(response);
							util.setLoginAction(loginAction);
							
							util.goErrorAuth();
							contAfterEx = false;
							break;
						default:
							String deleteDetails = e.getDetails() == null ? e.getMessage() : e.getDetails();
							util.goErrorApp(true, deleteDetails);
							util.setErrorApp(true);
							contAfterEx = false;
							break;
						}
					}
				}

				break;
			case 412:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				contAfterEx = false;
				if (uri != null) {
					try {
						gestionaClient.getContractFileService().deleteDocumentByUri(uri);
						util.goErrorAppModal(details);
						util.setErrorApp(true);
					} catch (GestionaException e) {
						switch (e.getErrorCode()) {
						case 401:
							response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
							loginAction = util.authStatus(response);
							util.setLoginAction(loginAction);
							
							util.goErrorAuth();
							contAfterEx = false;
							break;
						default:
							String deleteDetails = e.getDetails() == null ? e.getMessage() : e.getDetails();
							util.goErrorApp(true, deleteDetails);
							util.setErrorApp(true);
							contAfterEx = false;
							break;
						}
					}
				}
				break;
			default:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				util.goErrorApp(true,details);	
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}
						
	}
	
	/**
     * Descripción: Función para salir de la aplicación
     * @param event
     */
	@FXML 
	public void closeApp(ActionEvent event) {
		Platform.exit();
	}
	
	/**
     * Descripción: Función para volver a la escena anterior
     * @throws IOException 
     * 		Excepción posible
     */
	private void returnPrevScreen() throws IOException {
		
		FXMLLoader loader = new FXMLLoader();
		AnchorPane anchorPane = new AnchorPane();
		
		// A non-empty document list returns to SelectExpedientMenuCont; otherwise the screen
		// returns to SelectExpedientPrint.
		if(util.getDocumentList() != null && util.getDocumentList().size()>0) {
			
			loader.setLocation(this.getClass()
					.getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
			BorderPane rootLayout = (BorderPane) loader.load();

			RootLayoutController rootLayoutController = loader.getController();

			FXMLLoader loaderPreviousScreen = new FXMLLoader();
			ResourceBundle resourceBundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
					
	        loaderPreviousScreen.setResources(resourceBundle);
	        loaderPreviousScreen.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SelectExpedientMenuCont.fxml"));
	       
	        anchorPane = (AnchorPane) loaderPreviousScreen.load();
			SelectExpedientMenuContController selectExpMenuContController = loaderPreviousScreen.getController();
			
			rootLayoutController.setContent(anchorPane);
			
			Scene scene = new Scene(rootLayout);
			
			// Here onInit runs before the scene is placed on the stage, the reverse of
			// goNextScene.
			selectExpMenuContController.onInit();
			util.getCurrentStage().setScene(scene);
			
	        util.setCurrentScene(scene);
			
		}else {
		
			loader.setLocation(this.getClass()
					.getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
			BorderPane rootLayout = (BorderPane) loader.load();
	
			RootLayoutController rootLayoutController = loader.getController();
	
			FXMLLoader loaderPreviousScreen = new FXMLLoader();
			ResourceBundle resourceBundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
					
	        loaderPreviousScreen.setResources(resourceBundle);
	        loaderPreviousScreen.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SelectExpedientPrint.fxml"));
	        
	        anchorPane = (AnchorPane) loaderPreviousScreen.load();
	        SelectExpedientPrintController selectExpPrintController = loaderPreviousScreen.getController();
	        
			rootLayoutController.setContent(anchorPane);
			
			Scene scene = new Scene(rootLayout);
			
			selectExpPrintController.onInit();
			util.getCurrentStage().setScene(scene);
			
	        util.setCurrentScene(scene);
		}

	}

}
