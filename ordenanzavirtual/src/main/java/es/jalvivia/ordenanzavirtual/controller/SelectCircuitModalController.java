/*
 * Drives a modal window that lists circuits from the Gestiona token client, narrows them with a
 * text filter and picks one when a row is selected. After the FXML loader calls initialize, the
 * owner must call setStageSelectCircuit and only then init, because init adds icons to that stage
 * and wires every handler. The full list is fetched once, and all filtering runs in memory against
 * it. Selecting a row stores the circuit in the shared Util instance and raises a close request on
 * the stage, while the return link closes the stage directly.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Circuit;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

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
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

/**
 * Define la lógica de la ventana modal de selección de circuitos.
 */

public class SelectCircuitModalController implements Initializable {

	// Tabla y columnas
	@FXML
	TableView<Circuit> tableCircuits;

	@FXML
	TableColumn<Circuit, Boolean> colGraph;

	@FXML
	TableColumn<Circuit, String> colName;

	// Resto de componentes
	@FXML
	Hyperlink linkReturn;

	@FXML
	Hyperlink buttonAssign;

	@FXML
	TextField textFilter;

	/**
	 * Full result of the single service call; data is built from it and the filter never fetches
	 * again.
	 */
	private List<Circuit> allCircuitsList;

	private Util util = Util.getInstance();

	private GestionaTokenClient gestionaClient;

	/**
	 * Starts true and is only ever set to false, by each handled error branch; when false, the
	 * column factories below are not installed.
	 */
	private boolean contAfterEx = true;

	// Lista de circuitos a mostrar en la tabla
	private ObservableList<Circuit> data = FXCollections.observableArrayList();

	/**
	 * Must be set through setStageSelectCircuit before init runs, because init and both close
	 * paths use it.
	 */
	private Stage stageSelectCircuit;

	private List<Circuit> circuitList;

	@Override
	public void initialize(URL url, ResourceBundle resources) {

		// init fetches the client again, so the client used is whatever Util holds when init runs.
		gestionaClient = util.getGestionaTokenClient();

	}

	/**
	 * Carga los circuitos en la tabla y define las acciones de la ventana.
	 */

