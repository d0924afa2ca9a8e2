/*
 * Lists contract files from the Gestiona client in a table and lets the user pick one to move on
 * to the sending screen. Files are loaded page by page on background threads, and the loaded rows
 * can be filtered locally or searched on the server by file code. initialize builds two tasks, and
 * onInit, which must run after it, wires the links and columns and starts the first load. Each
 * task runs reloadExpList off the JavaFX thread; it fills the shared files, data, nextPageLink and
 * gesException fields, then hands showTableExp to the JavaFX thread to lay out the result or route
 * the error. Choosing a row stores it in Util and replaces the stage's scene.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.SearchList;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class SelectExpedientPrintController implements Initializable{

	@FXML
	TableView<ContractFile> tableExpedient;
	@FXML
	TableColumn<ContractFile, String> colCode;
	@FXML
	TableColumn<ContractFile, String> colTitle;
	@FXML
	TableColumn<ContractFile, String> colSubject;
	@FXML
	TableColumn<ContractFile, Boolean> colGraph;	
	@FXML
	AnchorPane selectExpedient;
	@FXML
	Pane panelExpedient;	
	@FXML
	Hyperlink linkLogout;
	@FXML
	TextField textDocName;
	@FXML
	Hyperlink helpLink;
	@FXML
	TextField textSearchExp;
	@FXML
	Label labelSearch;
	@FXML
	Label labelVersion;
	@FXML
	TextArea areaTitleExp;
	@FXML
	ImageView imageBar;
	@FXML
	Hyperlink searchLink;
	@FXML
	Hyperlink cleanLink;
	@FXML
	HBox hBoxSearchLink;
	@FXML
	Hyperlink linkMasRegistros;
	@FXML
	Label labelTextNumReg;
	@FXML
	Label labelNumReg;
	 
	/**
	 * Row picked in the table; set by the selection listener and handed to Util by nextScene.
	 */
	private ContractFile selectedContract;	
	private GestionaTokenClient gestionaClient;
	/**
	 * Every file loaded so far. Pages are appended to it, a search by code replaces it with the
	 * search result, and cleanLink empties it before the first page is reloaded.
	 */
	private List<ContractFile> files = new ArrayList<ContractFile>();
	private Util util = Util.getInstance();
	/**
	 * True until a load fails. reloadExpList resets it at the start of each run, and showTableExp
	 * reads it to choose between showing rows and routing the error held in gesException.
	 */
	private boolean contAfterEx = true;
	/**
	 * Snapshot of files that the table shows and the text filter scans. reloadExpList replaces it
	 * with a fresh copy after each successful load, so filtering never changes files.
	 */
	private ObservableList<ContractFile> data = FXCollections.observableArrayList();
	/**
	 * Runs reloadExpList(false), which loads the first page, or the next page when nextPageLink
	 * holds a URI.
	 */
	private javafx.concurrent.Task taskSearch;
	/**
	 * Paging cursor. Null or empty means start from the first page, a URI means fetch that page
	 * next, and noMore means the server gave no further page.
	 */
	private String nextPageLink;
	/**
	 * Runs reloadExpList(true) after clearing nextPageLink, so it takes the search-by-code path.
	 */
	private javafx.concurrent.Task taskSearchLink;
	/**
	 * Failure caught by the last reloadExpList run; showTableExp reads it only when contAfterEx is
	 * false.
	 */
	private GestionaException gesException;
	/**
	 * Sentinel stored in nextPageLink when a page comes back without a "next" link.
	 */
	private final String noMore = "NO_MORE_REGISTERS";
	
    /**
     * Called by FXMLLoader once the fields are injected. It places the search link, reads the
     * client from Util and builds the two tasks that onInit and the links start later.
     */
    @Override
	public void initialize(URL location, ResourceBundle resources) {	    
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		
		searchLink.setVisible(false);		
		searchLink.setLayoutX(60);		
		searchLink.setWrapText(true);		
		
		cleanLink.setVisible(false);
		
		hBoxSearchLink.setSpacing(600);		
		// searchLink is moved into this box, so the message it shows when the filter finds nothing
		// appears at this fixed position and size.
		hBoxSearchLink.getChildren().add(searchLink);		
		hBoxSearchLink.setLayoutX(60);
		hBoxSearchLink.setLayoutY(77);
		hBoxSearchLink.setPrefSize(600, 50);		
		
		gestionaClient = util.getGestionaTokenClient();
		nextPageLink = null;
		// The loading bar stays hidden until reloadExpList shows it.
		imageBar.setVisible(false);
		
		taskSearch = new javafx.concurrent.Task<Void>() {
			@Override
			protected Void call() throws Exception{				
				reloadExpList(Boolean.FALSE);
				return null;
			}			
		};		
		
		taskSearchLink = new javafx.concurrent.Task<Void>() {
			@Override
			protected Void call() throws Exception{
				// Cleared inside the task as well as in the searchLink handler, so the
				// search-by-code branch is taken whatever the cursor held.
				nextPageLink = null;
				reloadExpList(Boolean.TRUE);
				return null;
			}			
		};
		
		// Loads more rows: taskSearch continues from the URI left in nextPageLink, and the new
		// rows are appended to files.
		linkMasRegistros.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {	        	
	        	new Thread(taskSearch).start();	        	
	        }
	    });		
	}
    
	/**
	 * Second setup step, to be called after initialize. It wires the help, search and clean links,
	 * fills the header fields, sets up the columns, the filter and the selection listener, and
	 * starts the first load with the taskSearch built in initialize.
	 */
	public void onInit() throws IOException {
	    ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
	    
	    helpLink.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {	        	
	        	util.getHostServices().showDocument("mailto:support@helpdesk.example");
	        }
	    });
	    
	    // Shown only when the local filter matches no row. It asks the server for files with the
	    // typed code instead of filtering what is already loaded.
	    searchLink.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {
	        	nextPageLink = null;
				new Thread(taskSearchLink).start();					    	
	        }
	    });
	    
	    // Leaves search mode. It restores the tall table, empties the search field and files, and
	    // reloads from the first page, so the count and the more link reflect the full list again.
	    cleanLink.setOnAction(new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {	        	
	        	tableExpedient.setVisible(Boolean.TRUE);		    	
		    	tableExpedient.setPrefHeight(330);
	        	searchLink.setVisible(Boolean.FALSE);
	        	nextPageLink = null;
	        	textSearchExp.clear();
	        	cleanLink.setVisible(Boolean.FALSE);
	        	files.clear();
		    	new Thread(taskSearch).start();					    	
	        }
	    });
	    
		areaTitleExp.setText(bundle.getString("selectExp.selectExp2"));
		gestionaClient = util.getGestionaTokenClient();
		labelVersion.setText("v"+util.getCurrentVersion());
		
		// Shows only the part after the last backslash: "C:\docs\a.pdf" becomes "a.pdf". A name
		// whose only backslash is at index 0 is shown whole.
		if(util.getDocumentName().lastIndexOf("\\") > 0){
			textDocName.setText(util.getDocumentName().substring(util.getDocumentName().lastIndexOf("\\")+1));
		}else{
			textDocName.setText(util.getDocumentName());
		}
		
		// No load has run yet, so contAfterEx is still true here.
		if(contAfterEx){
			colCode.setText(bundle.getString("selectExp.noExp"));	
			colTitle.setText(bundle.getString("selectExp.procedure"));
			colSubject.setText(bundle.getString("selectExp.subject"));
			colCode.getStyleClass().add("columnaCode");
			
			colCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile,String>,ObservableValue<String>>() {                 
				@Override public ObservableValue<String> call(TableColumn.CellDataFeatures<ContractFile, String> param) {
					return new SimpleStringProperty(param.getValue().getCode());
				}
			});
			
			// Code cells are drawn in blue with an underline, styled like a link.
			colCode.setCellFactory(new javafx.util.Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
				public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> column) {
					TableCell<ContractFile, String> tableCell = new TableCell<ContractFile, String>(){					
					   
						@Override
						public void updateItem(String item, boolean empty){
							super.updateItem(item, empty);
							setTextFill(Paint.valueOf("#00acef"));	
							setStyle("-fx-underline:true");
							setText(item);
						}
					};				
					return tableCell;
				}
			});			
			
			colTitle.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile,String>,ObservableValue<String>>() {                 
				@Override public ObservableValue<String> call(TableColumn.CellDataFeatures<ContractFile, String> param) {
					return new SimpleStringProperty(param.getValue().getName());
				}
			});
			
			// Titles are drawn as wrapped Text sized to the title column's width, so long names
			// span several lines instead of being cut.
			colTitle.setCellFactory(new javafx.util.Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
				public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> column) {
					TableCell<ContractFile, String> tableCell = new TableCell<ContractFile, String>(){					
					   
						private Text text;
						
						@Override
						public void updateItem(String item, boolean empty){
							super.updateItem(item, empty);
							if(isEmpty()){
								setGraphic(null);
							}else{
								text = new Text(item.toString());
						        text.setWrappingWidth(colTitle.getWidth());
						        setWrapText(true);
						        setGraphic(text);
							}
						}						
					};				
					return tableCell;
				}
			});
			
			colSubject.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile,String>,ObservableValue<String>>() {                 
				@Override public ObservableValue<String> call(TableColumn.CellDataFeatures<ContractFile, String> param) {
					return new SimpleStringProperty(param.getValue().getSubject());
				}
			});
			
			// Subjects are wrapped the same way as titles, as Text whose wrapping width is taken
			// from colTitle.
			colSubject.setCellFactory(new javafx.util.Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
				public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> column) {
					TableCell<ContractFile, String> tableCell = new TableCell<ContractFile, String>(){					
					   
						private Text text;
						
						@Override
						public void updateItem(String item, boolean empty){
							super.updateItem(item, empty);
							if(isEmpty()){
								setGraphic(null);
							}else{
								text = new Text(item.toString());
						        text.setWrappingWidth(colTitle.getWidth());
						        setWrapText(true);
						        setGraphic(text);
							}
						}						
					};				
					return tableCell;
				}
			});
			
			// The value is true for every non-null row, so this column only serves to draw the
			// folder icon.
			colGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile,Boolean>,ObservableValue<Boolean>>() {                 
				@Override public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<ContractFile, Boolean> param) {
					return new SimpleBooleanProperty(param.getValue() != null);
				}
			});		
			
			// Each cell owns one ImageView, set as its graphic once; each non-empty update loads
			// /img/carpeta_select.png into it.
			colGraph.setCellFactory(new javafx.util.Callback<TableColumn<ContractFile, Boolean>, TableCell<ContractFile, Boolean>>() {
				public TableCell<ContractFile, Boolean> call(TableColumn<ContractFile, Boolean> column) {
					
					final ImageView imageview = new ImageView();
					TableCell<ContractFile, Boolean> tableCell = new TableCell<ContractFile, Boolean>(){
						Image image;
						
						@Override					
						public void updateItem(Boolean item, boolean empty){
							super.updateItem(item, empty);
							
							if(!empty){
																
								image = new Image(getClass().getResourceAsStream("/img/carpeta_select.png"));
								imageview.setImage(image);
							}
						}
					};				
									
					tableCell.setGraphic(imageview);
					return tableCell;
				}
			});				
			
			// Filters the loaded rows as the user types, matching the text of every column without
			// regard to case.
			textSearchExp.textProperty().addListener(new InvalidationListener() {
				@Override
				public void invalidated(Observable observable) {
					ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
					int encontradoExp = 0;
					String searchMessage = "";
					
					// An empty field puts the full loaded list back in the table.
					if(textSearchExp.textProperty().get().isEmpty()) {
			        	tableExpedient.setItems(data);
						return;					
			        }
					
					ObservableList<ContractFile> tableItems = FXCollections.observableArrayList();
			        ObservableList<TableColumn<ContractFile, ?>> cols = tableExpedient.getColumns();			        
			        // A row is kept when any column's cell text contains the query, ignoring case;
			        // for example, the query "obra" keeps a row titled "Obras menores". The break
			        // stops at the first matching column, so a row is never added twice.
			        for(int i: IntStream.range(0, data.size()).toArray()){
			        	
			            for(int j: IntStream.range(0, cols.size()).toArray()){
			                TableColumn col = cols.get(j); 
			                String cellValue = col.getCellData(data.get(i)).toString();
			                cellValue = cellValue.toLowerCase();			                
			                if(cellValue.contains(textSearchExp.textProperty().get().toLowerCase())){
			                	tableItems.add(data.get(i));			                	
			                	encontradoExp = 1;
			                    break;                                        
			                }        
			            }
			        }
			        // With no match, the table is hidden and searchLink offers the server search
			        // by code. Its text is the two bundle messages placed around the lowercased
			        // query.
			        if(encontradoExp == 0){
			        	searchMessage = bundle.getString("selectExp.search1")+" "+textSearchExp.textProperty().get().toLowerCase()+" "+bundle.getString("selectExp.search2");			        	
				        searchLink.setText(searchMessage);
				        searchLink.setVisible(true);				        
				        tableExpedient.setVisible(false);
			        }else{
			        	searchLink.setVisible(false);
			        	tableExpedient.setVisible(true);
			        }			        
			        tableExpedient.setItems(tableItems);
				}			    
			});		
			
			// Selecting a row moves straight to the next screen; a cleared selection (null) does
			// nothing.
			tableExpedient.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {				
				@Override
				public void changed(ObservableValue observable, Object oldValue, Object newValue) {
					
					selectedContract = (ContractFile)newValue;
					if(selectedContract != null){
						try {
							nextScene();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}						
				}
			});			
		}				
		// The first load starts once the columns have their cell factories, whatever its outcome.
		new Thread(taskSearch).start();
	}

	/**
	 * Ends the application without deleting the stored token, unlike logout.
	 */
	@FXML
	public void closeApp(ActionEvent e){
		Platform.exit();
	}
	
	@FXML
	public void logout(ActionEvent e){
		// Removes the stored token before closing.
		util.deleteTokenFile();
		Platform.exit();
	}
	
	/**
	 * Muestra la siguiente ventana
	 * @throws IOException
	 */
	public void nextScene() throws IOException{		
		
		// Builds the root layout, loads the sending view with the locale's bundle into it, and
		// shows both in a new scene on the current stage. The chosen file, the displayed document
		// name and the new scene are stored in Util on the way.
		util.setSelectedContract(selectedContract);
		
		//RootLayout
		FXMLLoader rootLoader = new FXMLLoader();
		rootLoader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));	
		BorderPane rootLayout = (BorderPane) rootLoader.load();
		RootLayoutController rootLayoutController = rootLoader.getController();
		
		//Vista 	
		FXMLLoader sendLoader = new FXMLLoader();
		sendLoader.setResources(ResourceBundle.getBundle("ApplicationResources", util.getLocale())); 
		sendLoader.setLocation(SelectExpedientPrintController.class.getResource("/es/jalvivia/ordenanzavirtual/view/SendExpedient.fxml"));							
		AnchorPane contentPane = (AnchorPane) sendLoader.load();
		rootLayoutController.setContent(contentPane);
		Scene scene = new Scene(rootLayout);
		util.getCurrentStage().setScene(scene);
		
		util.setDocumentName(textDocName.getText());
		
		util.setCurrentScene(scene);
	}
	
	/**
	 * Fetches one batch on a worker thread, then schedules showTableExp on the JavaFX thread. A
	 * URI in nextPageLink appends that page. pSearchLink with non-null text replaces files with
	 * the server's matches for the code. Otherwise the first page is appended. Any
	 * GestionaException ends in gesException with contAfterEx false.
	 */
	private void reloadExpList(final boolean pSearchLink){
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());		
		SearchList listaExp;
		gestionaClient = util.getGestionaTokenClient();
		contAfterEx=true;
		// This runs on a worker thread, so the dimming is handed to the JavaFX thread.
		Platform.runLater(() -> {
			tableExpedient.setOpacity(0.2);
			imageBar.setVisible(true);
		});
    	
		try {
			// A null or empty nextPageLink means no page has been loaded yet, so the first page
			// comes from getFilesSearchList.
			if(nextPageLink != null && !nextPageLink.equals("")){
				// For example, after a first page that had a next link, pressing linkMasRegistros
				// lands here and appends the second page to files.
				listaExp = gestionaClient.getContractFileService().getFilesSearchListByUri(nextPageLink);				
				files.addAll(listaExp.getObjectList());				
				
				if(listaExp.getLinks().containsKey("next")){				
					nextPageLink = listaExp.getLinks().get("next");					
				}else{					
					// noMore marks the last page; showTableExp hides linkMasRegistros when
					// nextPageLink equals it.
					nextPageLink = noMore;
				}				
			}else{				
				if(pSearchLink){					
					if(textSearchExp.textProperty().get() != null){						
						try{
							// Assignment replaces files instead of appending, so only the search
							// result is counted and shown.
							files = gestionaClient.getContractFileService().getFilesByCode(textSearchExp.textProperty().get());
						}catch(GestionaException ge){
							// A 204 is treated as an empty result rather than as a failure.
							if(ge.getErrorCode() == 204){
								files.clear();
							}else{
								// Other codes are rethrown with the details text, or the message
								// when details is null, and are caught by the outer catch below.
								throw new GestionaException(ge.getErrorCode(), (ge.getDetails() == null ? ge.getMessage() : ge.getDetails()));
							}
						}												
					}else{						
						listaExp = gestionaClient.getContractFileService().getFilesSearchList();
						files.addAll(listaExp.getObjectList());						
						
						if(listaExp.getLinks().containsKey("next")){
							nextPageLink = listaExp.getLinks().get("next");
						}else{
							nextPageLink = noMore;
						}						
					}
				}else{					
					listaExp = gestionaClient.getContractFileService().getFilesSearchList();					
					files.addAll(listaExp.getObjectList());					
					
					if(listaExp.getLinks().containsKey("next")){										
						nextPageLink = listaExp.getLinks().get("next");
					}else{					
						nextPageLink = noMore;					
					}
				}
			}							
			// A new list copied from files; the table only picks it up when showTableExp sets it
			// on the JavaFX thread.
			data = FXCollections.observableArrayList(files);			
		}catch(GestionaException ge){			
			gesException = ge;
			contAfterEx = false;
		} 
		
		// Runs after a failure too, so the loading bar is always hidden and the error gets routed.
		Platform.runLater(new Runnable() {
            public void run() {
            	showTableExp(pSearchLink);
            }
        });		
	}
	
	/**
	 * Runs on the JavaFX thread after each load and clears the loading state. It lays out search
	 * mode (short table, clean link, no count or more link) or list mode (tall table, count, more
	 * link). On failure it routes the error by its code.
	 */
	private void showTableExp(boolean pSearchLink){
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		
		imageBar.setVisible(false);
		tableExpedient.setOpacity(0.99);
		
		if(contAfterEx){
			tableExpedient.setItems(data);
        	// The count is the size of files, so in list mode it grows as pages are appended; two
        	// pages of 20 show 40.
        	labelNumReg.setText(files.size()+"");
        	
        	if(pSearchLink){
        		searchLink.setVisible(false);        		
            	tableExpedient.setVisible(true);         	
            	tableExpedient.setPrefHeight(100);
            	cleanLink.setVisible(true);        		
            	linkMasRegistros.setVisible(false);
            	labelTextNumReg.setVisible(false);
            	labelNumReg.setVisible(false);        		
        	}else{        		
            	searchLink.setVisible(false);        		
            	tableExpedient.setVisible(true);         	
            	tableExpedient.setPrefHeight(330);
            	cleanLink.setVisible(false);
            	labelTextNumReg.setVisible(true);
            	labelNumReg.setVisible(true);
            	
            	// nextPageLink is set on every path of reloadExpList that gets here with
            	// pSearchLink false, so it is not null at this point.
            	if(nextPageLink.equals(noMore)){
            		linkMasRegistros.setVisible(false);
            	}else{
            		linkMasRegistros.setVisible(true);
            	}            	
        	}
        	
		}else{
			// On failure, only the count is reset; the table keeps whatever items it already had.
			labelNumReg.setText("0");
			linkMasRegistros.setVisible(false);
        	
        	if(pSearchLink){
        		// The task that just ran is cancelled before it is replaced below.
        		taskSearchLink.cancel();
        		searchLink.setVisible(false);
            	tableExpedient.setVisible(true);         	
            	tableExpedient.setPrefHeight(100);
            	cleanLink.setVisible(true);
            	linkMasRegistros.setVisible(false);
            	labelTextNumReg.setVisible(false);
            	labelNumReg.setVisible(false);        		
        	}else{
        		taskSearch.cancel();
        		searchLink.setVisible(false);
            	tableExpedient.setVisible(true);         	
            	tableExpedient.setPrefHeight(330);
            	cleanLink.setVisible(false);
            	linkMasRegistros.setVisible(true);
            	labelTextNumReg.setVisible(true);
            	labelNumReg.setVisible(true);
        	}
			
			// Routes the failure. A 204 needs nothing more. A 401, and a 403 whose details contain
			// the bundle's authorization message, fetch the authorization status, record the login
			// action and open the authorization error screen. Any other 403 opens a modal error,
			// and any other code opens the application error screen; both mark the app as in
			// error.
			switch(gesException.getErrorCode()){ 
				case 204: contAfterEx = false;
						break;		
		
				case 401: Response authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
						Integer codAcceso = util.authStatus(authorizationStatus);		
						util.setLoginAction(codAcceso);
						
						try {
							util.goErrorAuth();
						} catch (IOException e) {					
							e.printStackTrace();
						}
						contAfterEx = false;
						break;
		
				case 403:				
					String errorDetail = (gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails());
					
					if(errorDetail.contains(bundle.getString("message.error.auth"))){ //No autorizado
						authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
						codAcceso = util.authStatus(authorizationStatus);
						util.setLoginAction(codAcceso);
						
						try {			
							util.goErrorAuth();					
						} catch (IOException e) {						
							e.printStackTrace();
						}
						contAfterEx = false;						
					}else{							
						try {					
							util.goErrorAppModal(errorDetail);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						util.setErrorApp(true);
						contAfterEx = false;
					}
					
					break;
					
				default:		
					errorDetail = (gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails());			
					
					try{
						util.goErrorApp(true, errorDetail);					
					}catch(IOException e){                                        
						e.printStackTrace();
					}	
					util.setErrorApp(true);
					contAfterEx = false;
					break;
			}	
		}
		
		//Recreamos tareas
		taskSearch = new javafx.concurrent.Task<Void>() {
			@Override
			protected Void call() throws Exception{				
				reloadExpList(Boolean.FALSE);
				return null;
			}			
		};
		
		// Both tasks are rebuilt after every load because a JavaFX Task can run only once; links
		// pressed after this start the fresh objects.
		taskSearchLink = new javafx.concurrent.Task<Void>() {
			@Override
			protected Void call() throws Exception{
				nextPageLink = null;
				reloadExpList(Boolean.TRUE);
				return null;
			}			
		};		
	}
	
	public ContractFile getSelectedContract() {
		return selectedContract;
	}

	public void setSelectedContract(ContractFile selectedContract) {
		this.selectedContract = selectedContract;
	}
	
	public GestionaTokenClient getGestionaClient() {
		return gestionaClient;
	}

	public void setGestionaClient(GestionaTokenClient gestionaClient) {
		this.gestionaClient = gestionaClient;
	}

	/**
	 * Returns the list this controller holds, the same one reloadExpList appends to or replaces.
	 */
	public List<ContractFile> getFiles() {
		return files;
	}

	/**
	 * The list set here is the one that the next page load appends to and that the count is taken
	 * from.
	 */
	public void setFiles(List<ContractFile> files) {
		this.files = files;
	}
}
