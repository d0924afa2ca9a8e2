/*
 * Runs a JavaFX dialog for browsing folders through the token client's contract-file service and
 * picking one. The initial load, a row selection and the back link each start a one-shot Task on a
 * new thread. The task runs reloadFolderList, which queries by an empty code for the root or by
 * the current folder's "self" or "parent-folder" code, then posts showTableFolder to the FX
 * thread. showTableFolder restores the table, updates the breadcrumb label or handles the error by
 * code, and then rebuilds the three tasks. The worker and FX threads share currentFolder,
 * contAfterEx, data, files and gesException.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class SelectFolderController implements Initializable {

	@FXML
	TableView<HashMap<String,String>> tableFolder;

	@FXML
	TableColumn<HashMap<String,String>, Boolean> colGraph;

	@FXML
	TableColumn<HashMap<String,String>, String> colName;

	@FXML
	Label labelStructure;
	
	@FXML
	ImageView imageBar;

	@FXML
	Hyperlink linkReturn;

	@FXML
	Hyperlink buttonAssign;

	@FXML
	Hyperlink linkBack;

	/**
	 * Last result of getFilesByCode, written on the worker thread by each successful reload.
	 */
	private List<ContractFile> files; 

	/**
	 * Cleared by reloadFolderList and copied into a new observable list that replaces data.
	 */
	List<HashMap<String, String>> listFolders = new ArrayList<HashMap<String, String>>();
	private GestionaTokenClient gestionaClient;
	private BorderPane rootLayout;
	private Util util = Util.getInstance();
	/**
	 * Reset to true at the start of each reload and set false when the query throws;
	 * showTableFolder reads it to choose between showing data and handling gesException.
	 */
	private boolean contAfterEx = true;
	/**
	 * Replaced on each successful reload on the worker thread and handed to the table only later,
	 * on the FX thread.
	 */
	private ObservableList<HashMap<String, String>> data = FXCollections.observableArrayList();
	/**
	 * A Task can run only once, so showTableFolder replaces all three with new instances after
	 * each load.
	 */
	private Task taskSearchRaiz;
	private Task taskSearchFor;
	private Task taskSearchBack;
	private Stage stageSelectFolder;
	/**
	 * Exception from the last failed reload, read by showTableFolder only when contAfterEx is
	 * false.
	 */
	private GestionaException gesException;
	ResourceBundle bundle;
	/**
	 * Navigation modes passed from the tasks through reloadFolderList to showTableFolder and
	 * compared with equals.
	 */
	private final String navRaiz = "raiz";
	private final String navFor = "forward";
	private final String navBack = "back";

	/**
	 * Row last selected, or null at the root; its "self", "parent-folder" and "name" keys drive
	 * the queries and the breadcrumb, and assign stores it.
	 */
	HashMap<String, String> currentFolder;


	/**
	 * Runs during FXML loading, before the stage is set, so it only hides the spinner and builds
	 * the first task instances.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		gestionaClient = util.getGestionaTokenClient();
		imageBar.setVisible(false);
		taskSearchRaiz = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				reloadFolderList(navRaiz);
				return null;
			}
		};
		taskSearchFor = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				reloadFolderList(navFor);
				return null;
			}
		};
		taskSearchBack = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				reloadFolderList(navBack);
				return null;
			}
		};
	}

	/**
	 * Call this after setStageSelectFolder, because it adds icons to that stage. It starts the
	 * root load once the handlers and cell factories are set.
	 */
	public void onInit() throws IOException{

		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		gestionaClient = util.getGestionaTokenClient();

		Image logoVentana1 = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image logoVentana2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image logoEsquina = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));
		stageSelectFolder.getIcons().add(logoVentana1);
		stageSelectFolder.getIcons().add(logoVentana2);
		stageSelectFolder.getIcons().add(logoEsquina);

		labelStructure.setText(bundle.getString("selectFolder.trans"));
		// Starting with no folder makes the first load and the back link begin at the root.
		currentFolder = null;
		
		tableFolder.setPlaceholder(new Label(bundle.getString("selectExp.noData")));
		
		//
		// Button - Assign the selected folder
		//
		buttonAssign.setOnAction(new EventHandler<ActionEvent>(){
			public void handle(ActionEvent event) {
				try {
					assign();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		//
		// Hyperlink - cancel - Close the window
		//
		linkReturn.setOnAction(new EventHandler<ActionEvent>(){
			public void handle(ActionEvent event) {
				cancel();
			}
		});

		//
		// hyperLink - back to parent folder, or to root folder if there is none
		//
		linkBack.setOnAction(new EventHandler<ActionEvent>(){
			public void handle(ActionEvent event) {
				// A folder with a parent reloads that parent; a folder without one resets the
				// breadcrumb and reloads the root; with no folder the root is reloaded.
				if(currentFolder!=null){
					if(currentFolder.containsKey("parent-folder")){
						new Thread(taskSearchBack).start();
					}else{
						currentFolder = null;
						labelStructure.setText(bundle.getString("selectFolder.trans"));
						new Thread(taskSearchRaiz).start();
					}
				}else{
					new Thread(taskSearchRaiz).start();
				}
			}
		});

		// No load has run yet, so contAfterEx is still true and the column setup always runs here.
		if(contAfterEx){
			//
			// 1. Set value for the column name
			//
			colName.setCellValueFactory(
					new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
						@Override
						public ObservableValue<String> call(TableColumn.CellDataFeatures<HashMap<String, String>, String> param) {
							return new SimpleStringProperty(param.getValue().get("nameFolder"));
						}
					});
			//
			// 2. Set the icons in the graph column
			//
			colGraph.setCellValueFactory(
					new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, Boolean>, ObservableValue<Boolean>>() {
						@Override
						public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<HashMap<String, String>, Boolean> param) {
							// The Boolean only marks a non-null row; the cell factory below draws
							// from the empty flag alone.
							return new SimpleBooleanProperty(param.getValue() != null);
						}
					});
			colGraph.setCellFactory((TableColumn<HashMap<String, String>, Boolean> column) -> {    
				// Each cell owns one ImageView, set once as its graphic; updateItem only swaps the
				// image inside it.
				final ImageView imageview = new ImageView();
				TableCell<HashMap<String, String>, Boolean> cell = new TableCell<HashMap<String, String>, Boolean>() {
					@Override
					public void updateItem(Boolean item, boolean empty) {
						super.updateItem(item, empty);
						if (!empty) {
							Image folderImage = new Image(getClass().getResourceAsStream("/img/carpeta_select.png"));
							imageview.setImage(folderImage);
						}
					}
				};
				cell.setGraphic(imageview);
				return cell;
			});
		}

		//
		// -- Update file list (change event)
		//
		tableFolder.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue){
				// The listener is raw, so the new value is cast back to the row map type.
				currentFolder = (HashMap<String, String>) newValue;
				// A second selection change arrives before showTableFolder has rebuilt the task,
				// so it reuses the task that was already started, which then does nothing. A
				// selection cleared when the table gets new items opens no folder.
				if (currentFolder != null) {
					new Thread(taskSearchFor).start();
				}
			}
		});

		// The root load starts only after the handlers and columns are in place.
		new Thread(taskSearchRaiz).start();
	}
	
	/**
	 * 
	 * Closes the application
	 * 
	 * @param event
	 */
	@FXML
	public void closeApp(ActionEvent event) {
		Platform.exit();
	}
	
	/**
	 * 
	 * Method for handling the logout
	 * 
	 * @param event
	 */
	@FXML
	public void logout(ActionEvent event) {
		util.deleteTokenFile();
		Platform.exit();
	}

	//
	// Reload file list while go deep or back
	//
	private void reloadFolderList(String navigation){

		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		gestionaClient = util.getGestionaTokenClient();
		contAfterEx = true;
		// This runs on a worker thread, so the opacity and spinner changes are handed to the FX
		// thread, where showTableFolder reverts them.
		Platform.runLater(() -> {
			tableFolder.setOpacity(0.2);
			imageBar.setVisible(true);
		});
		try {
			if(navigation.equals(navRaiz)){
				// An empty code asks the service for the top level.
				files = gestionaClient.getContractFileService().getFilesByCode("");
			}
			if(navigation.equals(navFor)){
				// The selection listener starts this task only when currentFolder is non-null, so
				// "self" is read from a real row.
				files = gestionaClient.getContractFileService().getFilesByCode(currentFolder.get("self"));
			}
			if(navigation.equals(navBack)){
				// The back handler starts this task only when currentFolder has a "parent-folder"
				// key.
				files = gestionaClient.getContractFileService().getFilesByCode(currentFolder.get("parent-folder"));
			}
			listFolders.clear();
			data = FXCollections.observableArrayList(listFolders);
		} catch (GestionaException e) {
			// On failure data keeps its previous list, and the exception is parked for the FX
			// thread.
			gesException = e;
			contAfterEx = false;
		}

		//
		// Update the GUI thread
		//
		Platform.runLater(new Runnable(){
			@Override
			public void run() {
				showTableFolder(navigation);
			}
		});
	}


	//
	// Show the reloaded folder list, or handle the error of the reload
	//
	private void showTableFolder(String navigation){

		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		imageBar.setVisible(false);
		tableFolder.setOpacity(0.99);
		if(contAfterEx){
			tableFolder.setItems(data);
			if(navigation.equals(navFor)){
				// A forward step appends the folder name: "Root" plus folder "A" gives "Root > A".
				labelStructure.setText(labelStructure.getText() + " > " + currentFolder.get("name"));
			}
			if(navigation.equals(navBack)){
				// This cuts from the last ">" and also drops the space before it. For example
				// "Root > A" becomes "Root". A label with no ">" is already the root.
				int lastIndexOf = labelStructure.getText().lastIndexOf(">");
				if (lastIndexOf > 0) {
					labelStructure.setText(labelStructure.getText().substring(0, lastIndexOf-1));
				}
			}
		}else{
			// 204 only marks failure and leaves the table as it was. 401 fetches the authorization
			// status, stores the login action and opens the auth error view. 403 does the same
			// when its text contains the localized auth message, and otherwise opens a modal
			// error. Any other code opens the application error view.
			switch(gesException.getErrorCode()){
			case 204:
				contAfterEx = false;
				break;
			case 401:
				Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer loginAction= util.authStatus(response);
				util.setLoginAction(loginAction);
				try {
					util.goErrorAuth();
				} catch (IOException e) {
					e.printStackTrace();
				}
				contAfterEx = false;
				break;
			case 403:

				String errorDetail = null;
				// Details take precedence; the message is the fallback when the service sent none.
				if(gesException.getDetails() == null){
					errorDetail = gesException.getMessage();
				}else{
					errorDetail = gesException.getDetails();
				}
				if(errorDetail.contains(bundle.getString("message.error.auth"))){
					Response responseAuth = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					Integer loginActionAuth = util.authStatus(responseAuth);
					util.setLoginAction(loginActionAuth);
					try {
						util.goErrorAuth();
					} catch (IOException e) {
						e.printStackTrace();
					}
					contAfterEx = false;

				}else{
					try {
						util.goErrorAppModal(errorDetail);
					} catch (IOException e) {
						e.printStackTrace();
					}
					util.setErrorApp(true);
					contAfterEx = false;
				}
				break;
			default:
				String message = null;
				if(gesException.getDetails() == null){
					message = gesException.getMessage();
				}else{
					message = gesException.getDetails();
				}
				try {
					util.goErrorApp(true,message);
				} catch (IOException e) {
					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}

		// Runs for success and failure alike, so the next navigation always has unstarted tasks.
		taskSearchRaiz = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				reloadFolderList(navRaiz);
				return null;
			}
		};
		taskSearchFor = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				reloadFolderList(navFor);
				return null;
			}
		};
		taskSearchBack = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				reloadFolderList(navBack);
				return null;
			}
		};
	}

	/**
	 * Firing WINDOW_CLOSE_REQUEST, rather than calling close as cancel does, lets close-request
	 * handlers on the stage read the stored folder and breadcrumb; currentFolder may be null if no
	 * row was selected.
	 */
	public void assign() throws IOException{
		util.setSelectedFolder(currentFolder);
		util.setSelectedFolderStructure(labelStructure.getText());
		WindowEvent event = new WindowEvent(stageSelectFolder, WindowEvent.WINDOW_CLOSE_REQUEST);
		stageSelectFolder.fireEvent(event);
	}

	public void cancel(){
		stageSelectFolder.close();
	}

	public Stage getStageSelectFolder() {
		return stageSelectFolder;
	}

	public void setStageSelectFolder(Stage stageSelectFolder) {
		this.stageSelectFolder = stageSelectFolder;
	}





}
