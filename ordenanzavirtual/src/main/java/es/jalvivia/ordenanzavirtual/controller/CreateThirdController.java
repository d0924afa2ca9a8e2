package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Province;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.RoadType;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

/**
 *
 * Controller de la vista CreateThird
 *
 */
public class CreateThirdController implements Initializable {

	/* Atributos de la clase */

	/**
	 * Id del combo del tipo de persona
	 */
	@FXML
	ComboBox comboPersonType;

	/**
	 * Id del combo del tipo de documento identificativo
	 */
	@FXML
	ComboBox comboId;

	/**
	 * Id del combo del tipo de notificacion
	 */
	@FXML
	ComboBox comboNotType;

	/**
	 * Id del combo del tipo de via
	 */
	@FXML
	ComboBox comboStreet;

	/**
	 * Id del combo de la region/provincia
	 */
	@FXML
	ComboBox comboRegion;

	/**
	 * Id del campo de texto del documento identificativo
	 */
	@FXML
	TextField textId;

	/**
	 * Id del campo de texto del nombre
	 */
	@FXML
	TextField textName;

	/**
	 * Id del campo de texto del celular
	 */
	@FXML
	TextField textCell;

	/**
	 * Id del campo de texto del telefono
	 */
	@FXML
	TextField textPhone;

	/**
	 * Id del campo de texto del fax
	 */
	@FXML
	TextField textFax;

	/**
	 * Id del campo de texto del email
	 */
	@FXML
	TextField textMail;

	/**
	 * Id del campo de texto de la dirrecion
	 */
	@FXML
	TextField textAddress;

	/**
	 * Id del campo de texto del numero de vivienda
	 */
	@FXML
	TextField textNumber;

	/**
	 * Id del campo de texto de la extension
	 */
	@FXML
	TextField textExtra;

	/**
	 * Id del campo de texto del codigo postal
	 */
	@FXML
	TextField textZipCode;

	/**
	 * Id del campo de texto de la ciudad
	 */
	@FXML
	TextField textTown;

	/**
	 * Id del campo de texto del pais
	 */
	@FXML
	TextField textCountry;

	/**
	 * Id del link de volver
	 */
	@FXML
	Hyperlink linkReturn;

	/**
	 * Id del boton de crear
	 */
	@FXML
	Button buttonCreate;

	/**
	 * Id de la etiqueta de aviso para el id
	 */
	@FXML
	Label labelId;

	/**
	 * Id de la etiqueta de aviso para el nombre
	 */
	@FXML
	Label labelName;

	/**
	 * Id de la etiqueta de aviso para el celular
	 */
	@FXML
	Label labelCell;

	/**
	 * Id de la etiqueta de aviso para el telefono
	 */
	@FXML
	Label labelPhone;

	/**
	 * Id de la etiqueta de aviso para el fax
	 */
	@FXML
	Label labelFax;

	/**
	 * Id de la etiqueta de aviso para el email
	 */
	@FXML
	Label labelMail;

	/**
	 * Id de la etiqueta de aviso para la dirrecion
	 */
	@FXML
	Label labelAddress;

	/**
	 * Id de la etiqueta de aviso para el numero de vivienda
	 */
	@FXML
	Label labelNumber;

	/**
	 * Id de la etiqueta de aviso para la extension
	 */
	@FXML
	Label labelExtra;

	/**
	 * Id de la etiqueta de aviso para el codigo postal
	 */
	@FXML
	Label labelZipCode;

	/**
	 * Id de la etiqueta de aviso para la ciudad
	 */
	@FXML
	Label labelTown;

	/**
	 * Id de la etiqueta de aviso para el pais
	 */
	@FXML
	Label labelCountry;

	/**
	 * Id de la etiqueta de aviso para el tipo de via
	 */
	@FXML
	Label labelRoadType;

	/**
	 * Id de la etiqueta de aviso para la region/provincia
	 */
	@FXML
	Label labelRegion;

