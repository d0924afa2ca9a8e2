/*
 * Drives the modal window where the user ticks validators in a table and hands the chosen ones
 * back through the shared Util instance. The owner must call setStageSelectVal and then init. init
 * fetches the allowed validators, wraps each in an unticked UserOrdenanza, configures the columns,
 * and wires the buttons and the filter. The table rows are the same UserOrdenanza objects held in
 * allValidatorsOrdList, so ticks made in the table are what assign later reads. assign turns the
 * ticked users into maps, stores them in Util and requests the window to close.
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
import javafx.scene.control.TableColumn.CellDataFeatures;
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
 * Clase que controla la ventana seleccionar validador.
 * 
 * 
 */
public class SelectValidatorModalController implements Initializable {

	@FXML
	TableView<UserOrdenanza> tableValidators;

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

	/**
	 * Raw users returned by the circuit service; it stays null if the call fails.
	 */
	private List<User> allValidatorsList;

	/**
	 * Wrappers that pair each user with its selected flag; assign scans this list, not the
	 * filtered table items.
	 */
	private List<UserOrdenanza> allValidatorsOrdList = new ArrayList<>();

	private Util util = Util.getInstance();

	private GestionaTokenClient gestionaClient;

	/**
	 * Cleared by any service error in init, which then skips the column setup.
	 */
	private boolean contAfterEx = true;

	// Lista de usuarios para la tabla
	private ObservableList<UserOrdenanza> data = FXCollections.observableArrayList();

	private Stage stageSelectVal;

	/**
	 * Gets one map per ticked validator in assign, and is then copied into the list published to
	 * Util.
	 */
	private List<HashMap<String, String>> validatorsList = new ArrayList<>();

	ObservableList<HashMap<String, String>> listValidatorsSelected;

	/**
	 * Main constructor
	 */
	public SelectValidatorModalController() {
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Empties any selection still held in Util when the FXML loads, so stale choices do not
		// carry into this window.
		if (util.getListValidatorsSelected() != null) {
			util.getListValidatorsSelected().clear();
		}
	}

