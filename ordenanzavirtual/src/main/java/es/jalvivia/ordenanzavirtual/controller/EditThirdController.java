/*
 * Drives a JavaFX form that edits how a third party is notified and, for paper notification, its
 * postal address. The FXML loader calls initialize, which fills the three combos from the Gestiona
 * client and shared constants and wires the two links. The caller then sets the stage and calls
 * onInit, which adds window icons and copies the record held by the shared Util into the fields.
 * Choosing a channel switches between the mail field and the address fields. modifyThird validates
 * the visible fields, writes them into whichever of the record's thirdParty and third objects
 * exist, and fires a close request; cancel clears the record and closes.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Address;
import es.jalvivia.gestionaclient.domain.Province;
import es.jalvivia.gestionaclient.domain.RoadType;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Constants;
import es.jalvivia.ordenanzavirtual.domain.ThirdOrdenanza;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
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

public class EditThirdController implements Initializable {
	@FXML
	ComboBox comboNotType;
	@FXML
	ComboBox comboStreet;
	@FXML
	ComboBox comboRegion;
	@FXML
	TextField textMail;
	@FXML
	TextField textAddress;
	@FXML
	TextField textNumber;
	@FXML
	TextField textExtra;
	@FXML
	TextField textZipCode;
	@FXML
	TextField textTown;
	@FXML
	TextField textCountry;
	@FXML
	Hyperlink linkReturn;
	@FXML
	Hyperlink buttonCreate;
	@FXML
	Label labelMail;
	@FXML
	Label labelAddress;
	@FXML
	Label labelNumber;
	@FXML
	Label labelExtra;
	@FXML
	Label labelZipCode;
	@FXML
	Label labelTown;
	@FXML
	Label labelCountry;
	@FXML
	Label labelLegend;
	@FXML
	Label labelRegion;
	@FXML
	Label labelStreet;

	/**
	 * Window holding this form, set by the caller through setStageEditThird; onInit, cancel and
	 * modifyThird all use it.
	 */
	private Stage stageEditThird;
	private Util util = Util.getInstance();

	private boolean contAfterEx = true;

	private GestionaTokenClient gestionaClient;
	private List<Province> listProvince;
	private List<RoadType> listRoadType;
	/**
	 * Maps channel keys such as PAPER and TELEMATIC to display texts. The combo holds only the
	 * texts, and util.returnKeyFromValue turns a chosen text back into its key.
	 */
	private HashMap<String, String> notChannelTypes;

	/**
	 * Address of a full third record that the form edits: onInit sets it to the default address,
	 * and a paper save creates one when none exists. It stays null for records that only have a
	 * thirdParty.
	 */
	private Address addresToMod;

	private ObservableList<String> dataComboNotType = FXCollections.observableArrayList();
	private ObservableList<RoadType> dataComboStreet = FXCollections.observableArrayList();
	private ObservableList<Province> dataComboRegion = FXCollections.observableArrayList();

	/**
	 * Key of the channel last chosen in comboNotType, refreshed by its listener on every change.
	 */
	private String selectedKeyNot;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Provinces are fetched with no catch, but a failure fetching road types falls back to an
		// empty list, so the street combo is empty and onInit preselects nothing in it.
		gestionaClient = util.getGestionaTokenClient();
		listProvince = gestionaClient.getProvinces();
		try {
			listRoadType = gestionaClient.getRoadTypes();
		} catch (GestionaException e) {
			listRoadType = new ArrayList<RoadType>();
		}
		notChannelTypes = Constants.notificationChannelTypes;

		// Se cargan los datos del comboNotType y se añade el cellfactory
		dataComboNotType = FXCollections.observableArrayList(notChannelTypes.values());
		comboNotType.setItems(dataComboNotType);

		// Cells are reused as the list scrolls, so a cell reported empty must clear its text, or
		// it would keep showing an earlier item.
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
						setStyle("-fx-font-family: 'Open Sans Light';" + "-fx-font-size:14pt;");
					}
				};
			}
		});

		// Fires on user picks and also when onInit selects the stored channel, so the first layout
		// already matches the record. Only the PAPER key shows the address labels, fields and
		// combos and hides the mail; any other key does the opposite.
		comboNotType.valueProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue observable, String oldValue, String newValue) {
				selectedKeyNot = util.returnKeyFromValue(newValue, notChannelTypes);
				if (selectedKeyNot.equals("PAPER")) {
					labelAddress.setVisible(true);
					labelNumber.setVisible(true);
					labelExtra.setVisible(true);
					labelZipCode.setVisible(true);
					labelTown.setVisible(true);
					labelCountry.setVisible(true);
					labelLegend.setVisible(true);
					labelStreet.setVisible(true);
					labelRegion.setVisible(true);
					textAddress.setVisible(true);
					textNumber.setVisible(true);
					textExtra.setVisible(true);
					textZipCode.setVisible(true);
					textTown.setVisible(true);
					textCountry.setVisible(true);
					comboStreet.setVisible(true);
					comboRegion.setVisible(true);
					labelMail.setVisible(false);
					textMail.setVisible(false);
				} else {
					labelAddress.setVisible(false);
					labelNumber.setVisible(false);
					labelExtra.setVisible(false);
					labelZipCode.setVisible(false);
					labelTown.setVisible(false);
					labelCountry.setVisible(false);
					labelLegend.setVisible(false);
					labelStreet.setVisible(false);
					labelRegion.setVisible(false);
					textAddress.setVisible(false);
					textNumber.setVisible(false);
					textExtra.setVisible(false);
					textZipCode.setVisible(false);
					textTown.setVisible(false);
					textCountry.setVisible(false);
					comboStreet.setVisible(false);
					comboRegion.setVisible(false);
					labelMail.setVisible(true);
					textMail.setVisible(true);
				}
			}
		});

		// Se cargan los datos del comboRegion y se añade el cellfactory
		dataComboRegion = FXCollections.observableArrayList(listProvince);
		comboRegion.setItems(dataComboRegion);

		// Lists provinces by name; saves later store the selected province's code, not its name.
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
						setStyle("-fx-font-family: 'Open Sans Light';" + "-fx-font-size:14pt;");
					}
				};
			}
		});

		// Añade el buttonCell para que sea igual a los items que aparecen
		// seleccionando el combobox
		comboRegion.setButtonCell(new ListCell<Province>() {
			// The button cell shows the selected item when the combo is closed; without it the
			// closed combo would show the object's default string form.
			@Override
			protected void updateItem(Province item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null) {
					setText(item.getName());
				} else {
					setText(null);
				}
			}
		});

		// Se cargan los datos del comboStreet y se añade el cellfactory
		dataComboStreet = FXCollections.observableArrayList(listRoadType);
		comboStreet.setItems(dataComboStreet);

		// Lists road types by description, while saves store the selected type's code.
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
						setStyle("-fx-font-family: 'Open Sans Light';" + "-fx-font-size:14pt;");
					}
				};
			}
		});

		// Añade el buttonCell para que sea igual a los items que aparecen
		// seleccionando el combobox
		comboStreet.setButtonCell(new ListCell<RoadType>() {
			// Same pattern as the region button cell: a null item clears the text, so a cleared
			// selection leaves the closed combo blank.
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

		// linkReturn discards the edit and buttonCreate saves it; both end by firing a close
		// request on the stage.
		linkReturn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				cancel();
			}
		});

		buttonCreate.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				modifyThird();
			}
		});

	}

	/**
	 * Needs setStageEditThird first, because it adds icons to that stage. The record comes from
	 * util: when it has no third, values come from its thirdParty; otherwise they come from the
	 * third's default address.
	 */
	public void onInit() {
		Image logoWindow1 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image logoWindow2 = new Image(this.getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image logoCorner = new Image(this.getClass().getResourceAsStream("/img/logo_esquina.png"));

		stageEditThird.getIcons().add(logoWindow1);
		stageEditThird.getIcons().add(logoWindow2);
		stageEditThird.getIcons().add(logoCorner);

		// Combos are matched by code: the first province or road type whose code equals the stored
		// one is selected and the loop stops; with no match the combo stays unselected. Selecting
		// the channel here triggers the visibility listener.
		if (util.getThirdToEdit().getThird() == null) {
			comboNotType.getSelectionModel()
					.select(notChannelTypes.get(util.getThirdToEdit().getThirdParty().getNotificationChannel()));
			for (Province province : listProvince) {
				if (province.getCode().equals(util.getThirdToEdit().getThirdParty().getProvince())) {
					comboRegion.getSelectionModel().select(province);
					break;
				}
			}
			for (RoadType roadType : listRoadType) {
				if (roadType.getCode().equals(util.getThirdToEdit().getThirdParty().getTypeOfRoad())) {
					comboStreet.getSelectionModel().select(roadType);
					break;
				}
			}
			textMail.setText(util.getThirdToEdit().getThirdParty().getEmail());
			textAddress.setText(util.getThirdToEdit().getThirdParty().getAddress());
			textNumber.setText(util.getThirdToEdit().getThirdParty().getNumber());
			textExtra.setText(util.getThirdToEdit().getThirdParty().getExtension());
			textZipCode.setText(util.getThirdToEdit().getThirdParty().getZip());
			textTown.setText(util.getThirdToEdit().getThirdParty().getZone());
			textCountry.setText(util.getThirdToEdit().getThirdParty().getCountry());
			textExtra.setText(util.getThirdToEdit().getThirdParty().getExtension());

		} else {
			// Only addresses flagged as default are loaded. If several are flagged, the last one
			// wins. If none is, addresToMod stays null and every field stays blank until a paper
			// save creates one.
			for (Address address : (List<Address>) (List) util.getThirdToEdit().getThird().getAddresses()) {
				if (address.isDefaultAddress()) {
					addresToMod = address;
					comboNotType.getSelectionModel()
							.select(notChannelTypes.get(util.getThirdToEdit().getThird().getNotificationChannel()));
					for (Province province : listProvince) {
						if (province.getCode().equals(addresToMod.getProvince())) {
							comboRegion.getSelectionModel().select(province);
							break;
						}
					}
					for (RoadType roadType : listRoadType) {
						if (roadType.getCode().equals(addresToMod.getTypeOfRoad())) {
							comboStreet.getSelectionModel().select(roadType);
							break;
						}
					}
					textMail.setText(util.getThirdToEdit().getThird().getEmail());
					textAddress.setText(addresToMod.getAddress());
					textNumber.setText(addresToMod.getNumber());
					textExtra.setText(addresToMod.getExtension());
					textZipCode.setText(addresToMod.getZip_code());
					textTown.setText(addresToMod.getZone());
					textCountry.setText(addresToMod.getCountry());
					textExtra.setText(addresToMod.getExtension());
				}
			}
		}

	}

	/**
	 * Clears the shared record before asking the stage to close, so util holds null afterwards,
	 * whereas a save leaves the edited record there. A WINDOW_CLOSE_REQUEST event is fired so the
	 * stage's close-request handlers run just as for the window's own close button.
	 */
	public void cancel() {
		WindowEvent close = new WindowEvent(stageEditThird, WindowEvent.WINDOW_CLOSE_REQUEST);
		util.setThirdToEdit(null);
		stageEditThird.fireEvent(close);
	}

	/**
	 * Validates the fields for the chosen channel, then saves and closes. If any required field is
	 * empty, nothing is written and the window stays open with those labels and fields marked.
	 */
	public void modifyThird() {
		boolean valid = true;
		ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		// The combo holds display texts, so the selected text is mapped back to its channel key
		// before any check.
		String selectedItem = (String) comboNotType.getSelectionModel().getSelectedItem();
		String notChannelKey = util.returnKeyFromValue(selectedItem, notChannelTypes);

		// Error styling from a previous attempt is removed first, so only failures of this attempt
		// stay marked.
		labelAddress.getStyleClass().remove("errorLabel");
		labelCountry.getStyleClass().remove("errorLabel");
		labelMail.getStyleClass().remove("errorLabel");
		labelTown.getStyleClass().remove("errorLabel");
		labelZipCode.getStyleClass().remove("errorLabel");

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

		// Required fields depend on the channel: PAPER needs address, country, town and zip code;
		// TELEMATIC needs mail; any other key needs nothing. Number, extra, province and road type
		// are never required. Example: PAPER with an empty town marks labelTown and textTown and
		// stops the save.
		if (notChannelKey.equals("PAPER")) {
			if (textAddress == null || textAddress.getText() == null || textAddress.getText().isEmpty()) {
				valid = false;
				labelAddress.getStyleClass().add("errorLabel");
				textAddress.getStyleClass().add("errorText");
				textAddress.getStyleClass().remove("textNormal");
			}
			if (textCountry == null || textCountry.getText() == null || textCountry.getText().isEmpty()) {
				valid = false;
				labelCountry.getStyleClass().add("errorLabel");
				textCountry.getStyleClass().add("errorText");
				textCountry.getStyleClass().remove("textNormal");
			}
			if (textTown == null || textTown.getText() == null || textTown.getText().isEmpty()) {
				valid = false;
				labelTown.getStyleClass().add("errorLabel");
				textTown.getStyleClass().add("errorText");
				textTown.getStyleClass().remove("textNormal");
			}
			if (textZipCode == null || textZipCode.getText() == null || textZipCode.getText().isEmpty()) {
				valid = false;
				labelZipCode.getStyleClass().add("errorLabel");
				textZipCode.getStyleClass().add("errorText");
				textZipCode.getStyleClass().remove("textNormal");
			}
		}
		if (notChannelKey.equals("TELEMATIC")) {
			if (textMail == null || textMail.getText() == null || textMail.getText().isEmpty()) {
				valid = false;
				labelMail.getStyleClass().add("errorLabel");
				textMail.getStyleClass().add("errorText");
				textMail.getStyleClass().remove("textNormal");
			}
		}
		if (valid) {
			// The object held by util is edited in place; setThirdToEdit below stores that same
			// object again.
			ThirdOrdenanza thirdToEdit = util.getThirdToEdit();
			// The record's own channel is replaced by a new property holding the key, besides the
			// copies set on thirdParty and third.
			thirdToEdit.setNotificationChannel(new SimpleStringProperty(notChannelKey));
			// Each setter runs only for non-empty text, so an empty field keeps its previous
			// value. Switching to PAPER does not clear the stored email, and switching away from
			// PAPER leaves the stored address as it was.
			if (thirdToEdit.getThirdParty() != null) {
				thirdToEdit.getThirdParty().setNotificationChannel(notChannelKey);
				if (notChannelKey.equals("PAPER")) {
					if (textAddress != null && textAddress.getText() != null && !textAddress.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setAddress(textAddress.getText());
					}
					if (textNumber != null && textNumber.getText() != null && !textNumber.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setNumber(textNumber.getText());
					}
					if (textExtra != null && textExtra.getText() != null && !textExtra.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setExtension(textExtra.getText());
					}
					if (textZipCode != null && textZipCode.getText() != null && !textZipCode.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setZip(textZipCode.getText());
					}
					if (textTown != null && textTown.getText() != null && !textTown.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setZone(textTown.getText());
					}
					if (textCountry != null && textCountry.getText() != null && !textCountry.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setCountry(textCountry.getText());
					}
					// An unselected province or road type leaves the stored code unchanged.
					Province selectedProvince = (Province) comboRegion.getSelectionModel().getSelectedItem();
					if (selectedProvince != null) {
						thirdToEdit.getThirdParty().setProvince(selectedProvince.getCode());
					}
					RoadType selectedRoadType = (RoadType) comboStreet.getSelectionModel().getSelectedItem();
					if (selectedRoadType != null) {
						thirdToEdit.getThirdParty().setTypeOfRoad(selectedRoadType.getCode());
					}
				} else {
					if (textMail != null && textMail.getText() != null && !textMail.getText().isEmpty()) {
						thirdToEdit.getThirdParty().setEmail(textMail.getText());
					}
				}
			}
			// A record can have both a thirdParty and a third; each one present receives the same
			// key and values.
			if (thirdToEdit.getThird() != null) {
				thirdToEdit.getThird().setNotificationChannel(notChannelKey);
				if (notChannelKey.equals("PAPER")) {
					// A record with no default address gets one, which the fields below fill.
					if (addresToMod == null) {
						addresToMod = new Address();
						addresToMod.setDefaultAddress(true);
						util.getThirdToEdit().getThird().getAddresses().add(addresToMod);
					}
					if (textAddress != null && textAddress.getText() != null && !textAddress.getText().isEmpty()) {
						addresToMod.setAddress(textAddress.getText());
					}
					if (textNumber != null && textNumber.getText() != null && !textNumber.getText().isEmpty()) {
						addresToMod.setNumber(textNumber.getText());
					}
					if (textExtra != null && textExtra.getText() != null && !textExtra.getText().isEmpty()) {
						addresToMod.setExtension(textExtra.getText());
					}
					if (textZipCode != null && textZipCode.getText() != null && !textZipCode.getText().isEmpty()) {
						addresToMod.setZip_code(textZipCode.getText());
					}
					if (textTown != null && textTown.getText() != null && !textTown.getText().isEmpty()) {
						addresToMod.setZone(textTown.getText());
					}
					if (textCountry != null && textCountry.getText() != null && !textCountry.getText().isEmpty()) {
						addresToMod.setCountry(textCountry.getText());
					}
					Province selectedProvince = (Province) comboRegion.getSelectionModel().getSelectedItem();
					if (selectedProvince != null) {
						addresToMod.setProvince(selectedProvince.getCode());
					}
					RoadType selectedRoadType = (RoadType) comboStreet.getSelectionModel().getSelectedItem();
					if (selectedRoadType != null) {
						addresToMod.setTypeOfRoad(selectedRoadType.getCode());
					}
					// Removes the first address flagged as default and appends addresToMod. When
					// addresToMod came from the list, this moves it to the end; when it was just
					// created, it is the one found and is re-appended. The loop breaks straight
					// after changing the list, so iteration never continues over a modified list.
					List addresses = util.getThirdToEdit().getThird().getAddresses();
					for (Address address : (List<Address>) addresses) {
						if (address.isDefaultAddress()) {
							addresses.remove(address);
							addresses.add(addresToMod);
							break;
						}
					}
					// The list set back here is the same list that was edited above.
					util.getThirdToEdit().getThird().setAddresses(addresses);
				} else {
					if (textMail != null && textMail.getText() != null && !textMail.getText().isEmpty()) {
						thirdToEdit.getThird().setEmail(textMail.getText());
					}
				}
			}

			util.setThirdToEdit(thirdToEdit);

			// Closing is requested exactly as in cancel, but util keeps the edited record.
			WindowEvent close = new WindowEvent(stageEditThird, WindowEvent.WINDOW_CLOSE_REQUEST);
			stageEditThird.fireEvent(close);
		}
	}

	public Stage getStageEditThird() {
		return stageEditThird;
	}

	/**
	 * Must be called before onInit and before either link is used, since those steps act on this
	 * stage.
	 */
	public void setStageEditThird(Stage stageEditThird) {
		this.stageEditThird = stageEditThird;
	}

}