	/**
	 * Id de la etiqueta de aviso para el NIF
	 */
	@FXML
	Label labelErrorNif;

	/**
	 * Ventana que contiene la vista
	 */
	private Stage stageCreateThird;

	/**
	 * Objeto con los datos auxiliares
	 */
	private Util util = Util.getInstance();

	/**
	 * Boolean para controlar las continuaciones tras llamadas al servicio
	 */
	private boolean contAfterEx = true;

	/**
	 * Cliente de Gestiona
	 */
	private GestionaTokenClient gestionaClient;

	/**
	 * Lista de provincias
	 */
	private List<Province> listProvince;

	/**
	 * Lista de tipos de via
	 */
	private List<RoadType> listRoadType;

	/**
	 * Mapa de id's de tipos de documentos identificativos cargados desde Constants
	 */
	private HashMap<String, String> nifTypes; // Id's tipos de documentos identificativos

	/**
	 * Mapa de id's de tipos de notificaciones cargados desde Constants
	 */
	private HashMap<String, String> notChannelTypes; // Id's tipos de notificaciones

	/**
	 * Mapa de id's de tipos de persona cargados desde Constants
	 */
	private HashMap<String, String> personTypes; // Id's tipos de personas

	/**
	 * Escena de la ventana
	 */
	private Scene sceneCreateThird;

	/**
	 * Nombres para cada tipo de persona
	 */
	private ObservableList<String> dataComboPersonType = FXCollections.observableArrayList();

	/**
	 * Nombres para cada tipo de documento identificativo
	 */
	private ObservableList<String> dataComboId = FXCollections.observableArrayList();

	/**
	 * Nombres para cada tipo de notificacion
	 */
	private ObservableList<String> dataComboNotType = FXCollections.observableArrayList();

	/**
	 * Nombres para cada tipo de via
	 */
	private ObservableList<RoadType> dataComboStreet = FXCollections.observableArrayList();

	/**
	 * Nombres para cada region/provincia
	 */
	private ObservableList<Province> dataComboRegion = FXCollections.observableArrayList();

