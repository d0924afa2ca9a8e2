/*
 * Shows a JavaFX window listing contract files fetched through the Gestiona token client, lets the
 * user tick some, and hands the ticked ones to Util when Assign is pressed. The FXML loader calls
 * initialize, then the owner must pass the stage with setStageSelectExp before calling onInit,
 * which wires the links, sets up the columns and text filter, and starts the first load. Each load
 * runs reloadExpList on a background Task, which fills files, filesOrdenanza and data, or records
 * a failure in contAfterEx and gesException. It then queues showTableExp on the JavaFX thread to
 * show the rows or route the error, and showTableExp builds fresh Tasks for the next load. Paging
 * follows the server's next link kept in nextPageLink, appending each page to files.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.SearchList;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.domain.ContractFileOrdenanza;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class SelectExpedientCopyExpController implements Initializable {

	@FXML
	TableView<ContractFileOrdenanza> tableExpedient;
	@FXML
    TableColumn<ContractFileOrdenanza,Boolean> colCheck;
	@FXML
	TableColumn<ContractFileOrdenanza,String> colCode;
	@FXML
	TableColumn<ContractFileOrdenanza,String> colTitle;
	@FXML
	TableColumn<ContractFileOrdenanza,String> colSubject;
	@FXML
	TableColumn<ContractFileOrdenanza,Boolean> colGraph;
	@FXML
	AnchorPane selectExpedient;

	@FXML
	Pane panelExpedient;
	@FXML
	TextField textSearchExp;
	@FXML
	Hyperlink buttonLogout;
	@FXML
	Hyperlink buttonClose;
	@FXML
	Label labelSearch;
	@FXML
	ImageView imageBar;
	@FXML
	Hyperlink searchLink;
	@FXML
	Hyperlink cleanLink;
	@FXML
	Hyperlink linkReturn;
	@FXML
	Hyperlink buttonAssign;
	@FXML
	HBox hBoxSearchLink;
	@FXML
	Hyperlink linkMasRegistros;
	@FXML
	Label labelTextNumReg;
	@FXML
	Label labelNumReg;

	/**
	 * Raw results from the server: paging appends each page, a search by code replaces the whole
	 * list, and the clean link empties it before reloading.
	 */
	private List<ContractFile> files = new ArrayList<>();
	/**
	 * files minus the currently selected contract, rebuilt on every successful load; its size is
	 * the shown record count and assign reads the ticks from it.
	 */
	List<ContractFileOrdenanza> filesOrdenanza = new ArrayList<>();
	private GestionaTokenClient gestionaClient;
	private BorderPane rootLayout;
	private Util util = Util.getInstance();
	/**
	 * False after a load fails; showTableExp reads it to choose between showing data and handling
	 * gesException.
	 */
	private boolean contAfterEx = true;
	/**
	 * Rows of the last successful load; a new list is put here each time, and both the text filter
	 * and the select-all box work on it rather than on the filtered view.
	 */
	private ObservableList<ContractFileOrdenanza> data = FXCollections.observableArrayList();
	/**
	 * Each Task runs once, so these two fields are replaced after every load and the link handlers
	 * read them at click time.
	 */
	private Task taskSearch;
	private Task taskSearchLink;
	/**
	 * Null or empty means the next load starts at the first page, a URI means more pages exist,
	 * and noMore means the last page was reached.
	 */
	private String nextPageLink;
	private Stage stageSelectExp;
	/**
	 * Last failure from reloadExpList, read by showTableExp only when contAfterEx is false.
	 */
	private GestionaException gesException;
	ResourceBundle bundle;
	/**
	 * Sentinel stored in nextPageLink when a response has no next link, so it can't be confused
	 * with null, which means start over.
	 */
	private final String noMore="NO_MORE_REGISTERS";

	/**
	 * Called by the FXML loader before the stage is known; it only prepares controls and the first
	 * two Tasks, and leaves the columns and most handlers to onInit.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		searchLink.setVisible(false);
		searchLink.setLayoutX(10);
		searchLink.setWrapText(true);
		cleanLink.setVisible(false);
		// searchLink is moved into hBoxSearchLink, placed under the search field; it stays hidden
		// until a filter finds no loaded row.
		hBoxSearchLink.setSpacing(500);
		hBoxSearchLink.getChildren().add(searchLink);
		hBoxSearchLink.setLayoutX(60);
		hBoxSearchLink.setLayoutY(77);
		hBoxSearchLink.setPrefSize(500, 50);
		gestionaClient = util.getGestionaTokenClient();
		nextPageLink=null;
		imageBar.setVisible(false);
		// Pages through the full list: with nextPageLink null it loads the first page, otherwise
		// it appends the next one.
		taskSearch= new Task<Void>() {
            @Override
            protected Void call() throws Exception {
            	reloadExpList(false);
				return null;
            }
        };
        // Server search by the typed code; clearing nextPageLink makes reloadExpList take the
        // search branch instead of paging.
        taskSearchLink= new Task<Void>() {
            @Override
            protected Void call() throws Exception {
            	nextPageLink=null;
            	reloadExpList(true);
				return null;
            }
        };
		// Reads the taskSearch field when clicked, so it runs whichever Task showTableExp built
		// last; with nextPageLink holding a URI that load appends the next page.
		linkMasRegistros.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				new Thread(taskSearch).start();
			}
		});
	}

	/**
	 * Needs stageSelectExp to be set first, since the window icons are added to it.
	 */
	public void onInit() throws IOException{
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		gestionaClient = util.getGestionaTokenClient();
		Image logoVentana1 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image logoVentana2 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image logoEsquina = new Image(this.getClass().getResourceAsStream("/img/logo_esquina.png"));
		stageSelectExp.getIcons().add(logoVentana1);
		stageSelectExp.getIcons().add(logoVentana2);
		stageSelectExp.getIcons().add(logoEsquina);
        tableExpedient.setPlaceholder(new Label(bundle.getString("selectExp.noData")));
        // Offered when the text filter finds no loaded row; it asks the server for files with the
        // typed code.
        searchLink.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				nextPageLink=null;
				new Thread(taskSearchLink).start();
			}
		});
        // Returns to the paged list. files must be emptied because paging appends, so without it
        // the first page would be added after the search results. Clearing the text also fires the
        // filter listener, which puts data back in the table.
        cleanLink.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				tableExpedient.setVisible(true);
				tableExpedient.setPrefHeight(300);
				searchLink.setVisible(false);
				nextPageLink=null;
				textSearchExp.clear();
				cleanLink.setVisible(false);
				files.clear();
		        new Thread(taskSearch).start();
			}
		});
        // An IOException from assign is only printed to the error stream.
        buttonAssign.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				try {
					assign();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
        linkReturn.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				cancel();
			}
		});
		// No load has run yet, so contAfterEx is still true here.
		if(contAfterEx){
			colCode.setText(bundle.getString("selectExp.noExp"));
			colTitle.setText(bundle.getString("selectExp.procedure"));
			colSubject.setText(bundle.getString("selectExp.subject"));

			// Text columns read through getFile(), so every row needs a file set; reloadExpList
			// always sets one.
			colCode.setCellValueFactory(new Callback<CellDataFeatures<ContractFileOrdenanza, String>, ObservableValue<String>>() {
				@Override
				public ObservableValue<String> call(CellDataFeatures<ContractFileOrdenanza, String> param) {
					return new SimpleStringProperty(param.getValue().getFile().getCode());
				}
			});
			// Codes are drawn blue and underlined to look like links; empty cells get null text
			// and keep the styling.
			colCode.setCellFactory(new Callback<TableColumn<ContractFileOrdenanza,String>,TableCell<ContractFileOrdenanza,String>>() {
				@Override
				public TableCell<ContractFileOrdenanza, String> call(TableColumn<ContractFileOrdenanza, String> parm) {

			        return new TableCell<ContractFileOrdenanza, String>(){
			            @Override
			        public void updateItem(String item, boolean empty) {
			            super.updateItem(item, empty);
						setTextFill( Paint.valueOf( "#00acef" ) );
						setStyle("-fx-underline:true");
						setText(item);
			         }
			        };
			    }
			});

			colTitle.setCellValueFactory(new Callback<CellDataFeatures<ContractFileOrdenanza, String>, ObservableValue<String>>() {
				@Override
				public ObservableValue<String> call(CellDataFeatures<ContractFileOrdenanza, String> param) {
					  return new SimpleStringProperty(param.getValue().getFile().getName());
				}
			});
			// Title text goes in a Text node wrapped to the column's width at update time, so long
			// names span several lines; empty cells drop the graphic so reused cells show nothing.
			colTitle.setCellFactory(new Callback<TableColumn<ContractFileOrdenanza,String>,TableCell<ContractFileOrdenanza,String>>() {

				@Override
				public TableCell<ContractFileOrdenanza, String> call(TableColumn<ContractFileOrdenanza, String> parm) {

			        return new TableCell<ContractFileOrdenanza, String>(){
			        Text text;
			        @Override
			        public void updateItem(String item, boolean empty) {
			            super.updateItem(item, empty);
			            if (!isEmpty()) {
			                text = new Text(item.toString());
			                text.setWrappingWidth(colTitle.getWidth());
			                setWrapText(true);
			                setGraphic(text);
			            } else {
			                setGraphic(null);
			            }
			        }
			        };
			    }
			});

			colSubject.setCellValueFactory(new Callback<CellDataFeatures<ContractFileOrdenanza, String>, ObservableValue<String>>() {
				@Override
				public ObservableValue<String> call(CellDataFeatures<ContractFileOrdenanza, String> param) {
					  return new SimpleStringProperty(param.getValue().getFile().getSubject());
				}

			});
			// Same wrapping as the title column, also sized from colTitle's width.
			colSubject.setCellFactory(new Callback<TableColumn<ContractFileOrdenanza,String>,TableCell<ContractFileOrdenanza,String>>() {
				@Override
				public TableCell<ContractFileOrdenanza, String> call(TableColumn<ContractFileOrdenanza, String> parm) {

			        return new TableCell<ContractFileOrdenanza, String>(){
			        Text text;
			        @Override
			        public void updateItem(String item, boolean empty) {
			            super.updateItem(item, empty);
			            if (!isEmpty()) {
			                text = new Text(item.toString());
			                text.setWrappingWidth(colTitle.getWidth());
			                setWrapText(true);
			                setGraphic(text);
			            } else {
			                setGraphic(null);
			            }
			        }
			        };
			    }
			});

			// The value is true for every non-null row; it only gives the cell factory below
			// non-empty cells to draw the folder icon in.
			colGraph.setCellValueFactory(new Callback<CellDataFeatures<ContractFileOrdenanza,Boolean>,ObservableValue<Boolean>>(){
				@Override
				public ObservableValue<Boolean> call(CellDataFeatures<ContractFileOrdenanza,Boolean> param) {
					return new SimpleBooleanProperty(param.getValue()!=null);
				}
		    });

			// One ImageView per cell is set as its graphic once; updateItem only loads the folder
			// image into it for non-empty cells.
			colGraph.setCellFactory(new Callback<TableColumn<ContractFileOrdenanza,Boolean>,TableCell<ContractFileOrdenanza,Boolean>>(){
				@Override
				public TableCell<ContractFileOrdenanza,Boolean> call(TableColumn<ContractFileOrdenanza,Boolean> col){
					final ImageView imageview = new ImageView();
					final TableCell cell = new TableCell<ContractFileOrdenanza, Boolean>(){
					@Override
					public void updateItem(Boolean check,boolean empty){
						super.updateItem(check,empty);
							if (!empty){
								Image carpetaSelect = new Image(this.getClass().getResourceAsStream("/img/carpeta_select.png"));
								imageview.setImage(carpetaSelect);
							}
						}
					};
					cell.setGraphic(imageview);
				return cell;
				}
			});

			// PropertyValueFactory binds to the row's selectProperty, so ticking a
			// CheckBoxTableCell writes straight into the row that assign later reads; the table
			// and the column must both be editable for the boxes to respond.
			colCheck.setCellValueFactory(new PropertyValueFactory<ContractFileOrdenanza,Boolean>("select"));
			colCheck.setCellFactory(CheckBoxTableCell.<ContractFileOrdenanza>forTableColumn(colCheck));
			colCheck.setEditable(true);
			// The header box ticks or unticks every row in data through seleccionarTodo.
			CheckBox box = new CheckBox();
			box.setUserData(colCheck);
			box.setOnAction(seleccionarTodo());
			box.setStyle("-fx-background-color:#FFFFFF;-fx-border-color: #ff6c00;-fx-border-width: 4px;");
			colCheck.setGraphic(box);

	        tableExpedient.setEditable(true);

			// Filters the loaded rows on each text change. A row is kept when any column's cell
			// data, turned to lowercase text, contains the lowercased search; the Boolean columns
			// take part as the text true or false, and since colGraph is true for every row, a
			// search that is part of the word true keeps every row. For example, with rows coded
			// 2023/15 and 2024/3 and no other cell holding 2023, typing 2023 keeps only the first.
			// When nothing matches, the table is hidden and searchLink offers a server search
			// instead.
			textSearchExp.textProperty().addListener(new InvalidationListener() {
				boolean found;
				@Override
				public void invalidated(Observable observable) {
					ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
					// found lives on the listener but is reset on each change, so it reflects only
					// the current text.
					found=false;
				     // An empty text restores data but leaves table and searchLink visibility as
				     // they are; cleanLink restores those.
				     if (textSearchExp.textProperty().get().isEmpty()) {
				    	 tableExpedient.setItems(data);
				        return;
				   }

				   ObservableList<ContractFileOrdenanza> tableItems = FXCollections.observableArrayList();
				   ObservableList<TableColumn<ContractFileOrdenanza, ?>> cols = tableExpedient.getColumns();
				   for (int i = 0; i < data.size(); i++) {
				     for (int j = 0; j < cols.size(); j++) {
				       TableColumn col = cols.get(j);
					   String cellValue = col.getCellData(data.get(i)).toString();

				       cellValue = cellValue.toLowerCase();
				       if (cellValue.contains(textSearchExp.textProperty().get().toLowerCase())) {
				         tableItems.add(data.get(i));
				         found=true;
				         break;
				     }
				    }
				   }
				   if(!found){
					   String textSearch=bundle.getString("selectExp.search1")+" "+textSearchExp.textProperty().get().toLowerCase()+" "+bundle.getString("selectExp.search2");
					   searchLink.setText(textSearch);
					   searchLink.setVisible(true);
					   tableExpedient.setVisible(false);
				   }else{
					   searchLink.setVisible(false);
					   tableExpedient.setVisible(true);
				   }
				   // The filtered rows are a new list, so data is untouched and can be restored
				   // when the text is emptied.
				   tableExpedient.setItems(tableItems);
				 }
			   });
		}
		// The first page is loaded once the screen is set up, whatever the load's outcome.
		new Thread(taskSearch).start();
	}

	/**
	 * Builds the header box handler; it sets select on every row of data, including rows the
	 * filter currently hides.
	 */
	private EventHandler<ActionEvent> seleccionarTodo(){
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				CheckBox chbox=((CheckBox)event.getSource());
					if(chbox.isSelected()){
						for(ContractFileOrdenanza file:data){
							file.setSelect(true);
						}
				}else{
							for(ContractFileOrdenanza file:data){
								file.setSelect(false);
							}
					   }
				}
			};
	}

	/**
	 * Ends the JavaFX application without touching the stored token, unlike logout.
	 */
	@FXML
	public void closeApp(ActionEvent event){
		Platform.exit();
	}

	@FXML
	public void logout(ActionEvent event){
		// Logging out also removes the stored token before exiting.
		util.deleteTokenFile();
		Platform.exit();
	}

	/**
	 * Runs on a Task's thread. linkListado true means a search by the typed code, false means
	 * paging. It fills files, filesOrdenanza and data or records the failure, and always ends by
	 * queueing showTableExp on the JavaFX thread.
	 */
	private void reloadExpList(boolean linkListado){
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		gestionaClient = util.getGestionaTokenClient();
		// Reset at each load so an earlier failure doesn't stop this result from being shown.
		contAfterEx=true;
		SearchList searchFileList = new SearchList();
		// The dimming is handed to the JavaFX thread, as showTableExp is.
		Platform.runLater(() -> {
			tableExpedient.setOpacity(0.2);
			imageBar.setVisible(true);
		});
		try{
			// A non-empty nextPageLink holds the "next" page link from the last response; null or
			// empty means start from the first page.
			if(nextPageLink!=null && !nextPageLink.equals("")){
				// Next page: its files are appended to those already loaded.
				searchFileList=gestionaClient.getContractFileService().getFilesSearchListByUri(nextPageLink);
				files.addAll(searchFileList.getObjectList());
				if(searchFileList.getLinks().containsKey("next")){
					nextPageLink=searchFileList.getLinks().get("next");
				}else{
					nextPageLink=noMore;
				}
			}else{
				if(linkListado){
					if(textSearchExp.textProperty().get()!=null){
						try{
							// A search replaces files with the server's matches. A 204 reply is
							// taken as no match and empties the list instead of reporting an
							// error; any other code is rethrown with details, or else message, as
							// its text, to reach the outer catch.
							files = gestionaClient.getContractFileService().getFilesByCode(textSearchExp.textProperty().get());
			         	}catch(GestionaException ex){
			         		if(ex.getErrorCode()!=204){
			         			throw new GestionaException(ex.getErrorCode(),(ex.getDetails()==null?ex.getMessage():ex.getDetails()));
			         		}else{
			         			files.clear();
			         		}
			         	}
					}else{
						// With null text the search falls back to the first page of the full list.
						searchFileList=gestionaClient.getContractFileService().getFilesSearchList();
						files.addAll(searchFileList.getObjectList());
						if(searchFileList.getLinks().containsKey("next")){
							nextPageLink=searchFileList.getLinks().get("next");
						}else{
							nextPageLink=noMore;
						}

					}
				}else{
					// First page of the full list, appended to files, which cleanLink empties
					// before such a reload.
					searchFileList=gestionaClient.getContractFileService().getFilesSearchList();
					files.addAll(searchFileList.getObjectList());
					if(searchFileList.getLinks().containsKey("next")){
						nextPageLink=searchFileList.getLinks().get("next");
					}else{
						nextPageLink=noMore;
					}
				}
			}
			// Rebuilt from all accumulated files, skipping the one whose code matches the selected
			// contract. For example, if two pages brought 20 files each and one is the selected
			// contract, the table gets 39 rows.
			filesOrdenanza.clear();
			for(ContractFile file:files){
				if(!util.getSelectedContract().getCode().equals(file.getCode())){
					ContractFileOrdenanza fileOrd = new ContractFileOrdenanza();
					fileOrd.setFile(file);
					filesOrdenanza.add(fileOrd);
				}
			}
			// A new observable list replaces data; the table only shows it once showTableExp calls
			// setItems.
			data=FXCollections.observableArrayList(filesOrdenanza);
		}catch(GestionaException ex){
			gesException=ex;
			contAfterEx=false;
		}
		 Platform.runLater(new Runnable() {
	           	@Override
	               public void run() {
	           		showTableExp(linkListado);
	           	}
		 });
	}

	/**
	 * Runs on the JavaFX thread after each load. On success it shows data with a layout for either
	 * the search result or the paged list; on failure it shows zero records and routes the error
	 * by code. It then builds new Tasks, since a Task runs only once and the handlers start
	 * whatever these fields hold.
	 */
	private void showTableExp(boolean linkListado){
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		imageBar.setVisible(false);
		tableExpedient.setOpacity(0.99);
		if(contAfterEx){
			tableExpedient.setItems(data);
			// The count is filesOrdenanza's size, which covers every page loaded so far minus the
			// selected contract.
			labelNumReg.setText(String.valueOf(filesOrdenanza.size()));
			// A search result gets a short table and the clean link, with paging and the count
			// hidden.
			if(linkListado){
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
				tableExpedient.setPrefHeight(300);
				cleanLink.setVisible(false);
				labelTextNumReg.setVisible(true);
				labelNumReg.setVisible(true);
				// nextPageLink is never null here on success: every paged branch sets it to a next
				// link or to noMore.
				if(nextPageLink.equals(noMore)){
					linkMasRegistros.setVisible(false);
				}else{
					linkMasRegistros.setVisible(true);
				}
			}
		}else{
			// On failure the table keeps the items it had, since setItems isn't called.
			labelNumReg.setText("0");
			linkMasRegistros.setVisible(false);
			if(linkListado){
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
				tableExpedient.setPrefHeight(270);
				cleanLink.setVisible(false);
				// Load more stays visible after a paging failure, so another load can be started
				// from it.
				linkMasRegistros.setVisible(true);
				labelTextNumReg.setVisible(true);
				labelNumReg.setVisible(true);
			}
			switch(gesException.getErrorCode()){
			// 204 means no content; nothing is shown beyond the zero count.
			case 204:{
				contAfterEx=false;
				break;
			}
			// 401: the add-on client asks for the authorization status, Util turns it into a login
			// action, and the auth error screen opens.
			case 401:{
				Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer loginAction = util.authStatus(response);
				util.setLoginAction(loginAction);
				try {
					util.goErrorAuth();
			    } catch (IOException e) {
					e.printStackTrace();
			    }
				contAfterEx=false;
				break;
			}
			// 403 takes the auth route only when its details contain the bundle's auth error text;
			// otherwise it shows a modal error and flags the app error.
			case 403:{
				String details = (gesException.getDetails()==null?gesException.getMessage():gesException.getDetails());
				if(details.contains(bundle.getString("message.error.auth"))){
					Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					Integer loginAction = util.authStatus(response);
					util.setLoginAction(loginAction);
						try {
							util.goErrorAuth();
						} catch (IOException e) {
							e.printStackTrace();
						}
					contAfterEx=false;
				}else{
					try {
						util.goErrorAppModal(details);
			        } catch (IOException e) {
						e.printStackTrace();
					}
					util.setErrorApp(true);
					contAfterEx=false;
				}
				break;
			}
			// Any other code opens the application error view with the details and flags the app
			// error.
			default:{
				String details = (gesException.getDetails()==null?gesException.getMessage():gesException.getDetails());
				try {
					util.goErrorApp(true,details);
		        } catch (IOException e) {
					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx=false;
				break;
				}
			}

		}
		// Fresh Tasks for the next load; a finished Task can't be run again, so without these the
		// links would start threads that do nothing.
		taskSearch= new Task<Void>() {
            @Override
            protected Void call() throws Exception {
            	reloadExpList(false);
				return null;
            }
        };
        taskSearchLink= new Task<Void>() {
            @Override
            protected Void call() throws Exception {
            	nextPageLink=null;
            	reloadExpList(true);
				return null;
            }
        };
	}

	/**
	 * Collects the ticked rows of every loaded page, not only those the filter shows, skipping
	 * rows without a file or with the selected contract's code. It hands them to Util and fires a
	 * close request on the stage, so close-request handlers run as when the user closes the
	 * window.
	 */
	public void assign() throws IOException{

		List<ContractFileOrdenanza> selectedFiles = new ArrayList<>();
    	for(ContractFileOrdenanza file:filesOrdenanza){
    		if(file.selectProperty().getValue() && file.getFile()!=null && !file.getFile().getCode().equals(util.getSelectedContract().getCode())){
    			selectedFiles.add(file);
    		}
    	}
		util.setListContractFileOrd(selectedFiles);
		WindowEvent event = new WindowEvent(stageSelectExp, WindowEvent.WINDOW_CLOSE_REQUEST);
		stageSelectExp.fireEvent(event);

	}

	/**
	 * Closes the stage directly, so no close request event is fired and Util's list is not set
	 * here.
	 */
	public void cancel() {
		stageSelectExp.close();
	}

	public Stage getStageSelectExp() {
		return stageSelectExp;
	}

	/**
	 * Must be called before onInit.
	 */
	public void setStageSelectExp(Stage stageSelectExp) {
		this.stageSelectExp = stageSelectExp;
	}

}
