/*
 * Backs a modal window where the user picks users and groups to alert, each from its own
 * filterable table with checkboxes. setStageSelectAl must be called before init, because init adds
 * icons to that stage. init fetches the users and groups from the circuit service and wraps each
 * in a UserOrdenanza with its select flag off. It then builds the table columns, the select-all
 * header checkboxes, the text filters and the button handlers. assign turns the ticked rows into
 * title/href/rel maps, stores them in the shared Util instance, and asks the stage to close.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Group;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.domain.UserOrdenanza;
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

/**
 * A controller is meant for one window. Its wrapper lists, the observable lists and
 * selectedAlertables are filled once by init and read by assign.
 */
public class SelectAlertableModalController implements Initializable {

	@FXML
	TableView<UserOrdenanza> tableAlertables;

	@FXML
	TableColumn<UserOrdenanza, Boolean> colCheck;
	@FXML
	TableColumn<UserOrdenanza, String> colName;
	@FXML
	TableColumn<UserOrdenanza, Boolean> colGraph;
	
	@FXML
	TableView<UserOrdenanza> tableAlertablesGroups;
	
	@FXML
	TableColumn<UserOrdenanza, Boolean> colCheckGroups;
	@FXML
	TableColumn<UserOrdenanza, String> colNameGroups;
	@FXML
	TableColumn<UserOrdenanza, Boolean> colGraphGroups;

	@FXML
	Hyperlink linkReturn;
	@FXML
	Hyperlink buttonAssign;
	@FXML
	TextField textFilter;
	@FXML
	TextField textFilterGroups;
	
	/**
	 * Raw results from the circuit service. They stay null if the call throws.
	 */
	private List<User> allAlertablesUserList; 
	private List<Group> allAlertablesGroupList;
	/**
	 * Wrappers built from the raw lists. assign reads the select flags from these lists, not from
	 * the tables, so rows that the filter hides still count.
	 */
	private List<UserOrdenanza> allAlertablesOrdUsersList = new ArrayList<UserOrdenanza>();
	private List<UserOrdenanza> allAlertablesOrdGroupsList = new ArrayList<UserOrdenanza>();
	/**
	 * Shared singleton. It supplies the locale, the clients and the navigation helpers, and it
	 * receives the final selection.
	 */
	private Util util = Util.getInstance();
	private GestionaTokenClient gestionaClient;
	/**
	 * Cleared by any handled GestionaException. When false, init skips all column setup, but the
	 * buttons and filters are still wired.
	 */
	private boolean contAfterEx = true;

	/**
	 * Full, unfiltered row lists. The filters restore them when the text is emptied, and the
	 * select-all handlers act on them.
	 */
	private ObservableList<UserOrdenanza> dataUsers = FXCollections.observableArrayList();
	private ObservableList<UserOrdenanza> dataGroups = FXCollections.observableArrayList();
	private Stage stageSelectAl;
	