	/*
	 * (non-Javadoc)
	 *
	 * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Cuando el cursor este sobre el boton de crear
		buttonCreate.setOnMouseEntered(new EventHandler() {
			// This handler uses sceneCreateThird, so setSceneCreateThird must have been called
			// before the pointer can reach the button.
			@Override
			public void handle(Event event) {
				// Cambiar el cursor a mano
				sceneCreateThird.setCursor(Cursor.HAND);
			}
		});

		// Cuando el cursor salga del boton de crear
		buttonCreate.setOnMouseExited(new EventHandler() {
			@Override
			public void handle(Event event) {
				// Cambiar el cursor a normal
				sceneCreateThird.setCursor(Cursor.DEFAULT);
			}
		});

		// Ocultamos la etiqueta de aviso sobre el NIF
		labelErrorNif.setVisible(false);

		// Instanciar el cliente de Gestiona
		gestionaClient = util.getGestionaTokenClient();

		// Obtener las regiones/provincias
		listProvince = gestionaClient.getProvinces();

		// Crea un elemento inicial para el combo y lo agrega a la lista de regiones/provincias
		Province elemento = new Province();
		// The NO_SELECT code marks this blank first entry as "nothing chosen". Validation of a
		// paper notification rejects it, and create() leaves the province unset when it is
		// selected.
		elemento.setCode("NO_SELECT");
		elemento.setName("");
		listProvince.add(0, elemento);

		// Obtener los tipos de vias
		try {
			listRoadType = gestionaClient.getRoadTypes();
			// Crea un elemento inicial para el combo y lo agrega a la lista de tipos de viases
			RoadType elementoRoad = new RoadType();
			// This is the same NO_SELECT placeholder idea as for provinces. It is added only when
			// the road types load. If the service throws, the list stays empty with no
			// placeholder.
			elementoRoad.setCode("NO_SELECT");
			elementoRoad.setDescription("");
			listRoadType.add(0, elementoRoad);
		} catch (GestionaException e) {
			// Si el servicio falla devovlemos la lista vacia
			listRoadType = new ArrayList<>();
		}

		// Cargar la lista de tipos de personas desde Constants
		personTypes = Constants.personTypes;
		// Cargar la lista de tipos de documentos identificativos desde Constants
		nifTypes = Constants.nifTypes;
		// Cargar la lista de tipos de notificacion desde Constants
		notChannelTypes = Constants.notificationChannelTypes;

		// Agregar todos los nombres de tipos de personas de los id's a un observableList
		dataComboPersonType = FXCollections.observableArrayList(personTypes.values());
		// Poblar el combo de tipos de personas con el observableList
		comboPersonType.setItems(dataComboPersonType);
		// Cambiar el CellFactory del combo para cambiar el formato del texto
		comboPersonType.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {

				// Empty cells get an empty text so a reused cell does not keep the text of a
				// previous item.
				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (empty) {
							setText("");
						} else {
							setText(item);
						}
						// Cambiar el estilo del comboBox
						setStyle("-fx-font-family: 'Open Sans Light';-fx-font-size:14pt;");
					}
				};
			}
		});
		// Seleccionar el elemento "FISICO"
		comboPersonType.getSelectionModel().select(personTypes.get("PHISIC"));

		// Agregar todos los nombres de tipos de docuemntos identificativos de los id's a un observableList
		nifTypes.remove("NONE");
		// The NONE entry was removed just above from the map taken from Constants, so it is not
		// offered in the combo. The map is the same object as Constants.nifTypes, so the removal
		// also affects every other reader of that field.
		dataComboId = FXCollections.observableArrayList(nifTypes.values());
		// Poblar el combo de tipos de documentos con el observableList
		comboId.setItems(dataComboId);
		// Cambiar el CellFactory del combo para cambiar el formato del texto
		comboId.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {

				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (empty) {
							setText("");
						} else {
							setText(item);
						}
						// Cambiar el estilo del comboBox
						setStyle("-fx-font-family: 'Open Sans Light';-fx-font-size:14pt;");
					}
				};
			}
		});
		// Seleccionar el elemento "NIF"
		comboId.getSelectionModel().select(nifTypes.get("NIF"));

		// Agregar todos los nombres de tipos de notificacion de los id's a un observableList
		dataComboNotType = FXCollections.observableArrayList(notChannelTypes.values());
		// Poblar el combo de tipos de notificacion con el observableList
		comboNotType.setItems(dataComboNotType);
		// Cambiar el CellFactory del combo para cambiar el formato del texto
		comboNotType.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {

				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (empty) {
							setText("");
						} else {
							setText(item);
						}
						// Cambiar el estilo del comboBOx
						setStyle("-fx-font-family: 'Open Sans Light';-fx-font-size:14pt;");
					}
				};
			}
		});

		// Agregar todos los nombres de las provincias de los ids en un observableList
		dataComboRegion = FXCollections.observableArrayList(listProvince);
		// Poblar el combo de regiones/provincias con el observableList
		comboRegion.setItems(dataComboRegion);
		// Cambiar el CellFactory del combo para cambiar el formato del texto
		comboRegion.setCellFactory(new Callback<ListView<Province>, ListCell<Province>>() {
			@Override
			public ListCell<Province> call(ListView<Province> param) {

				return new ListCell<Province>() {
					@Override
					protected void updateItem(Province item, boolean empty) {
						super.updateItem(item, empty);

						if (empty) {
							setText("");
						} else {
							setText(item.getName());
						}
						// Cambiar el estilo del comboBox
						setStyle("-fx-font-family: 'Open Sans Light';-fx-font-size:14pt;");
					}
				};
			}
		});

		// Cambiar el ButtonCell del combo para cambiar el formato del texto
		comboRegion.setButtonCell(new ListCell<Province>() {
			@Override
			protected void updateItem(Province item, boolean empty) {
				super.updateItem(item, empty);

				// The button cell shows the selected province's name. For the placeholder this is
				// the empty string, so the combo looks blank until a real province is picked.
				if (item != null) {
					setText(item.getName());
				} else {
					setText(null);
				}
			}
		});

		// Agregar todos los nombres de los tipos de vias de los ids en un observableList
		dataComboStreet = FXCollections.observableArrayList(listRoadType);
		// Poblar el combo de los tipos de vias con el observableList
		comboStreet.setItems(dataComboStreet);
		// Cambiar el CellFactory del combo para cambiar el formato del texto
		comboStreet.setCellFactory(new Callback<ListView<RoadType>, ListCell<RoadType>>() {
			@Override
			public ListCell<RoadType> call(ListView<RoadType> param) {

				return new ListCell<RoadType>() {
					@Override
					protected void updateItem(RoadType item, boolean empty) {
						super.updateItem(item, empty);

						if (empty) {
							setText("");
						} else {
							setText(item.getDescription());
						}
						// Cambiar el estilo del comboBOx
						setStyle("-fx-font-family: 'Open Sans Light';-fx-font-size:14pt;");
					}
				};
			}
		});

		// Cambiar el ButtonCell del combo para cambiar el formato del texto
		comboStreet.setButtonCell(new ListCell<RoadType>() {
			@Override
			protected void updateItem(RoadType item, boolean empty) {
				super.updateItem(item, empty);

				if (item != null) {
					setText(item.getDescription());
				} else {
					setText(null);
				}
			}
		});

		// Seleccionar el primer elemento de cada combo
		comboNotType.getSelectionModel().selectFirst();
		// With the placeholders at index 0, selecting the first entry starts both combos on
		// "nothing chosen". The province list always has that placeholder. The road type list has
		// it only when loading succeeded.
		comboStreet.getSelectionModel().selectFirst();
		comboRegion.getSelectionModel().selectFirst();

		// Cuando se pulse el link de volver a la pantalla anterior
		linkReturn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Llama al metodo con la accion a realizar
				cancel();
			}
		});

		// Cuando se pulse el boton de crear
		buttonCreate.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Llama al metodo con la accion a realizar
				create();
			}
		});
	}

	/**
	 *
	 * Metodo que se ejecuta tras renderizar la vista
	 *
	 */
	public void onInit() {
		// Carga las imagenes para los iconos de la aplicacion desde el directorio resources
		Image logoWindow1 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image logoWindow2 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image logoCorner = new Image(this.getClass().getResourceAsStream("/img/logo_esquina.png"));

		// Asignar las imagenes como iconos de la aplicacion
		stageCreateThird.getIcons().add(logoWindow1);
		stageCreateThird.getIcons().add(logoWindow2);
		stageCreateThird.getIcons().add(logoCorner);
	}

