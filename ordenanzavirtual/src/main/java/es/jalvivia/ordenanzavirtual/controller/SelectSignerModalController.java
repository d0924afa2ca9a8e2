/*
 * Shows a modal list of allowed signers, lets the user tick some and publishes them through Util
 * as link maps. initialize clears the selection Util already holds. init, which needs
 * setStageSelectSig first, loads the signers synchronously, wraps each User in an unselected
 * UserOrdenanza and sets up the columns only if the load succeeded. A text filter narrows the
 * visible rows, a header checkbox ticks or unticks every loaded row, and assign collects the
 * ticked rows and requests the window close.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.domain.UserOrdenanza;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class SelectSignerModalController implements Initializable {

	@FXML
	TableView<UserOrdenanza> tableSigners;

	@FXML
	TableColumn<UserOrdenanza, Boolean> colCheck;

	@FXML
	TableColumn<UserOrdenanza, String> colName;

	@FXML
	TableColumn<UserOrdenanza, Boolean> colGraph;

	@FXML
	Hyperlink linkReturn;

	@FXML
	Hyperlink buttonAssign;

	@FXML
	TextField textFilter;

	private List<User> allSignersList;
	/**
	 * Wrappers built once by init; they back data and are the rows assign scans.
	 */
	private List<UserOrdenanza> allSignersOrdList = new ArrayList<UserOrdenanza>();
	private Util util = Util.getInstance();
	private GestionaTokenClient gestionaClient;
	/**
	 * False after any load error; assign then neither publishes nor closes.
	 */
	private boolean contAfterEx = true;
	/**
	 * Full, unfiltered row list; the filter builds separate lists, so this one stays complete.
	 */
	private ObservableList<UserOrdenanza> data = FXCollections.observableArrayList();

	private Stage stageSelectSig;	
	
	/**
	 * Maps built by assign from ticked rows, appended to on each call.
	 */
	private List<HashMap<String, String>> signersList= new ArrayList<HashMap<String, String>>();

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Util may hold no list yet; an existing one is cleared in place before a new selection is
		// made.
		if(util.getListSignersSelected()!= null){
			util.getListSignersSelected().clear();
		}
		buttonAssign.setFocusTraversable(false);
		gestionaClient = util.getGestionaTokenClient();
	}

	public void init(){

		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());

		Image logoVentana1 = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image logoVentana2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image logoEsquina = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));
		stageSelectSig.getIcons().add(logoVentana1);
		stageSelectSig.getIcons().add(logoVentana2);
		stageSelectSig.getIcons().add(logoEsquina);
		
		try {
			//
			// Get all the list of signers allowed
			//
			allSignersList = gestionaClient.getCircuitService().getAllowedSignersByNif("");

			// A null or empty result leaves the wrapper list empty, so the table shows no rows.
			if (allSignersList!=null && allSignersList.size()>0){
				for(User user:allSignersList){
					UserOrdenanza uOrd = new UserOrdenanza();
					uOrd.setUser(user);
					uOrd.setSelect(false);
					allSignersOrdList.add(uOrd);
				}
			}
			data = FXCollections.observableArrayList(allSignersOrdList);
			tableSigners.setItems(data);

		} catch (GestionaException e) {
			// 204 only marks failure. 401 fetches the authorization status, stores the login
			// action and opens the auth error view. 403 does the same when its text contains the
			// localized auth message, and otherwise opens a modal error. Other codes open the
			// application error view; details take precedence over the message.
			switch(e.getErrorCode()){
			case 204:
				contAfterEx = false;
				break;
			case 401:
				Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer loginAction= util.authStatus(response);
				util.setLoginAction(loginAction);
				try {
					util.goErrorAuth();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				contAfterEx = false;
				break;
			case 403:

				String details = null;
				if(e.getDetails() == null){
					details = e.getMessage();
				}else{
					details = e.getDetails();
				}
				if(details.contains(bundle.getString("message.error.auth"))){
					Response responseAuth = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					Integer loginActionAuth = util.authStatus(responseAuth);
					util.setLoginAction(loginActionAuth);
					try {
						util.goErrorAuth();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					contAfterEx = false;

				}else{
					try {
						util.goErrorAppModal(details);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					util.setErrorApp(true);
					contAfterEx = false;
				}
				break;
			default:
				try {
					String message = null;
					if(e.getDetails() == null){
						message = e.getMessage();
					}else{
						message = e.getDetails();
					}
					util.goErrorApp(true,message);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}

		// The columns are configured only after a successful load.
		if(contAfterEx){
			//
			// 1. Set value for the column name
			//
			colName.setCellValueFactory(
					new Callback<TableColumn.CellDataFeatures<UserOrdenanza, String>, ObservableValue<String>>() {
						@Override
						public ObservableValue<String> call(TableColumn.CellDataFeatures<UserOrdenanza, String> cellData) {
							return new SimpleStringProperty(cellData.getValue().getUser().getName());
						}
					});
			//
			// 2. Set hyperLink for the column name
			//			
			colName.setCellFactory(new Callback<TableColumn<UserOrdenanza,String>,TableCell<UserOrdenanza,String>>(){
				@Override  
				public TableCell<UserOrdenanza,String> call(TableColumn<UserOrdenanza,String> param)  
				{  
					TableCell<UserOrdenanza,String> cell = new TableCell<UserOrdenanza,String>()  
					{  
						@Override  
						public void updateItem(String item, boolean empty)  
						{  
							super.updateItem(item, empty);
							// Every cell, empty ones included, gets the link colour and underline;
							// empty cells get null text.
							setTextFill(Paint.valueOf("#00acef"));
							setStyle("-fx-underline:true");
							setText(item);
						}  
					};  
					return cell;  
				}  
			});			
			//
			// 3. Set the value for check files - Checkbox
			//
			colCheck.setCellValueFactory(new PropertyValueFactory<UserOrdenanza, Boolean>("select"));
			colCheck.setCellFactory(CheckBoxTableCell.<UserOrdenanza>forTableColumn(colCheck));   
			colCheck.setEditable(true);
			CheckBox chkSelectAll = new CheckBox(); 
			chkSelectAll.setUserData(colCheck);  
			// The handler reads the checkbox from the event source; the column stored as user data
			// is not used there.
			chkSelectAll.setOnAction(seleccionarTodo());
			chkSelectAll.setStyle("-fx-background-color:#FFFFFF;-fx-border-color: #ff6c00;-fx-border-width: 4px;");
			colCheck.setGraphic(chkSelectAll);
			//
			// 4. Set the icons in the graph column
			//
			colGraph.setCellValueFactory(
					new Callback<TableColumn.CellDataFeatures<UserOrdenanza, Boolean>, ObservableValue<Boolean>>() {
						@Override
						public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<UserOrdenanza, Boolean> cellData) {
							return new SimpleBooleanProperty(cellData.getValue() != null);
						}
					});
			colGraph.setCellFactory((TableColumn<UserOrdenanza, Boolean> column) -> {    
				final ImageView imageview = new ImageView();
				TableCell<UserOrdenanza, Boolean> cell = new TableCell<UserOrdenanza, Boolean>() {
					@Override
					public void updateItem(Boolean item, boolean empty) {
						super.updateItem(item, empty);
						if (!empty) {
							Image userImage = new Image(getClass().getResourceAsStream("/img/user_peq.png"));
							imageview.setImage(userImage);
						} else {
							// Reused cells that become empty must drop the icon, or they would
							// keep an old row's image.
							imageview.setImage(null);
						}
					}    
				};
				cell.setGraphic(imageview);
				return cell;
			});
			tableSigners.setEditable(true);
		}

		//
		// Button - Assign the selected signers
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
		// Change - filter the information in the list according to the filter
		//
		textFilter.textProperty().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {    
				// An empty filter restores the full list.
				if(textFilter.textProperty().get().isEmpty()) {
					tableSigners.setItems(data);
					return;
				}
				ObservableList<UserOrdenanza> tableSignersList = FXCollections.observableArrayList();
				ObservableList<TableColumn<UserOrdenanza, ?>> cols = tableSigners.getColumns();
				// Matches against the cell data of the table's third column, both lowercased:
				// filter "an" keeps "Ana" and "Juan".
				TableColumn tableColumn = cols.get(2);
				for(int i=0; i<data.size(); i++) {
					if(tableColumn.getCellData(data.get(i)).toString().toLowerCase().contains(textFilter.textProperty().get().toLowerCase())) {
						tableSignersList.add(data.get(i));
					}
				}
				tableSigners.setItems(tableSignersList);
			}    
		});
	}
	
	public void cancel(){
		stageSelectSig.close();
	}

	public void assign() throws IOException{
		// Scans every wrapper, not just the filtered rows, so ticked rows hidden by the filter are
		// still included; wrappers without a User are skipped.
		for (UserOrdenanza userOrd: allSignersOrdList){
			if(userOrd.selectProperty().getValue()){
				HashMap<String,String> userMap = new HashMap<String,String>();
				if(userOrd.getUser()!=null){
					userMap.put("title", userOrd.getUser().getName());
					// href and linkSelfUser both carry the user's "self" link, and rel marks the
					// entry as a signer.
					userMap.put("href", userOrd.getUser().getLinks().get("self"));
					userMap.put("rel", Constants.REL_VALUE_SIGNER);
					userMap.put("linkSelfUser", userOrd.getUser().getLinks().get("self"));
					signersList.add(userMap);
				}
			}
		}
		if(contAfterEx){
			ObservableList<HashMap<String, String>> signersSelected = FXCollections.observableArrayList(signersList);
			util.setListSignersSelected(signersSelected);
			WindowEvent event = new WindowEvent(stageSelectSig, WindowEvent.WINDOW_CLOSE_REQUEST);
			stageSelectSig.fireEvent(event);
		}
	}

	//
	// -- Select all the check box of the screen
	//
	private EventHandler<ActionEvent> seleccionarTodo() {
		// Acts on data, the full list, so rows hidden by the filter are ticked or unticked too.
		return new EventHandler<ActionEvent>() {
			public void handle(ActionEvent evento) {
				CheckBox chk = (CheckBox)evento.getSource();  
				if(chk.isSelected()){		
					for (UserOrdenanza filaUserOrd:data) {
						filaUserOrd.setSelect(true);
					}
				}else{
					for (UserOrdenanza filaUserOrd:data) {
						filaUserOrd.setSelect(false);
					}
				}
			}
		};
	}

	public Stage getStageSelectSig() {
		return stageSelectSig;
	}

	public void setStageSelectSig(Stage stageSelectSig) {
		this.stageSelectSig = stageSelectSig;
	}
}