	/**
	 * Metodo para inicializar datos de la ventana.
	 */
	public void init() {

		gestionaClient = util.getGestionaTokenClient();

		buttonAssign.setFocusTraversable(false);
		linkReturn.setFocusTraversable(false);

		// In this class the bundle is used only to recognise the localized authorization message
		// inside a 403 error.
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		Image iconWindow = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image iconWindow2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image iconCorner = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));
		// stageSelectVal must have been set through setStageSelectVal before init, or these calls
		// fail with a NullPointerException.
		stageSelectVal.getIcons().add(iconWindow);
		stageSelectVal.getIcons().add(iconWindow2);
		stageSelectVal.getIcons().add(iconCorner);

		try {
			allValidatorsList = gestionaClient.getCircuitService().getAllowedValidatorsByNif("");

			// A null or empty result leaves the table empty rather than failing, and each user
			// starts unticked.
			if (allValidatorsList != null && allValidatorsList.size() > 0) {
				for (User user : allValidatorsList) {
					UserOrdenanza userOrd = new UserOrdenanza();
					userOrd.setUser(user);
					userOrd.setSelect(false);
					allValidatorsOrdList.add(userOrd);
				}
			}

			// The observable list copies the references, so the table rows and
			// allValidatorsOrdList share the same UserOrdenanza objects.
			data = FXCollections.observableArrayList(allValidatorsOrdList);
			tableValidators.setItems(data);
		} catch (GestionaException ex) {
			// Posibles respuestas que hay que tratar:

			switch (ex.getErrorCode()) {
			// On a 401 the authorization status is queried and turned into a login action, which
			// is stored before the auth error screen is shown.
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
				String details403 = ex.getDetails() == null ? ex.getMessage() : ex.getDetails();

				// When the text carries the localized authorization message, the 403 is handled
				// like a 401; the break inside the if leaves the switch, so only other 403s reach
				// the modal error.
				if (details403.contains(bundle.getString("message.error.auth"))) {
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
					util.goErrorAppModal(details403);
				} catch (IOException e) {

					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;

				break;
			// With no validators available no error screen is shown, and only the column setup
			// below is skipped.
			case 204:
				// no hay validadores disponibles
				contAfterEx = false;

				break;
			default:
				// Añadir al directorio de la aplicacion un html donde
				// se muestra el error, saliremos de la aplicacion y
				// abriremos ese html

				try {
					// Any other code shows the application error screen with the details, falling
					// back to the message, and sets the error flag in Util.
					String details = ex.getDetails() == null ? ex.getMessage() : ex.getDetails();

					util.goErrorApp(true, details);

				} catch (IOException io) {
					io.printStackTrace();
				}

				util.setErrorApp(true);

				contAfterEx = false;
			}
		}

		// Columns are configured only when the fetch succeeded, but the button and filter handlers
		// below are wired in every case.
		if (contAfterEx == true) {

			colName.setCellValueFactory(new Callback<CellDataFeatures<UserOrdenanza, String>, ObservableValue<String>>() {
				public ObservableValue<String> call(CellDataFeatures<UserOrdenanza, String> cellData) {
					// A fresh unbound property is built on each call, so the cell shows the name
					// as read at that moment.
					return new SimpleStringProperty(cellData.getValue().getUser().getName());
				}

			});
			colName.setCellFactory(new Callback<TableColumn<UserOrdenanza, String>, TableCell<UserOrdenanza, String>>() {

				@Override
				public TableCell<UserOrdenanza, String> call(TableColumn<UserOrdenanza, String> param) {

					TableCell<UserOrdenanza, String> cell = new TableCell<UserOrdenanza, String>() {
						@Override
						public void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);

							// Every cell, empty ones included, gets the same text colour and
							// underline; only the text depends on the item.
							setTextFill(Paint.valueOf("#00acef"));
							setStyle("-fx-underline:true");
							setText(item);
						}
					};

					return cell;
				}
			});

			// PropertyValueFactory resolves "select" to the row's selectProperty, so the check box
			// cell writes straight into the UserOrdenanza; both the column and the table must be
			// editable for the box to respond.
			colCheck.setCellValueFactory(new PropertyValueFactory<UserOrdenanza, Boolean>("select"));
			colCheck.setCellFactory(CheckBoxTableCell.forTableColumn(colCheck));
			colCheck.setEditable(true);

			tableValidators.setEditable(true);

			// Insertamos un check en la cabecera de la columna del check
			CheckBox chBox = new CheckBox();
			chBox.setUserData(colCheck);
			chBox.setOnAction(seleccionarTodo());
			chBox.setStyle("-fx-background-color:#FFFFFF;-fx-border-color: #ff6c00;-fx-border-width: 4px;");
			// The check box replaces the header graphic of the check column and ticks or unticks
			// every row through seleccionarTodo.
			colCheck.setGraphic(chBox);

			colGraph.setCellValueFactory(
					new Callback<CellDataFeatures<UserOrdenanza, Boolean>, ObservableValue<Boolean>>() {
						public ObservableValue<Boolean> call(CellDataFeatures<UserOrdenanza, Boolean> features) {
							// This is true for every real row; the value only serves to mark the
							// cell as non-empty.
							return new SimpleBooleanProperty(features.getValue() != null);
						}
					});

			colGraph.setCellFactory(
					new Callback<TableColumn<UserOrdenanza, Boolean>, TableCell<UserOrdenanza, Boolean>>() {

						@Override
						public TableCell<UserOrdenanza, Boolean> call(TableColumn<UserOrdenanza, Boolean> column) {
							// Each cell owns one ImageView that is set as its graphic once, and
							// updateItem only swaps its image.
							final ImageView imageview = new ImageView();
							TableCell<UserOrdenanza, Boolean> cell = new TableCell<UserOrdenanza, Boolean>() {
								@Override
								public void updateItem(Boolean check, boolean empty) {
									super.updateItem(check, empty);
									// The icon is loaded again from the classpath on every
									// non-empty update.
									if (!empty) {
										// The icon is drawn only in non-empty cells.
										Image image = new Image(getClass().getResourceAsStream("/img/user_peq.png"));
										imageview.setImage(image);
									} else {
										imageview.setImage(null);
									}
								}
							};
							cell.setGraphic(imageview);
							return cell;
						}
					});
		}

		buttonAssign.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {

				try {
					// I/O errors from assign are only printed.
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

		// Filtra la tabla segun el texto introducido
		textFilter.textProperty().addListener(new InvalidationListener() {
			public void invalidated(Observable observable) {

				// An empty filter restores the full list; otherwise rows match case-insensitively
				// as substrings, e.g. filter "ab" keeps "Cabo" and "ABAD" but not "Bea".
				if (textFilter.textProperty().get().isEmpty()) {
					tableValidators.setItems(data);
					return;
				}
				ObservableList<UserOrdenanza> tableItems = FXCollections.observableArrayList();
				ObservableList<TableColumn<UserOrdenanza, ?>> cols = tableValidators.getColumns();

				// The column is picked by its position in the table's column list, and its cell
				// value is the text that gets matched.
				TableColumn<UserOrdenanza, String> col = (TableColumn<UserOrdenanza, String>) cols.get(2);

				// The filter always runs over the full data list, so deleting characters widens
				// the result again.
				for (int i = 0; i < data.size(); i++) {

					if (col.getCellData(data.get(i)).toString().toLowerCase()
							.contains(textFilter.textProperty().get().toLowerCase())) {
						tableItems.add(data.get(i));
					}
				}

				// Filtered rows are the same objects as in data, so ticks made while filtering are
				// kept.
				tableValidators.setItems(tableItems);
			}
		});

	}

	/**
	 * Metodo para seleccionar todos los validadores de la tabla
	 */
	private EventHandler<ActionEvent> seleccionarTodo() {
		return new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Applies the header box state to every row in data, including rows the filter
				// hides.
				CheckBox chBox = (CheckBox) event.getSource();

				if (chBox.isSelected()) {
					for (UserOrdenanza userOrdenanza : data) {
						userOrdenanza.setSelect(true);
					}
				} else {
					for (UserOrdenanza userOrdenanza : data) {
						userOrdenanza.setSelect(false);
					}

				}
			}

		};
	}

	/**
	 * Metodo para cerrar la ventana al hacer click en el boton cancelar.
	 */
	public void cancel() {
		// Closes the stage directly, without firing a close request and without touching Util's
		// selection.
		stageSelectVal.close();
	}

	/**
	 * Metodo para asignar los validadores seleccionados al expediente.
	 * 
	 * @throws IOException
	 *             this exception is thrown.
	 */
	public void assign() throws IOException {
		// Recorremos la lista de validadores y construimos un mapa con
		// el nombre y el enlace de cada uno de los seleccionados.
		for (UserOrdenanza userOrd : allValidatorsOrdList) {
			// Reads the flag that the check box cell edits; ticked entries without a user are
			// skipped.
			if (userOrd.selectProperty().getValue()) {
				HashMap<String, String> userMap = new HashMap<>();
				if (userOrd.getUser() != null) {

					userMap.put("title", userOrd.getUser().getName());
					// href is the self entry of the user's links map.
					userMap.put("href", userOrd.getUser().getLinks().get("self"));
					userMap.put("rel", Constants.REL_VALUE_VALIDATOR);

					validatorsList.add(userMap);
				}
			}
		}

		ObservableList<HashMap<String, String>> validatorsSelected = FXCollections.observableArrayList(validatorsList);

		// Published to the shared Util instance; initialize clears it on the next load.
		util.setListValidatorsSelected(validatorsSelected);

		// A close request is fired instead of calling close, so handlers registered on the stage
		// for that event run as they would for a user close.
		WindowEvent windowEvent = new WindowEvent(stageSelectVal, WindowEvent.WINDOW_CLOSE_REQUEST);
		stageSelectVal.fireEvent(windowEvent);

	}

	// GETTERS AND SETTERS
	public Stage getStageSelectVal() {
		return stageSelectVal;
	}

	public void setStageSelectVal(Stage stageSelectVal) {
		this.stageSelectVal = stageSelectVal;
	}

	public ObservableList<HashMap<String, String>> getListValidatorsSelected() {
		return this.listValidatorsSelected;
	}

	public void setListValidatorsSelected(ObservableList<HashMap<String, String>> listValidatorsSelected) {
		this.listValidatorsSelected = listValidatorsSelected;
	}

}