	public void init() {

		// Cargamos el cliente de gestión de circuitos
		gestionaClient = util.getGestionaTokenClient();

		// La acción de asignar circuitos está desactivada de partida
		buttonAssign.setVisible(false);

                // Loaded before the service call because the 403 branch compares the error details
                // against a localized message from this bundle.
                ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
                
                // Logo de la ventana
                Image logoVentana1 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana1.png"));
                Image logoVentana2 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana2.png"));
                Image logoEsquina = new Image(this.getClass().getResourceAsStream("/img/logo_esquina.png"));
                stageSelectCircuit.getIcons().add(logoVentana1);
                stageSelectCircuit.getIcons().add(logoVentana2);
                stageSelectCircuit.getIcons().add(logoEsquina);

		// If this call throws, data keeps its empty initial list and the table gets no items, so
		// the filter later searches nothing.
		try {
			// La llamada al servicio obtiene el listado completo y se almacena.
			// El filtrado se hace sobre ese resultado (en memoria).
			allCircuitsList = gestionaClient.getCircuitService().getFilteredCircuits(null);

			// La lista de datos se rellena al comienzo con el mismo listado completo
			data = FXCollections.observableArrayList(allCircuitsList);
			tableCircuits.setItems(data);

		} catch (GestionaException clientEx) {

			// Only 204 ends quietly; 401, and a 403 whose details match the localized
			// authorization text, refresh the login action and open the authorization error
			// screen; other 403s and all remaining codes show an application error and set the
			// error flag.
			switch (clientEx.getErrorCode()) {
			case 204:
				contAfterEx = false;
				break;
			case 401:
				Response authStatusResponse = util.getGestionaAddonClient()
						.getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer loginAction = util.authStatus(authStatusResponse);
				util.setLoginAction(loginAction);
				try {
					util.goErrorAuth();
				} catch (IOException e) {
					e.printStackTrace();
				}
				contAfterEx = false;
				break;
			case 403:
				String details = clientEx.getDetails() != null ? clientEx.getDetails() : clientEx.getMessage();
				// When the details carry the localized authorization text, the 403 is handled like
				// a 401; otherwise the details go to a modal error window.
				if (details.contains(bundle.getString("message.error.auth"))) {
					authStatusResponse = util.getGestionaAddonClient()
							.getAuthorizationStatus(util.getUrlToValidateStatus());
					loginAction = util.authStatus(authStatusResponse);
					util.setLoginAction(loginAction);
					try {
						util.goErrorAuth();
					} catch (IOException e) {
						e.printStackTrace();
					}
					contAfterEx = false;
					break;
				} else {
					try {
						util.goErrorAppModal(details);
					} catch (IOException e) {
						e.printStackTrace();
					}
					util.setErrorApp(true);
					contAfterEx = false;
					break;
				}
			default:
				try {
					String msgGen = clientEx.getDetails() != null ? clientEx.getDetails() : clientEx.getMessage();
					util.goErrorApp(true, msgGen);
				} catch (IOException e) {
					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}

		}

		// Skipped after any handled error, leaving both columns without the custom value and cell
		// factories.
		if (contAfterEx) {

			// Definiendo como funciona la columna del nombre
			colName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Circuit, String>, ObservableValue<String>>() { // Los
																																	// datos
																																	// de
																																	// la
																																	// columna

					@Override
					public ObservableValue<String> call(TableColumn.CellDataFeatures<Circuit, String> cellData) {
						return new SimpleStringProperty(cellData.getValue().getName());
					}
				});

			// Every name cell is drawn blue and underlined so names look like links, since
			// selecting a row picks that circuit.
			colName.setCellFactory(new Callback<TableColumn<Circuit, String>, TableCell<Circuit, String>>() {

				@Override
				public TableCell<Circuit, String> call(TableColumn<Circuit, String> column) {
					return new TableCell<Circuit, String>() {
						@Override
						public void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							setTextFill(Paint.valueOf("#00acef"));
							setStyle("-fx-underline:true");
							setText(item);
						}
					};
				}

			});

			// Definiendo como funciona la columna del candado
			colGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Circuit, Boolean>, ObservableValue<Boolean>>() {

				@Override
				public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<Circuit, Boolean> cellData) {
					// The lock column's value is the circuit's blockEdit flag; the cell factory
					// below turns true into the lock image.
					return new SimpleBooleanProperty(cellData.getValue().getBlockEdit());

				}

			});

			colGraph.setCellFactory(new Callback<TableColumn<Circuit, Boolean>, TableCell<Circuit, Boolean>>() {

				@Override
				public TableCell<Circuit, Boolean> call(TableColumn<Circuit, Boolean> col) {

					// One ImageView per cell, set once as its graphic; updateItem only swaps the
					// image, so a reused cell must clear it.
					final ImageView imageview = new ImageView();

					TableCell<Circuit, Boolean> cell = new TableCell<Circuit, Boolean>() {
						@Override
						public void updateItem(Boolean item, boolean empty) {
							super.updateItem(item, empty);
							if (!empty && item) {
								// The image is read from the classpath on every update of a locked
								// row, not kept between updates.
								Image image = new Image(this.getClass().getResourceAsStream("/img/candado.png"));
								imageview.setImage(image);
							} else {
								// La celda se reutiliza: se quita el candado de filas no bloqueadas
								imageview.setImage(null);
							}
						}
					};
					cell.setGraphic(imageview);
					return cell;
				}

			});

		}

		// Any selection change stores the new value, cast to Circuit, in Util and calls assign at
		// once, so a single click ends the dialog.
		tableCircuits.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				try {
					util.setSelectedCircuit((Circuit) newValue);
					assign();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		/*
		 * ACCIONES DE LOS LINK
		 */
		linkReturn.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				cancel();
			}
		});

		// Acción del campo de búsqueda
		textFilter.textProperty().addListener(new InvalidationListener() {

			@Override
			public void invalidated(Observable observable) {

				// An empty field puts back the original data list itself rather than a copy.
				if (textFilter.textProperty().get().isEmpty()) {

					tableCircuits.setItems(data);

				} else {

					ObservableList<Circuit> tableItems = FXCollections.observableArrayList();

					// Index 1 is taken to be the name column; getCellData goes through its value
					// factory, so this reads the circuit name, and reordering the columns would
					// match a different one.
					TableColumn column = tableCircuits.getColumns().get(1);

					// Always scans the full data list, so deleting characters widens the result
					// again instead of filtering the previous result.
					for (int i = 0; i < data.size(); i++) {

						// Case-insensitive substring match: with text "Lab", the name "Circuito
						// Laboral" becomes "circuito laboral", which contains "lab", so the row is
						// kept.
						if (column.getCellData(data.get(i)).toString().toLowerCase()
								.contains(textFilter.textProperty().get().toLowerCase())) {

							tableItems.add(data.get(i));
						}
					}

					tableCircuits.setItems(tableItems);

				}

			}
		});

	}

	// Cancelar la operación
	public void cancel() {
		// Stage.close does not fire WINDOW_CLOSE_REQUEST, so a close-request handler on the stage
		// does not run on cancel.
		stageSelectCircuit.close();
	}

	// Asignar el circuito seleccionado
	public void assign() throws IOException {
		// Firing a close request instead of calling close lets any onCloseRequest handler on the
		// stage run and read the circuit already stored in Util.
		WindowEvent event = new WindowEvent(stageSelectCircuit, WindowEvent.WINDOW_CLOSE_REQUEST);
		stageSelectCircuit.fireEvent(event);
	}

	public Stage getStageSelectCircuit() {
		return stageSelectCircuit;
	}

	public void setStageSelectCircuit(Stage stageSelectCircuit) {
		this.stageSelectCircuit = stageSelectCircuit;
	}

}