	/**
	 * Accumulates one map per ticked row, with keys title, href and rel, in the order users then
	 * groups.
	 */
	private List<HashMap<String, String>> selectedAlertables = new ArrayList<HashMap<String,String>>();

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		// Empties the selection left in Util by an earlier opening of this window, so cancelling
		// cannot hand back stale choices.
		if (util.getListAlertablesSelected() != null) {
			util.getListAlertablesSelected().clear();
		}
		
	}

	/**
	 * Must run after the FXML fields are injected and after setStageSelectAl. Otherwise
	 * stageSelectAl.getIcons() throws a NullPointerException.
	 */
	public void init() {
		buttonAssign.setFocusTraversable(false);

		// Needed only in the 403 branch, where the error detail is compared against the localized
		// message.error.auth text.
		ResourceBundle labels = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		
		gestionaClient = util.getGestionaTokenClient();
		
		String resourceLogoMain1 = "/img/logo_ventana1.png";
		String resourceLogoMain2 = "/img/logo_ventana2.png";
		String resourceLogoMain = "/img/logo_esquina.png";

		// IMAGENES VENTANA
		Image miImagen1 = new Image(getClass().getResourceAsStream(resourceLogoMain1));
		Image miImagen2 = new Image(getClass().getResourceAsStream(resourceLogoMain2));
		Image miImagen = new Image(getClass().getResourceAsStream(resourceLogoMain));
		// Three icons are added. The window system chooses among them by size.
		stageSelectAl.getIcons().add(miImagen1);
		stageSelectAl.getIcons().add(miImagen2);
		stageSelectAl.getIcons().add(miImagen);

		try {
			// If the user lookup throws, the group lookup never runs and both wrapper lists stay
			// empty.
			allAlertablesUserList = gestionaClient.getCircuitService().getAlertableUsersByNif("");
			allAlertablesGroupList = gestionaClient.getCircuitService().getAlertableGroupsByName("");

				// A null or empty result simply leaves the wrapper list empty, so the table shows
				// no rows rather than failing.
				if (allAlertablesUserList != null && allAlertablesUserList.size()>0) {
					for (User user : allAlertablesUserList) {
						UserOrdenanza userOrd = new UserOrdenanza();
						userOrd.setUser(user);
						userOrd.setSelect(false);
						allAlertablesOrdUsersList.add(userOrd);
					}
				}
				
				if (allAlertablesGroupList != null && allAlertablesGroupList.size()>0) {
					for (Group group : allAlertablesGroupList) {
						UserOrdenanza groupOrd = new UserOrdenanza();
						groupOrd.setGroup(group);
						groupOrd.setSelect(false);
						allAlertablesOrdGroupsList.add(groupOrd);
					}
				}
				

				// The new observable lists hold the same UserOrdenanza objects as the wrapper
				// lists. Ticking a checkbox in a table therefore changes the object that assign
				// later reads.
				dataUsers = FXCollections.observableArrayList(allAlertablesOrdUsersList);
				dataGroups = FXCollections.observableArrayList(allAlertablesOrdGroupsList);

				tableAlertables.setItems(dataUsers);
				tableAlertablesGroups.setItems(dataGroups);
				

		} catch (GestionaException e) {
			// The branch depends on the HTTP-style error code carried by the exception. Each
			// branch clears contAfterEx, so the column setup below is skipped.
			switch (e.getErrorCode()) {
			case 204:
				contAfterEx = false;
				break;

			case 401:
				// For 401, the authorization status is fetched and turned into a login action
				// before the auth error screen is shown.
				Response response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());

				Integer reqLogin = util.authStatus(response);
				util.setLoginAction(reqLogin);
				try {
					util.goErrorAuth();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				contAfterEx = false;
				break;

			case 403:
				// Comprobaremos si son errores de càracter funcional o errores de autenticaciòn
				String detailMessage = (e.getDetails() == null ? e.getMessage() : e.getDetails());
				
				// A 403 can be a login problem or a business rule. Only when the detail text
				// contains the localized auth message is it handled like a 401. Any other 403
				// opens a modal error with the detail text and marks the app as errored.
				if (detailMessage.contains(labels.getString("message.error.auth"))) {
					response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());

					reqLogin = util.authStatus(response);
					util.setLoginAction(reqLogin);
					try {
						util.goErrorAuth();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					contAfterEx = false;
				} else {					
					try {
						util.goErrorAppModal(detailMessage);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					util.setErrorApp(true);
					contAfterEx = false;
				}
				break;
				
			default:
			
				// The details are preferred over the message, as in the 403 branch. The non-modal
				// error screen is used here.
				String errMess = (e.getDetails() == null ? e.getMessage() : e.getDetails());
				try {
					util.goErrorApp(true, errMess);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				
				break;
			}
		}

		if (contAfterEx) {

			// A row holds either a user or a group. The name comes from whichever is set, so a row
			// with neither would throw.
			colName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<UserOrdenanza, String>, ObservableValue<String>>() {

				@Override
				public ObservableValue<String> call(TableColumn.CellDataFeatures<UserOrdenanza, String> param) {
					if (param.getValue().getUser()!= null) {
						return new SimpleStringProperty(param.getValue().getUser().getName());
					} else {
						return new SimpleStringProperty(param.getValue().getGroup().getName());
					}
				}
			});

			// Every cell, including empty filler rows, gets the blue underlined style. Empty cells
			// just show null text.
			colName.setCellFactory(new Callback<TableColumn<UserOrdenanza, String>, TableCell<UserOrdenanza, String>>() {

				@Override
				public TableCell<UserOrdenanza, String> call(TableColumn<UserOrdenanza, String> param) {
					TableCell<UserOrdenanza, String> cell = new TableCell<UserOrdenanza, String>() {

						@Override
						public void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);

							this.setTextFill(Paint.valueOf("#00acef"));
							this.setStyle("-fx-underline:true");
							setText(item);
						}

					};
					return cell;
				}
			});
			
			
			// PropertyValueFactory finds selectProperty() on UserOrdenanza, so the checkbox cell
			// stays bound to that property and writes ticks back to the row object.
			colCheck.setCellValueFactory(new PropertyValueFactory<UserOrdenanza, Boolean>("select"));
			colCheck.setCellFactory(CheckBoxTableCell.forTableColumn(colCheck));
			colCheck.setEditable(true);
			// CheckBoxTableCell only lets the user toggle when both the column and the table are
			// editable.
			tableAlertables.setEditable(true);

			CheckBox checkBox = new CheckBox();
			// The header checkbox carries its column as user data. The select-all handler does not
			// use it.
			checkBox.setUserData(colCheck);
			// The header checkbox replaces the column's graphic, and its action ticks or unticks
			// every row.
			checkBox.setOnAction(seleccionarTodoUsers());
			checkBox.setStyle("-fx-background-color:#FFFFFF;-fx-border-color: #ff6c00;-fx-border-width: 4px;");
			colCheck.setGraphic(checkBox);

			colGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<UserOrdenanza, Boolean>, ObservableValue<Boolean>>() {

				@Override
				public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<UserOrdenanza, Boolean> param) {
					// The value is true for any non-null row. It only exists so the cell has an
					// item, and the image is chosen by the cell factory.
					return new SimpleBooleanProperty(param.getValue() != null);
				}
			});

			colGraph.setCellFactory(new Callback<TableColumn<UserOrdenanza, Boolean>, TableCell<UserOrdenanza, Boolean>>() {

				@Override
				public TableCell<UserOrdenanza, Boolean> call(TableColumn<UserOrdenanza, Boolean> param) {
					// One ImageView is created per cell and reused across updateItem calls. The
					// image is set only when the cell holds a row.
					final ImageView imageview = new ImageView();
					TableCell<UserOrdenanza, Boolean> cell = new TableCell<UserOrdenanza, Boolean>() {

						@Override
						public void updateItem(Boolean item, boolean empty) {
							super.updateItem(item, empty);
							if (!empty) {
								// The user icon is loaded from the classpath on every non-empty
								// update.
								Image marcador = new Image(getClass().getResourceAsStream("/img/user_peq.png"));
								imageview.setImage(marcador);
							}
						}
					};

					cell.setGraphic(imageview);
					return cell;
				}
			});
			
			/***************************************************************************************
			 ***************************************************************************************
			 * 									GRUPOS
			 ***************************************************************************************
			 ***************************************************************************************/
			
			colNameGroups.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<UserOrdenanza, String>, ObservableValue<String>>() {

				@Override
				public ObservableValue<String> call(TableColumn.CellDataFeatures<UserOrdenanza, String> param) {
					// The same user-or-group name rule as the user table's name column.
					if (param.getValue().getUser()!= null) {
						return new SimpleStringProperty(param.getValue().getUser().getName());
					} else {
						return new SimpleStringProperty(param.getValue().getGroup().getName());
					}
				}
			});

			colNameGroups.setCellFactory(new Callback<TableColumn<UserOrdenanza, String>, TableCell<UserOrdenanza, String>>() {

				@Override
				public TableCell<UserOrdenanza, String> call(TableColumn<UserOrdenanza, String> param) {
					TableCell<UserOrdenanza, String> cell = new TableCell<UserOrdenanza, String>() {

						@Override
						public void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);

							this.setTextFill(Paint.valueOf("#00acef"));
							this.setStyle("-fx-underline:true");
							setText(item);
						}

					};
					return cell;
				}
			});
			
			colCheckGroups.setCellValueFactory(new PropertyValueFactory<UserOrdenanza, Boolean>("select"));
			// The cell factory is built from colCheck, not colCheckGroups.
			colCheckGroups.setCellFactory(CheckBoxTableCell.forTableColumn(colCheck));
			colCheckGroups.setEditable(true);
			tableAlertablesGroups.setEditable(true);

			CheckBox checkBoxGroups = new CheckBox();
			checkBoxGroups.setUserData(colCheck);
			checkBoxGroups.setOnAction(seleccionarTodoGroups());
			checkBoxGroups.setStyle("-fx-background-color:#FFFFFF;-fx-border-color: #ff6c00;-fx-border-width: 4px;");
			// The same select-all header as the user table, but wired to dataGroups.
			colCheckGroups.setGraphic(checkBoxGroups);

			colGraphGroups.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<UserOrdenanza, Boolean>, ObservableValue<Boolean>>() {

				@Override
				public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<UserOrdenanza, Boolean> param) {
					return new SimpleBooleanProperty(param.getValue() != null);
				}
			});

			colGraphGroups.setCellFactory(new Callback<TableColumn<UserOrdenanza, Boolean>, TableCell<UserOrdenanza, Boolean>>() {

				@Override
				public TableCell<UserOrdenanza, Boolean> call(TableColumn<UserOrdenanza, Boolean> param) {
					final ImageView imageview = new ImageView();
					TableCell<UserOrdenanza, Boolean> cell = new TableCell<UserOrdenanza, Boolean>() {

						@Override
						public void updateItem(Boolean item, boolean empty) {
							super.updateItem(item, empty);
							if (!empty) {
								// The group icon is loaded the same way the user icon is.
								Image marcador = new Image(getClass().getResourceAsStream("/img/grupo_peq.png"));
								imageview.setImage(marcador);
							}
						}
					};

					cell.setGraphic(imageview);
					return cell;
				}
			});
		
		}
		
		
		
		// Wired even when loading failed, so assign can run with empty lists and store an empty
		// selection.
		buttonAssign.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					assign();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		
		// Closes the stage directly, so nothing is written to Util. The selection stays as
		// initialize left it.
		linkReturn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				cancel();
			}
		});
		
		// Runs on every text change. Empty text restores the full list. Otherwise a new list is
		// built from dataUsers, so narrowing never compounds an earlier filter.
		textFilter.textProperty().addListener(new InvalidationListener() {
			
			@Override
			public void invalidated(Observable observable) {
				if (textFilter.textProperty().get().isEmpty()) {
					tableAlertables.setItems(dataUsers);
					return;
				}
				ObservableList<UserOrdenanza> filterableList = FXCollections.observableArrayList();
                ObservableList<TableColumn<UserOrdenanza, ?>> columns = tableAlertables.getColumns();
                

                // Collect the items whose value in this column contains the filter text, ignoring case.
                TableColumn column = columns.get(2);

                // Each row's value in the chosen column is read through that column's cell value
                // factory and lowercased, then tested with contains against the lowercased filter.
                // For example, the filter "ANA" matches "Mariana", since "mariana" contains "ana".
                for(int i=0; i< dataUsers.size(); i++) {
                	String cellValue = column.getCellData(dataUsers.get(i)).toString();
                	cellValue = cellValue.toLowerCase();
                	if(cellValue.contains(textFilter.textProperty().get().toLowerCase())) {	
                    	filterableList.add(dataUsers.get(i));
                    }
                }

                // Only the displayed list changes. Select flags on hidden rows are kept, and
                // assign still sees them.
                tableAlertables.setItems(filterableList);
			}
		});
		
		// The group filter follows the same rules as the user filter, reading column 1 of the
		// group table.
		textFilterGroups.textProperty().addListener(new InvalidationListener() {
			
			@Override
			public void invalidated(Observable observable) {
				if (textFilterGroups.textProperty().get().isEmpty()) {
					tableAlertablesGroups.setItems(dataGroups);
					return;
				}
				ObservableList<UserOrdenanza> filterableList = FXCollections.observableArrayList();
                ObservableList<TableColumn<UserOrdenanza, ?>> columns = tableAlertablesGroups.getColumns();
                

                // Collect the items whose value in this column contains the filter text, ignoring case.
                TableColumn column = columns.get(1);

                for(int i=0; i< dataGroups.size(); i++) {
                	String cellValue = column.getCellData(dataGroups.get(i)).toString();
                	cellValue = cellValue.toLowerCase();
                	if(cellValue.contains(textFilterGroups.textProperty().get().toLowerCase())) {	
                    	filterableList.add(dataGroups.get(i));
                    }
                }

                tableAlertablesGroups.setItems(filterableList);
			}
		});
	}
	
	public void cancel() {
		stageSelectAl.close();
	}
	
	/**
	 * Only rows whose select property is true produce a map. The title is the name, href is the
	 * self entry from the entity's links, and rel is user or group. The rel value follows
	 * whichever of user or group is set, not which list the row came from.
	 */
	public void assign() throws IOException {
		for (UserOrdenanza userOrd : allAlertablesOrdUsersList) {
			
			if (userOrd.selectProperty().getValue()) {
				HashMap<String, String> participant = new HashMap<String, String>();
				
				if (userOrd.getUser()!=null) {
					participant.put("title", userOrd.getUser().getName());
					participant.put("href", userOrd.getUser().getLinks().get("self"));
					participant.put("rel", "user");
					// selectedAlertables is a field and is never cleared, so calling assign twice on the
					// same controller adds the entries again.
					selectedAlertables.add(participant);
				} else {
					participant.put("title", userOrd.getGroup().getName());
					participant.put("href", userOrd.getGroup().getLinks().get("self"));
					participant.put("rel", "group");
					selectedAlertables.add(participant);
				}
			}
		}
		
		// The group list's wrappers were built with only a group set, so they take the else
		// branch.
		for (UserOrdenanza groupOrd : allAlertablesOrdGroupsList) {
			
			if (groupOrd.selectProperty().getValue()) {
				HashMap<String, String> participant = new HashMap<String, String>();
				
				if (groupOrd.getUser()!=null) {
					participant.put("title", groupOrd.getUser().getName());
					participant.put("href", groupOrd.getUser().getLinks().get("self"));
					participant.put("rel", "user");
					selectedAlertables.add(participant);
				} else {
					participant.put("title", groupOrd.getGroup().getName());
					participant.put("href", groupOrd.getGroup().getLinks().get("self"));
					participant.put("rel", "group");
					selectedAlertables.add(participant);
				}
			}
		}
		
		// The accumulated maps are copied into an observable list for Util, where the window that
		// opened this modal can read them.
		ObservableList<HashMap<String, String>> alertables = FXCollections.observableArrayList(selectedAlertables);
		
		util.setListAlertablesSelected(alertables);
		// A WINDOW_CLOSE_REQUEST is fired instead of calling close(), so any close-request handler
		// on the stage runs after the selection is stored.
		WindowEvent event = new WindowEvent(stageSelectAl, WindowEvent.WINDOW_CLOSE_REQUEST);
		stageSelectAl.fireEvent(event);
	}

	/**
	 * The handler follows the header checkbox's new state and sets every row in dataUsers. The
	 * bound checkbox cells then refresh through the select property.
	 */
	private EventHandler<ActionEvent> seleccionarTodoUsers() {
		return new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				CheckBox cb = ((CheckBox) actionEvent.getSource());
				if (cb.isSelected()) {
					for (UserOrdenanza userOrd : dataUsers) {
						userOrd.setSelect(true);
					}
				} else {
					for (UserOrdenanza userOrd : dataUsers) {
						userOrd.setSelect(false);
					}
				}

			}
		};
	}
	
	/**
	 * The same select-all logic, applied to dataGroups.
	 */
	private EventHandler<ActionEvent> seleccionarTodoGroups() {
		return new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent actionEvent) {
				CheckBox cb = ((CheckBox) actionEvent.getSource());
				if (cb.isSelected()) {
					for (UserOrdenanza userOrd : dataGroups) {
						userOrd.setSelect(true);
					}
				} else {
					for (UserOrdenanza userOrd : dataGroups) {
						userOrd.setSelect(false);
					}
				}

			}
		};
	}

	public Stage getStageSelectAl() {
		return stageSelectAl;
	}

	/**
	 * Must be called before init.
	 */
	public void setStageSelectAl(Stage stageSelectAl) {
		this.stageSelectAl = stageSelectAl;
	}
}