	public Stage getStageCreateThird() {
		return stageCreateThird;
	}

	public void setStageCreateThird(Stage stageCreateThird) {
		this.stageCreateThird = stageCreateThird;
	}

	/**
	 *
	 * Metodo que cierra la ventana de crear
	 *
	 */
	public void cancel() {
		// close() hides the stage directly and does not fire WINDOW_CLOSE_REQUEST. Unlike a
		// successful create, any close-request handler on the stage is not run here.
		stageCreateThird.close();
	}

	/**
	 *
	 * Metodo que se encarga de crear un interesado en el servicio
	 *
	 */
	public void create() {
		// Flag para decidir si se ha validado correctamente
		int validado = 1;
		ThirdParty tercero; // Interesado

		// Obtener el resource bundle con los textos de la aplicacion en el idioma seleccionado
		ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources", util.getLocale());

		// Obtener los valores seleccionados en cada combo
		String tipoNot = (String) comboNotType.getSelectionModel().getSelectedItem();
		// Obtener la clave del tipo con respecto al elemento seleccionado
		String notTypeCode = util.returnKeyFromValue(tipoNot, notChannelTypes);

		// The combos are raw types, so the selected item must be cast. The display name is then
		// mapped back to its key by a reverse lookup in the same map that filled the combo.
		String tipoId = (String) comboId.getSelectionModel().getSelectedItem();
		// Obtener la clave del tipo con respecto al elemento seleccionado
		String idTypeCode = util.returnKeyFromValue(tipoId, nifTypes);

		String tipoPer = (String) comboPersonType.getSelectionModel().getSelectedItem();
		// Obtener la clave del tipo con respecto al elemento seleccionado
		String personTypeCode = util.returnKeyFromValue(tipoPer, personTypes);

		// Ocultar el texto de error para el NIF
		labelErrorNif.setVisible(false);
		// Eliminar el estilo de error de cada etiqueta
		labelId.getStyleClass().remove("errorLabel");
		// Error styles from a previous attempt are cleared first, so only the problems found in
		// this run stay marked.
		labelName.getStyleClass().remove("errorLabel");
		labelAddress.getStyleClass().remove("errorLabel");
		labelCountry.getStyleClass().remove("errorLabel");
		labelMail.getStyleClass().remove("errorLabel");
		labelTown.getStyleClass().remove("errorLabel");
		labelZipCode.getStyleClass().remove("errorLabel");
		labelRegion.getStyleClass().remove("errorLabel");
		labelRoadType.getStyleClass().remove("errorLabel");

		// Eliminar el estilo de error de cada TextField
		textId.getStyleClass().remove("errorText");
		// ObservableList.remove drops only one occurrence of the class. This add puts the normal
		// class back for every field validated below.
		textId.getStyleClass().add("textNormal");

		textName.getStyleClass().remove("errorText");
		textName.getStyleClass().add("textNormal");

		textAddress.getStyleClass().remove("errorText");
		textAddress.getStyleClass().add("textNormal");

		textCountry.getStyleClass().remove("errorText");
		textCountry.getStyleClass().add("textNormal");

		textMail.getStyleClass().remove("errorText");
		textMail.getStyleClass().add("textNormal");

		textTown.getStyleClass().remove("errorText");
		textTown.getStyleClass().add("textNormal");

		textZipCode.getStyleClass().remove("errorText");
		textZipCode.getStyleClass().add("textNormal");

		/*	 VALIDACION DE DATOS COMUNES A TODOS LOS TIPOS DE NOTIFICACION	*/

		// Validacion del DNI
		if (textId == null || textId.getText() == null || textId.getText().isEmpty()) {
			// An empty identifier fails here. The format checks further down run only when text is
			// present, so an empty field never shows the NIF/NIE/CIF message.
			validado = 0;
			labelId.getStyleClass().add("errorLabel");

			textId.getStyleClass().remove("textNormal");
			textId.getStyleClass().add("errorText");
		}

		// Validacion del nombre
		if (textName == null || textName.getText() == null || textName.getText().isEmpty()) {
			validado = 0;
			labelName.getStyleClass().add("errorLabel");

			textName.getStyleClass().add("errorText");
			textName.getStyleClass().remove("textNormal");
		}

		/*	 VALIDACION DE DATOS COMUNES SI LA NOTIFICACION ES EN PAPEL  O ELECTRONICA */

		// Validacion del tipo de notificacion PAPEL

		if (notTypeCode.equals("PAPER")) {
			// Validacion de la direccion
			if (textAddress == null || textAddress.getText() == null || textAddress.getText().isEmpty()) {
				// Address, country, town, zip code, province and road type are required only when
				// the notification channel key is PAPER.
				validado = 0;
				labelAddress.getStyleClass().add("errorLabel");

				textAddress.getStyleClass().add("errorText");
				textAddress.getStyleClass().remove("textNormal");
			}

			// Validacion del pais
			if (textCountry == null || textCountry.getText() == null || textCountry.getText().isEmpty()) {
				validado = 0;
				labelCountry.getStyleClass().add("errorLabel");

				textCountry.getStyleClass().add("errorText");
				textCountry.getStyleClass().remove("textNormal");
			}

			// Validacion de la poblacion
			if (textTown == null || textTown.getText() == null || textTown.getText().isEmpty()) {
				validado = 0;
				labelTown.getStyleClass().add("errorLabel");

				textTown.getStyleClass().add("errorText");
				textTown.getStyleClass().remove("textNormal");
			}

			// Validacion del codigo postal
			if (textZipCode == null || textZipCode.getText() == null || textZipCode.getText().isEmpty()) {
				validado = 0;
				labelZipCode.getStyleClass().add("errorLabel");

				textZipCode.getStyleClass().add("errorText");
				textZipCode.getStyleClass().remove("textNormal");
			}

			// Validacion de la region/provincia
			if (((Province) comboRegion.getSelectionModel().getSelectedItem()).getCode().equals("NO_SELECT")) {
				validado = 0;
				labelRegion.getStyleClass().add("errorLabel");
			}

			// Validacion del tipo de via
			// With no road types loaded nothing can be selected, which fails like the placeholder.
			if (comboStreet.getSelectionModel().getSelectedItem() == null || ((RoadType) comboStreet.getSelectionModel().getSelectedItem()).getCode().equals("NO_SELECT")) {
				validado = 0;
				labelRoadType.getStyleClass().add("errorLabel");
			}
		}

		// Validacion del tipo de notificacion TELEMATICA
		if (notTypeCode.equals("TELEMATIC")) {
			// Validacion del correo con respecto al tipo de notificacion
			if (textMail == null || textMail.getText() == null || textMail.getText().isEmpty()) {
				// The email is required only for the TELEMATIC channel. Other channel keys add no
				// extra checks.
				validado = 0;
				labelMail.getStyleClass().add("errorLabel");

				textMail.getStyleClass().add("errorText");
				textMail.getStyleClass().remove("textNormal");
			}
		}

		/*	 VALIDACION DE DOCUMENTOS IDENTIFICATIVOS	*/

		// Si el DNI no esta vacio
		if (textId != null && textId.getText() != null && !textId.getText().isEmpty()) {
			// Si el tipo de ID es NIF
			if (idTypeCode.equals("NIF")) {
				// Validar el formato del NIF
				if (!util.isNifValido(textId.getText())) {
					// The label text comes from the ApplicationResources bundle in the user's
					// locale, so the message matches the selected language.
					labelErrorNif.setText(rb.getString("errors.nif"));
					labelErrorNif.setVisible(true);
					labelId.getStyleClass().add("errorLabel");

					textId.getStyleClass().remove("textNormal");
					textId.getStyleClass().add("errorText");
					validado = 0;
				}
			}

			// Si el tipo de ID es NIE
			if (idTypeCode.equals("NIE")) {
				// Validar el formato del NIE
				if (!util.isNieValido(textId.getText())) {
					labelErrorNif.setText(rb.getString("errors.nie"));
					labelErrorNif.setVisible(true);
					labelId.getStyleClass().add("errorLabel");

					textId.getStyleClass().remove("textNormal");
					textId.getStyleClass().add("errorText");
					validado = 0;
				}
			}

			// Si el tipo de ID es CIF
			if (idTypeCode.equals("CIF")) {
				// Validar el formato del CIF
				if (!util.isCifValido(textId.getText())) {
					labelErrorNif.setText(rb.getString("errors.cif"));
					labelErrorNif.setVisible(true);
					labelId.getStyleClass().add("errorLabel");

					textId.getStyleClass().remove("textNormal");
					textId.getStyleClass().add("errorText");
					validado = 0;
				}
			}
		}

		// Si la validacion ha sido correcta
		if (validado != 0) { // Si esta todo OK
			// The validation flag is 1 until any check sets it to 0. Any single failure blocks
			// creation, and every failing field is still marked.
			tercero = new ThirdParty(); // Crear el objeto del interesado

			// Asignar el telefono introducido a los datos a guardar si no esta vacio
			if (textPhone != null && textPhone.getText() != null && !textPhone.getText().isEmpty()) {
				// Optional fields are copied only when they hold text. Empty fields stay unset on
				// the ThirdParty instead of being sent as empty strings.
				tercero.setPhone(textPhone.getText());
			}

			// Asignar el fax introducido a los datos a guardar si no esta vacio
			if (textFax != null && textFax.getText() != null && !textFax.getText().isEmpty()) {
				tercero.setFax(textFax.getText());
			}

			// Asignar el identificador introducido a los datos a guardar si no esta vacio
			if (textId != null && textId.getText() != null && !textId.getText().isEmpty()) {
				tercero.setNif(textId.getText());
			}

			// Asignar el nombre introducido a los datos a guardar si no esta vacio
			if (textName != null && textName.getText() != null && !textName.getText().isEmpty()) {
				tercero.setName(textName.getText());
			}

			// Asignar el celular introducido a los datos a guardar si no esta vacio
			if (textCell != null && textCell.getText() != null && !textCell.getText().isEmpty()) {
				tercero.setMobile(textCell.getText());
			}

			// Asignar la direccion introducida a los datos a guardar si no esta vacia
			if (textAddress != null && textAddress.getText() != null && !textAddress.getText().isEmpty()) {
				tercero.setAddress(textAddress.getText());
			}

			// Asignar el numero de la vivienda introducido a los datos a guardar si no esta vacio
			if (textNumber != null && textNumber.getText() != null && !textNumber.getText().isEmpty()) {
				tercero.setNumber(textNumber.getText());
			}

			// Asignar la extension introducida a los datos a guardar si no esta vacia
			if (textExtra != null && textExtra.getText() != null && !textExtra.getText().isEmpty()) {
				tercero.setExtension(textExtra.getText());
			}

			// Asignar el codigo postal introducido a los datos a guardar si no esta vacio
			if (textZipCode != null && textZipCode.getText() != null && !textZipCode.getText().isEmpty()) {
				tercero.setZip(textZipCode.getText());
			}

			// Asignar la poblacion introducida a los datos a guardar si no esta vacia
			if (textTown != null && textTown.getText() != null && !textTown.getText().isEmpty()) {
				tercero.setZone(textTown.getText());
			}

			// Asignar el pais introducido a los datos a guardar si no esta vacio
			if (textCountry != null && textCountry.getText() != null && !textCountry.getText().isEmpty()) {
				tercero.setCountry(textCountry.getText());
			}

			// Asignar el correo introducido a los datos a guardar si no esta vacio
			if (textMail != null && textMail.getText() != null && !textMail.getText().isEmpty()) {
				tercero.setEmail(textMail.getText());
			}

			// Asignar el tipo de persona seleccionado a los datos a guardar
			tercero.setType(personTypeCode);
			// Asignar el tipo de id seleccionado a los datos a guardar
			tercero.setNifType(idTypeCode);
			// Asignar el tipo de notificacion seleccionado a los datos a guardar
			tercero.setNotificationChannel(notTypeCode);

			// Obtener la region/provincia seleccionada
			Province region = (Province) comboRegion.getSelectionModel().getSelectedItem();
			// Si la region/provincia no es null y su codigo es diferente a NO_SELECT
			if (region != null && !region.getCode().equals("NO_SELECT")) {
				// Asignar la region/provincia seleccionada a los datos a guardar
				tercero.setProvince(region.getCode());
			}

			// Obtener el tipo de via seleccionado
			RoadType road = (RoadType) comboStreet.getSelectionModel().getSelectedItem();
			// Si el tipo de via no es null y su codigo es diferente a NO_SELECT
			if (road != null && !road.getCode().equals("NO_SELECT")) {
				// Asignar el tipo de via seleccionado a los datos a guardar
				tercero.setTypeOfRoad(road.getCode());
			}

			// Parametro para el tipo de interesado
			tercero.setRelation("INVOLVED");

			try {
				// Intentar crear el interesado
				ThirdParty thirdCreated = gestionaClient.getThirdService()
						.createThirdRelatedToContractFile(tercero, util.getSelectedContract());
				// Actualizar el interesado
				gestionaClient.getThirdService().updateThirdParty(thirdCreated);
				// The flag is reset on success, because an earlier failed attempt may have left it
				// false.
				contAfterEx = true;
			} catch (GestionaException ex) { // Ha ocurrido un error en el proceso
				// Segun el codigo de respuesta del servicio
				switch (ex.getErrorCode()) {
				// Si ha terminado satisfactoriamente
				case HttpURLConnection.HTTP_NO_CONTENT:
					// A 204 arriving as an exception is handled like a failure case, so the window
					// is not closed afterwards.
					contAfterEx = false;
					break;
				// Si se ha denegado el acceso
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// Obtener el estado de los datos del usaurio
					Response response = util.getGestionaAddonClient()
							.getAuthorizationStatus(util.getUrlToValidateStatus());
					// Crear el objeto con las acciones a realizar
					Integer tipoAccion = util.authStatus(response);
					// Indicar las acciones a realizar
					util.setLoginAction(tipoAccion);
					// For 401 the authorization status is fetched and the login action is recorded
					// before switching to the auth error view. If that view fails to load, the
					// error is only printed.
					try {
						// Mandar a la vista de error
						util.goErrorAuth();
					} catch (IOException e) {
						e.printStackTrace();
					}
					contAfterEx = false;
					break;
				// Si esta prohibido el acceso
				case HttpURLConnection.HTTP_FORBIDDEN:
					contAfterEx = false;
					try {
						// Mandar a la vista de error con el siguiente mensaje
						util.goErrorAppModal(rb.getString("message.forbidden"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				// Si la precondicion ha fallado
				case HttpURLConnection.HTTP_PRECON_FAILED:
					// The service message is preferred. The details are shown only when the
					// message is null.
					try {
						if (ex.getMessage() != null) { // Mostrar un mensaje de error
							util.goErrorAppModal(ex.getMessage());
						} else { // Mostrar un mensaje de error - Ya sea del servicio o errores de comunicacion
							util.goErrorAppModal(ex.getDetails());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					contAfterEx = false;
					break;
				default:
					try {
						if (ex.getMessage() != null) { // Mostrar un mensaje de error
							util.goErrorAppModal(ex.getMessage());
						} else { // Mostrar un mensaje de error - Ya sea del servicio o errores de comunicacion
							util.goErrorAppModal(ex.getDetails());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Only unexpected codes mark the application as being in an error state. The
					// known codes above leave that flag alone.
					util.setErrorApp(true);
					contAfterEx = false;
					break;
				}
			}

			// The window is closed only after a successful create and update. Firing
			// WINDOW_CLOSE_REQUEST instead of calling close() lets any close handler on the stage
			// run.
			if (contAfterEx) {
				// Cerrar la ventana de crear
				WindowEvent closeEvent = new WindowEvent(stageCreateThird, WindowEvent.WINDOW_CLOSE_REQUEST);
				stageCreateThird.fireEvent(closeEvent);
			}
		}
	}

	public Scene getSceneCreateThird() {
		return sceneCreateThird;
	}

	public void setSceneCreateThird(Scene sceneCreateThird) {
		this.sceneCreateThird = sceneCreateThird;
	}
}
