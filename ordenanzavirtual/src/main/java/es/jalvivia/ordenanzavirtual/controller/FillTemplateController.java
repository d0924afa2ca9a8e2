/*
 * Drives the form where a user picks or fills in a signing circuit and then uploads documents to a
 * contract file with that circuit attached. initialize wires the controls, loads the
 * role-dependent book and board lists through the GestionaTokenClient and sets the starting
 * layout. Modal windows for validators, signers, alertables, thirds, files and folders hand their
 * choices back through the shared Util singleton when they close. selectTemplate copies a chosen
 * Circuit into the form and resetTemplate clears it, while recalculateOrder, recalculateChecks and
 * recalculatePanels stack the optional sections and the check box listeners grow or shrink
 * generalPanel. The send link runs transactExpedient on a worker thread, which validates, builds
 * the Circuit, uploads each document and assigns the circuit; goNextScene then either moves to the
 * signed-print view or reports the stored GestionaException.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Address;
import es.jalvivia.gestionaclient.domain.Circuit;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Group;
import es.jalvivia.gestionaclient.domain.OfficialBook;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.Third;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.domain.UserCharge;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Constants;
import es.jalvivia.ordenanzavirtual.Main;
import es.jalvivia.ordenanzavirtual.domain.ContractFileOrdenanza;
import es.jalvivia.ordenanzavirtual.domain.ThirdOrdenanza;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.json.simple.JSONArray;

/**
 * Manages the filling in the data necessary to create the circuit for the template
 *
 */
public class FillTemplateController implements Initializable {

	@FXML
	Hyperlink linkAddTemplate;
	@FXML
	Hyperlink linkAddValidator;
	@FXML
	Hyperlink linkAddSigner;
	@FXML
	Hyperlink linkAddListener;
	@FXML
	Hyperlink helpLink;
	@FXML
	Hyperlink linkResetTemplate;
	@FXML
	Hyperlink linkReturn;
	@FXML
	Hyperlink linkSelectExpCopyExp;
	@FXML
	Hyperlink linkSelectFolderPubTrans;
	@FXML
	Label labelVersion;
	@FXML
	Label labelReview;
	@FXML
	Label labelAddValidator;
	@FXML
	Label labelDocSigns;
	@FXML
	Label labelAddSigner;
	@FXML
	Label labelOnceSigned;
	@FXML
	Label labelComment;
	@FXML
	Label labelSelectBook;
	@FXML
	Label labelExtract;
	@FXML
	Label labelTitleExp;
	@FXML
	Label labelAd1;
	@FXML
	Label labelAd2;
	@FXML
	Label labelAd3;
	@FXML
	Label labelAd4;
	@FXML
	Label labelProfile1;
	@FXML
	Label labelPubDays;
	@FXML
	Label labelProfDays;
	@FXML
	Label labelSignOrder;
	@FXML
	Label labelBookYear;
	@FXML
	Label labelFolderName;
	@FXML
	Pane panelBook;
	@FXML
	Pane panelBoard;
	@FXML
	Pane panelPublish;
	@FXML
	Pane panelThird;
	@FXML
	Pane panelFinished, panelCopyExp, panelPubTrans;
	@FXML
	AnchorPane generalPanel;
	@FXML
	ComboBox comboBook, comboBoard, comboDelType, comboDocType, comboSignOrder, comboBookYear;
	@FXML
	CheckBox checkBoxBook, checkBoxAd, checkBoxProfile, checkBoxReg, checkBoxFinished, checkBoxCopyExp, checkBoxPubTrans;
	@FXML
	TextArea textAreaComment, textExtract, textAreaAd, labelTextAreaReg, labelTextAreaProf, labelTextAreaPub;
	@FXML
	TextArea textAreaReg, textAreaProfile;
	@FXML
	TextField filterTemplate, filterSigners, textAd2, textProfile;
	@FXML
	Separator sepSign;

	@FXML
	TableView<HashMap<String, String>> tableValidators;

	@FXML
	TableColumn<HashMap<String, String>, Boolean> colValDelPic;
	@FXML
	TableColumn<HashMap<String, String>, String> colValName;
	@FXML
	TableColumn<HashMap<String, String>, Boolean> colValGraph;

	@FXML
	TableView<HashMap<String, String>> tableSigners;

	@FXML
	TableColumn<HashMap<String, String>, Boolean> colSignDelPic;
	@FXML
	TableColumn<HashMap<String, String>, String> colSignName;
	@FXML
	TableColumn<HashMap<String, String>, String> colSignGraph, colSignCharge;

	@FXML
	TableView<HashMap<String, String>> tableAlertables;

	@FXML
	TableColumn<HashMap<String, String>, Boolean> colAlDelPic;
	@FXML
	TableColumn<HashMap<String, String>, String> colAlName;
	@FXML
	TableColumn<HashMap<String, String>, String> colAlGraph;

	@FXML
	TableView<ThirdOrdenanza> tableThirds;

	@FXML
	TableColumn<ThirdOrdenanza, Boolean> colThirdDelPic;
	@FXML
	TableColumn<ThirdOrdenanza, String> colThirdNif, colThirdName, colThirdNot;

	/**
	 * Contract files the document is also copied to. setSelectExpedients and selectTemplate fill
	 * it, tableExpedient shows it, and transactExpedient turns each entry into its self link when
	 * checkBoxCopyExp is selected.
	 */
	List<ContractFile> listContractFile = new ArrayList<>();

	@FXML
	TableView<ContractFile> tableExpedient;

	@FXML
	TableColumn<ContractFile, String> colExpCode, colExpTitle, colExpSubject;
	@FXML
	TableColumn<ContractFile, Boolean> colExpGraph, colExpDelGraph;
	@FXML
	ImageView imageBar;
	@FXML
	Hyperlink buttonSend;
	@FXML
	Hyperlink buttonLogout;
	@FXML
	ScrollPane paneScroll;

	/**
	 * Shared Util singleton. The modal controllers leave their selections in it, and this
	 * controller reads them back when each modal closes; it also holds the locale, the current
	 * stage and scene, and the document paths to upload.
	 */
	private Util util = Util.getInstance();
	/**
	 * Circuit loaded from a template, or null for a blank form. transactExpedient creates one if
	 * it is still null and fills it from the form, and several cells and the charge combo read its
	 * blockEdit flag.
	 */
	private Circuit selectedCircuit;
	private List<Circuit> circuitList;
	/**
	 * Working lists behind the validator, signer, alertable and thirds tables. Each table shows a
	 * new observable copy, so these lists, not the table items, are what transactExpedient sends;
	 * any change must be made here first and then pushed to the table.
	 */
	private List<HashMap<String,String>> validatorsList = new ArrayList<>();
	/**
	 * Each signer map carries rel, href, title and linkSelfUser; the charge combo listener
	 * rewrites href and rel in place, and that rewritten map is what gets sent.
	 */
	private List<HashMap<String,String>> signersList = new ArrayList<>();
	private List<HashMap<String,String>> alertablesList = new ArrayList<>();
	private List<ThirdOrdenanza> thirdsList = new ArrayList<>();
	ObservableList<ThirdOrdenanza> listThirds = FXCollections.observableArrayList();
	private List<User> allValidatorsList;
	private List<User> allSignersList;
	private List<User> allAlertablesUserList;
	private List<Group> allAlertablesGroupList;
	private List<HashMap<String,Object>> allAlertablesList = new ArrayList<>();
	/**
	 * Task that runs transactExpedient off the JavaFX thread. A Task that has already run does not
	 * run again, so it is replaced with a new one whenever a run ends without leaving this screen.
	 */
	private Task taskTransact;
	/**
	 * Outcome flag shared by initialize, the charge cells, resetTemplate and the upload steps. A
	 * handled GestionaException clears it; goNextScene reads it to choose the success screen or
	 * the error handling.
	 */
	private boolean contAfterEx = true;
	private GestionaTokenClient gestionaClient;
	/**
	 * Keeps the thirds selection listener from opening a second edit modal while one is open;
	 * setThirdsEdited clears it.
	 */
	private boolean openedThird = false;
	/**
	 * Guards the circuit modal's close handler so that selectTemplate runs once per opening;
	 * openSelectCircuits resets it.
	 */
	private boolean selectTempl = false;
	ComboBox chargeComboBox;
	private ObservableList<OfficialBook> dataComboBooks = FXCollections.observableArrayList();
	private ObservableList<Map<String, String>> dataComboBoard = FXCollections.observableArrayList();
	private ObservableList<String> dataComboDelTypes = FXCollections.observableArrayList();
	private ObservableList<String> dataComboClassTypes = FXCollections.observableArrayList();
	private ObservableList<String> dataComboSignOrder = FXCollections.observableArrayList();
	private ObservableList<User> dataUser = FXCollections.observableArrayList();
	private ObservableList<String> dataComboBookYear = FXCollections.observableArrayList();
	/**
	 * Last GestionaException caught while uploading or assigning the circuit, read by goNextScene
	 * when contAfterEx is false.
	 */
	private GestionaException gesException;
	/**
	 * URI of the most recently added document; goNextScene deletes that document after a 404 or
	 * 412 error.
	 */
	private String uri;
	/**
	 * Stages for the modal windows. Each open method replaces its stage with a new one, since
	 * initModality may be called only before a stage is first shown.
	 */
	private Stage stageSelectVal = new Stage();
	private Stage stageSelectSig = new Stage();
	private Stage stageSelectAl = new Stage();
	private Stage stageSelectCircuit = new Stage();
	private Stage stageSelectThirds = new Stage();
	private Stage stageEditThird = new Stage();
	private Stage stageSelectExp = new Stage();
	private Stage stageSelectFolder = new Stage();
	private List<OfficialBook> bookList = new ArrayList<>();
	private List<Map<String,String>> boardCategories = new ArrayList<>();
	/**
	 * Key-to-label maps from the client Constants. The combos list the labels, and
	 * returnKeyFromValue maps the chosen label back to the key that is sent.
	 */
	private HashMap<String,String> deliveryTypes;
	private HashMap<String,String> classTypes;
	private HashMap<String,String> notChannelTypes;
	/**
	 * Role names from getMyRoles. A null value skips every role check, leaving the four option
	 * boxes enabled.
	 */
	private List<String> myRoles;
	/**
	 * Maps PARALLEL and SEQUENTIAL to localised labels; the combo shows labels, and
	 * transactExpedient turns the chosen label back into its key.
	 */
	private HashMap<String,String> mapSignOrder;
	/**
	 * True while the 70-pixel allowance for the signature order row has not yet been added to
	 * generalPanel.
	 */
	private boolean orderRowCanGrow = true;
	/**
	 * Year strings behind comboBookYear, rebuilt whenever a book is chosen.
	 */
	private List<String> bookYearList = new ArrayList<>();
	/**
	 * Folder map picked in the folder modal, stored by setFolderSelected.
	 */
	private HashMap<String,String> folderSelected;


	/**
	 * Runs once after the FXML fields are injected. It sets the static labels and the transact
	 * task, the link handlers, the table placeholders and header hiding, then loads roles and
	 * lists. It fills the combos only when loading succeeded, lays out the panels, adds the check
	 * box listeners and finally the cell factories of every table.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Localised strings for placeholders, labels and the sign order choices, using the locale
		// held by Util.
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());

		labelVersion.setText("v"+util.getCurrentVersion());
		labelFolderName.setText("");
		labelFolderName.setVisible(false);
		imageBar.setVisible(false);
		// Built here so the send link has a task to start; see taskTransact for why it is replaced
		// later.
		taskTransact = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				transactExpedient();
				return null;
			}
		};
		buttonSend.setFocusTraversable(false);
		labelPubDays.setVisible(false);
		labelProfDays.setVisible(false);
		tableExpedient.setVisible(false);

		helpLink.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Opens the help page through the HostServices that Util keeps.
				util.getHostServices().showDocument(es.jalvivia.ordenanzavirtual.util.Constants.HELP_LINK);
			}
		});
		
		linkResetTemplate.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Clears the form back to its blank state, dropping any loaded template.
				resetTemplate();
			}
		});
		
		linkAddTemplate.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					// The modal's close handler calls selectTemplate, which loads the chosen
					// circuit into the form.
					openSelectCircuits();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		linkReturn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					// Replaces the current scene with the send-expedient view; nothing entered on
					// this form is kept.
					returnPrevScreen();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// Placeholder labels appear while a table has no rows.
		tableValidators.setPlaceholder(new Label(bundle.getString("fillTemplate.noValidators")));
		tableSigners.setPlaceholder(new Label(bundle.getString("fillTemplate.noSigners")));
		tableAlertables.setPlaceholder(new Label(bundle.getString("fillTemplate.noAlertables")));
		tableThirds.setPlaceholder(new Label(bundle.getString("fillTemplate.noThirds")));
		tableExpedient.setPlaceholder(new Label(bundle.getString("fillTemplate.noFilesSelected")));
		colThirdNif.setText(bundle.getString("fillTemplate.NIF"));
		colThirdName.setText(bundle.getString("fillTemplate.name"));
		colThirdNot.setText(bundle.getString("fillTemplate.notification"));

		// Hides the header row of the tables
		tableValidators.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldWidth, Number newWidth) {
				// The header row exists only after the table skin is built, so the lookup runs on
				// width changes rather than at once. The null check covers calls before that, and
				// the isVisible check stops the work after the first collapse.
				Pane header = (Pane) tableValidators.lookup("TableHeaderRow");
				if (header != null && header.isVisible()) {
					// Zero heights together with setManaged(false) take the header out of layout
					// rather than only hiding it, so the first row sits at the top of the table.
					header.setMaxHeight(0);
					header.setMinHeight(0);
					header.setPrefHeight(0);
					header.setVisible(false);
					header.setManaged(false);
				}
			}
		});

		tableAlertables.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldWidth, Number newWidth) {
				// Same header collapse as for the validators table.
				Pane header = (Pane) tableAlertables.lookup("TableHeaderRow");
				if (header != null && header.isVisible()) {
					header.setMaxHeight(0);
					header.setMinHeight(0);
					header.setPrefHeight(0);
					header.setVisible(false);
					header.setManaged(false);
				}
			}
		});

		tableSigners.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldWidth, Number newWidth) {
				Pane header = (Pane) tableSigners.lookup("TableHeaderRow");
				if (header != null && header.isVisible()) {
					header.setMaxHeight(0);
					header.setMinHeight(0);
					header.setPrefHeight(0);
					header.setVisible(false);
					header.setManaged(false);
				}
			}
		});

		tableExpedient.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> source, Number oldWidth, Number newWidth) {
				Pane header = (Pane) tableExpedient.lookup("TableHeaderRow");
				if (header != null && header.isVisible()) {
					header.setMaxHeight(0);
					header.setMinHeight(0);
					header.setPrefHeight(0);
					header.setVisible(false);
					header.setManaged(false);
				}
			}
		});

		buttonSend.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Starts taskTransact on a new thread. This relies on transactExpedient or
				// goNextScene having replaced the task after an earlier invalid or failed run.
				Thread th = new Thread(taskTransact);
				th.start();
			}
		});

		notChannelTypes = Constants.notificationChannelTypes;
		
		try {
			// Role loading: each role missing from getMyRoles disables its check box, and the book
			// and board lists are fetched only when the matching role is present, so otherwise
			// they stay empty.
			gestionaClient = util.getGestionaTokenClient();
			myRoles = gestionaClient.getMyRoles();
			deliveryTypes = Constants.registryDeliveryTypes;
			classTypes = Constants.registryClassificationTypes;
			if (myRoles != null) {
				if (!myRoles.contains("books")) {
					checkBoxBook.setDisable(true);
				} else {
					// The result fills comboBook below; null is passed as the argument.
					bookList = gestionaClient.getCircuitService().getAllowedOfficialBooksToSend(null);
				}
				if (!myRoles.contains("publish-ad-board")) {
					checkBoxAd.setDisable(true);
				} else {
					boardCategories = gestionaClient.getCircuitService().getAllowedBoardCategories();
				}
				if (!myRoles.contains("publish-contractor-profile")) {
					checkBoxProfile.setDisable(true);
				}
				if (!myRoles.contains("create-output-annotation")) {
					checkBoxReg.setDisable(true);
				}
			}
		} catch (GestionaException gestionaEx) {
			// Error mapping shared with the charge cells and resetTemplate. 204 only stops the
			// combo setup; 401 rechecks authorisation and opens the auth error view; 403 does the
			// same when its details contain the localised auth message and otherwise shows a modal
			// error; any other code opens the general error view. Every branch clears contAfterEx.
			switch (gestionaEx.getErrorCode()) {
			case 204:
				contAfterEx = false;
				break;
			case 401:
				Response authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer authStatusCode = util.authStatus(authorizationStatus);
				util.setLoginAction(authStatusCode);
				try {
					util.goErrorAuth();
				} catch (IOException e) {
					e.printStackTrace();
				}
				contAfterEx = false;
				break;
			case 403:
				// Details fall back to the exception message when the server gave none.
				String details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
				if (details.contains(bundle.getString("message.error.auth"))) {
					authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					authStatusCode = util.authStatus(authorizationStatus);
					util.setLoginAction(authStatusCode);
					try {
						util.goErrorAuth();
					} catch (IOException e) {
						e.printStackTrace();
					}
					contAfterEx = false;
				} else {
					try {
						util.goErrorAppModal(details);
					} catch (IOException e) {
						e.printStackTrace();
					}
					util.setErrorApp(true);
					contAfterEx = false;
				}
				break;
			default:
				try {
					details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
					util.goErrorApp(true, details);
				} catch (IOException e) {
					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}

		// The combos are filled only when loading succeeded; after an error they are left unfilled
		// here.
		if (contAfterEx) {

			// Wraps the fetched books; the list is empty when the books role is missing.
			dataComboBooks = FXCollections.observableArrayList(bookList);
			comboBook.setItems(dataComboBooks);

			// Drop-down cells show the book name in the shared 14pt font; empty cells get an empty
			// string so that reused cells lose their old text.
			comboBook.setCellFactory(new Callback<ListView<OfficialBook>, ListCell<OfficialBook>>() {
				@Override public ListCell<OfficialBook> call(ListView<OfficialBook> listView) {
					return new ListCell<OfficialBook>() {
						@Override protected void updateItem(OfficialBook item, boolean empty) {
							super.updateItem(item, empty);
							if (empty) {
								setText("");
							} else {
								setText(item.getName());
							}
							setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:14pt;");
						}
					};
				}
			});

			// The button cell shows the chosen book by name; without it the combo would show the
			// object's toString text.
			comboBook.setButtonCell(new ListCell<OfficialBook>() {
				@Override protected void updateItem(OfficialBook item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null) {
						setText(item.getName());
					} else {
						setText(null);
					}
				}
			});

			// Choosing a book rebuilds the year list in one of three ways. A book with years lists
			// them all, for example two entries for two years, and selects the template's year if
			// it is among them. A book without years but a template with a stored year gets that
			// year as its only, locked choice. With neither, the current calendar year becomes the
			// only, locked choice.
			comboBook.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<OfficialBook>() {
				@Override
				public void changed(ObservableValue<? extends OfficialBook> observable, OfficialBook oldValue, OfficialBook newValue) {
					if (newValue != null) {
						List<Long> yearsList = newValue.getBookYears();
						bookYearList.clear();
						comboBookYear.setDisable(false);
						if (yearsList != null && yearsList.size() > 0) {
							comboBookYear.setDisable(false);
							for (Long year : yearsList) {
								bookYearList.add(String.valueOf(year));
							}
							dataComboBookYear = FXCollections.observableArrayList(bookYearList);
							comboBookYear.setItems(dataComboBookYear);
							// Selection by value succeeds only when the template's year string
							// equals one of the listed years.
							if (selectedCircuit != null && selectedCircuit.getBookYear() != null && !selectedCircuit.getBookYear().equals("")) {
								comboBookYear.getSelectionModel().select(selectedCircuit.getBookYear());
							}
						} else if (selectedCircuit != null && selectedCircuit.getBookYear() != null && !selectedCircuit.getBookYear().equals("")) {
							String year = selectedCircuit.getBookYear();
							bookYearList.add(year);
							dataComboBookYear = FXCollections.observableArrayList(bookYearList);
							comboBookYear.setItems(dataComboBookYear);
							comboBookYear.getSelectionModel().selectFirst();
							comboBookYear.setDisable(true);
						} else {
							// Fallback year taken from the system calendar at the moment the book
							// is chosen.
							int currentYear = Calendar.getInstance().get(Calendar.YEAR);
							bookYearList.add(String.valueOf(currentYear));
							dataComboBookYear = FXCollections.observableArrayList(bookYearList);
							comboBookYear.setItems(dataComboBookYear);
							comboBookYear.getSelectionModel().selectFirst();
							comboBookYear.setDisable(true);
						}
					}
				}
			});

			comboBookYear.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override public ListCell<String> call(ListView<String> listView) {
					return new ListCell<String>() {
						@Override protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (empty) {
								setText("");
							} else {
								setText(item);
							}
							setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:14pt;");
						}
					};
				}
			});

			// Selecting the first book fires the listener above, so comboBookYear is filled before
			// the form appears; this call must come after the listener is added.
			comboBook.getSelectionModel().selectFirst();


			// Board categories are maps; title is displayed and href identifies a category when a
			// template is matched.
			dataComboBoard = FXCollections.observableArrayList(boardCategories);
			comboBoard.setItems(dataComboBoard);

			comboBoard.setCellFactory(new Callback<ListView<Map<String, String>>, ListCell<Map<String, String>>>() {
				@Override public ListCell<Map<String, String>> call(ListView<Map<String, String>> listView) {
					return new ListCell<Map<String, String>>() {
						@Override protected void updateItem(Map<String, String> item, boolean empty) {
							super.updateItem(item, empty);
							if (empty) {
								setText("");
							} else {
								setText(item.get("title"));
							}
							setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:14pt;");

						}
					};
				}
			});

			comboBoard.setButtonCell(new ListCell<Map<String, String>>() {
				@Override protected void updateItem(Map<String, String> item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null) {
						setText(item.get("title"));
					} else {
						setText(null);
					}
				}
			});

			// Preselects the first category so a checked board option starts with a value.
			comboBoard.getSelectionModel().selectFirst();


			// Labels come from the map's values, so their order follows the map's iteration order.
			dataComboDelTypes = FXCollections.observableArrayList(deliveryTypes.values());
			comboDelType.setItems(dataComboDelTypes);

			comboDelType.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override public ListCell<String> call(ListView<String> listView) {
					return new ListCell<String>() {
						@Override protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (empty) {
								setText("");
							} else {
								setText(item);
							}
							setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:14pt;");

						}
					};
				}
			});

			dataComboClassTypes = FXCollections.observableArrayList(classTypes.values());
			comboDocType.setItems(dataComboClassTypes);

			comboDocType.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override public ListCell<String> call(ListView<String> listView) {
					return new ListCell<String>() {
						@Override protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (empty) {
								setText("");
							} else {
								setText(item);
							}
							setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:14pt;");
						}
					};
				}
			});

			// Defaults are ordinary mail delivery and notification classification, selected by
			// their labels; resetTemplate restores the same pair.
			String delType = deliveryTypes.get("ORDINARY_MAIL");
			comboDelType.getSelectionModel().select(delType);
			String docType = classTypes.get("NOTIFICATION");
			comboDocType.getSelectionModel().select(docType);

			// The sign order row stays hidden until recalculateOrder sees two or more signers.
			labelSignOrder.setVisible(false);
			comboSignOrder.setVisible(false);
			mapSignOrder = new HashMap<>();
			mapSignOrder.put("PARALLEL", bundle.getString("fillTemplate.orderParallel"));
			mapSignOrder.put("SEQUENTIAL", bundle.getString("fillTemplate.orderSequential"));
			dataComboSignOrder = FXCollections.observableArrayList(mapSignOrder.values());
			comboSignOrder.setItems(dataComboSignOrder);
			comboSignOrder.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
				@Override public ListCell<String> call(ListView<String> listView) {
					return new ListCell<String>() {
						@Override protected void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (empty) {
								setText("");
							} else {
								setText(item);
							}
							setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:14pt;");
						}
					};
				}
			});

			// Parallel is the default order; selectTemplate replaces it with the template's order.
			comboSignOrder.getSelectionModel().select(bundle.getString("fillTemplate.orderParallel"));
		}
		
		labelTextAreaReg.setText(bundle.getString("fillTemplate.legend"));
		labelTextAreaProf.setText(bundle.getString("fillTemplate.pubprofile"));
		labelTextAreaPub.setText(bundle.getString("fillTemplate.pub4"));

		// All optional panels start hidden at the top; recalculatePanels later moves each checked
		// one below its box.
		panelCopyExp.setVisible(false);
		panelBook.setVisible(false);
		panelBoard.setVisible(false);
		panelPublish.setVisible(false);
		panelThird.setVisible(false);
		panelPubTrans.setVisible(false);
		panelFinished.setVisible(false);
		panelCopyExp.setLayoutY(0.0d);
		panelBook.setLayoutY(0.0d);
		panelBoard.setLayoutY(0.0d);
		panelPublish.setLayoutY(0.0d);
		panelThird.setLayoutY(0.0d);
		panelPubTrans.setLayoutY(0.0d);
		panelFinished.setLayoutY(0.0d);
		labelSignOrder.setLayoutY(0.0d);
		comboSignOrder.setLayoutY(0.0d);
		// Check boxes are stacked 30 pixels apart starting from checkBoxCopyExp; recalculateChecks
		// replaces these positions once the layout changes.
		checkBoxBook.setLayoutY(checkBoxCopyExp.getLayoutY()+30d);
		checkBoxAd.setLayoutY(checkBoxBook.getLayoutY()+30d);
		checkBoxProfile.setLayoutY(checkBoxAd.getLayoutY()+30d);
		checkBoxReg.setLayoutY(checkBoxProfile.getLayoutY()+30d);
		checkBoxFinished.setLayoutY(checkBoxReg.getLayoutY()+30d);
		// panelCopyExp keeps 50 pixels until files are listed, when setSelectExpedients and
		// selectTemplate raise it to 150.
		panelCopyExp.setPrefHeight(50);
		generalPanel.setPrefHeight(2000);
		// The scroll content starts at 2000 pixels minus the heights of the six hidden option
		// panels, plus 60. For example, with the other five panels totalling 900 pixels: 2000 - 50
		// - 900 + 60 = 1110.
		Double panelHeight = generalPanel.getPrefHeight()-panelCopyExp.getPrefHeight()-panelBook.getPrefHeight()-panelBoard.getPrefHeight()-panelPublish.getPrefHeight()-panelThird.getPrefHeight()-panelFinished.getPrefHeight()+60;
		generalPanel.setPrefHeight(panelHeight);

		// Each option box follows one pattern: restack the boxes and panels, then grow
		// generalPanel by the panel height plus 10 when checked and shrink it by the same sum when
		// cleared. Both sums use the panel's height at that moment, so they cancel only if the
		// height did not change in between.
		checkBoxCopyExp.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelCopyExp.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelCopyExp.getPrefHeight()-10);
				}
			}
		});

		// Same pattern for the book panel.
		checkBoxBook.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelBook.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelBook.getPrefHeight()-10);
				}
			}
		});

		// Same pattern for the board panel.
		checkBoxAd.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelBoard.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelBoard.getPrefHeight()-10);
				}

			}
		});

		// Same pattern for the profile panel.
		checkBoxProfile.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelPublish.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelPublish.getPrefHeight()-10);
				}
			}
		});

		// Same pattern for the registry thirds panel.
		checkBoxReg.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelThird.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelThird.getPrefHeight()-10);
				}
			}
		});

		// Wired like the others, although the box is hidden just below.
		checkBoxPubTrans.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelPubTrans.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelPubTrans.getPrefHeight()-10);
				}
			}
		});

		// Same pattern for the alerts panel.
		checkBoxFinished.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				recalculateChecks();
				recalculatePanels();
				if (newValue) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+panelFinished.getPrefHeight()+10);
				}
				else {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()-panelFinished.getPrefHeight()-10);
				}
			}
		});
		
		// The transparency option stays hidden; selectTemplate and resetTemplate hide it again.
		checkBoxPubTrans.setVisible(false);
		// First layout pass. The order row goes first because recalculateChecks starts from
		// labelOnceSigned, which recalculateOrder places; the panels come last because they hang
		// below the boxes.
		recalculateOrder();
		recalculateChecks(); 
		recalculatePanels();

		colValDelPic.setSortable(false);
		// Delete columns carry a true value for each non-null row; the cell only needs a non-empty
		// state to show its button.
		colValDelPic.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<HashMap<String, String>, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});

		colValDelPic.setCellFactory(
				new Callback<TableColumn<HashMap<String, String>, Boolean>, TableCell<HashMap<String, String>, Boolean>>() {
					@Override
					public TableCell<HashMap<String, String>, Boolean> call(TableColumn<HashMap<String, String>, Boolean> column) {
						// Each cell gets its own delete button, which acts on the row the cell
						// shows when clicked.
						return new ButtonCellValidator(tableValidators);
					}
				});

		colValName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
		     @Override
		     public ObservableValue<String> call(CellDataFeatures<HashMap<String, String>, String> features) {
		         // Rows are maps; title holds the display name.
		         return new SimpleStringProperty(features.getValue().get("title"));
		     }
		  });

		colValGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<HashMap<String, String>, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});

		colValGraph.setCellFactory(new Callback<TableColumn<HashMap<String, String>, Boolean>, TableCell<HashMap<String, String>, Boolean>>() {
		     @Override
		     public TableCell<HashMap<String, String>, Boolean> call(TableColumn<HashMap<String, String>, Boolean> column) {
		        // One ImageView per cell is reused across updates and set as the cell graphic
		        // once, when the cell is built.
		        final ImageView imageview = new ImageView();
		        TableCell<HashMap<String, String>, Boolean> tableCell = new TableCell<HashMap<String, String>, Boolean> () {
		            @Override
		            public void updateItem(Boolean check, boolean empty) {
		                super.updateItem(check, empty);
		                if (!empty) {
		                   final Image image = new Image(getClass().getResourceAsStream("/img/user_peq.png"));
		                   imageview.setImage(image);
		                }
		            }
		        };
		        tableCell.setGraphic(imageview);
		        return tableCell;
		     }
		  });

		colThirdDelPic.setSortable(false);
		colThirdDelPic.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<ThirdOrdenanza, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});

		colThirdDelPic.setCellFactory(
				new Callback<TableColumn<ThirdOrdenanza, Boolean>, TableCell<ThirdOrdenanza, Boolean>>() {
					@Override
					public TableCell<ThirdOrdenanza, Boolean> call(TableColumn<ThirdOrdenanza, Boolean> column) {
						return new ButtonCellThird(tableThirds);
					}
				});

		colThirdNif.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<ThirdOrdenanza, String> features) {
				// A row holds either a ThirdParty or a Third; the party's data is shown when
				// present.
				if (features.getValue().getThirdParty() != null) {
			         return new SimpleStringProperty(features.getValue().getThirdParty().getNif());
				} else {
					return new SimpleStringProperty(features.getValue().getThird().getNif());
				}
			}
		});
		
		colThirdNif.setCellFactory(new Callback<TableColumn<ThirdOrdenanza, String>, TableCell<ThirdOrdenanza, String>>() {
			 @Override
			 public TableCell<ThirdOrdenanza, String> call(TableColumn<ThirdOrdenanza, String> param) {

		        return new TableCell<ThirdOrdenanza, String>() {
		            @Override
		            public void updateItem(String item, boolean empty) {
		                super.updateItem(item, empty);
		                // The NIF is drawn as a blue underlined link. Clicking a row opens the
		                // edit modal through the selection listener added in setThirdsSelected or
		                // selectTemplate.
		                setTextFill(Paint.valueOf("#00acef"));
		                setStyle("-fx-underline:true");
		                setText(item);
		            }
		        };
		     }
		});

		colThirdName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<ThirdOrdenanza, String> features) {
				if (features.getValue().getThirdParty() != null) {
					return new SimpleStringProperty(features.getValue().getThirdParty().getName());
				} else {
					return new SimpleStringProperty(features.getValue().getThird().getFullName());
				}
			}
		});

		// Reads the notificationChannel property of ThirdOrdenanza by reflection, so a getter of
		// that name must exist.
		colThirdNot.setCellValueFactory(new PropertyValueFactory<ThirdOrdenanza, String>("notificationChannel"));
		
		colAlDelPic.setSortable(false);
		colAlDelPic.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<HashMap<String, String>, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});

		colAlDelPic.setCellFactory(
				new Callback<TableColumn<HashMap<String, String>, Boolean>, TableCell<HashMap<String, String>, Boolean>>() {
					@Override
					public TableCell<HashMap<String, String>, Boolean> call(TableColumn<HashMap<String, String>, Boolean> column) {
						return new ButtonCellAlertable(tableAlertables);
					}
				});

		colAlName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
		     @Override
		     public ObservableValue<String> call(CellDataFeatures<HashMap<String, String>, String> features) {
		         return new SimpleStringProperty(features.getValue().get("title"));
		     }
		  });

		colAlGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
		     @Override
		     public ObservableValue<String> call(CellDataFeatures<HashMap<String, String>, String> features) {
		         // rel tells users and groups apart.
		         return new SimpleStringProperty(features.getValue().get("rel"));
		     }
		  });

		colAlGraph.setCellFactory(new Callback<TableColumn<HashMap<String, String>, String>, TableCell<HashMap<String, String>, String>>() {
		     @Override
		     public TableCell<HashMap<String, String>, String> call(TableColumn<HashMap<String, String>, String> column) {
		        final ImageView imageview = new ImageView();
		        TableCell<HashMap<String, String>, String> tableCell = new TableCell<HashMap<String, String>, String> () {
		            @Override
		            public void updateItem(String rel, boolean empty) {
		                super.updateItem(rel, empty);
		                if (!empty) {
		                	Image image;
		                	// Group rows get the group icon, everything else the user icon; rel
		                	// must be non-null on filled rows since equals is called on it.
		                	if (rel.equals("group")) {
		                		image = new Image(getClass().getResourceAsStream("/img/grupo_peq.png"));
		                	} else {
		                		image = new Image(getClass().getResourceAsStream("/img/user_peq.png"));
		                	}
		                   imageview.setImage(image);
		                }
		            }
		        };
		        tableCell.setGraphic(imageview);
		        return tableCell;
		     }
		  });

		colSignDelPic.setSortable(false);
		colSignDelPic.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<HashMap<String, String>, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});

		colSignDelPic.setCellFactory(
				new Callback<TableColumn<HashMap<String, String>, Boolean>, TableCell<HashMap<String, String>, Boolean>>() {
					@Override
					public TableCell<HashMap<String, String>, Boolean> call(TableColumn<HashMap<String, String>, Boolean> column) {
						return new ButtonCellSigner(tableSigners);
					}
				});

		colSignName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
		     @Override
		     public ObservableValue<String> call(CellDataFeatures<HashMap<String, String>, String> features) {
		         return new SimpleStringProperty(features.getValue().get("title"));
		     }
		  });

		colSignGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
		     @Override
		     public ObservableValue<String> call(CellDataFeatures<HashMap<String, String>, String> features) {
		         return new SimpleStringProperty(features.getValue().get("rel"));
		     }
		  });

		colSignGraph.setCellFactory(new Callback<TableColumn<HashMap<String, String>, String>, TableCell<HashMap<String, String>, String>>() {
		     @Override
		     public TableCell<HashMap<String, String>, String> call(TableColumn<HashMap<String, String>, String> column) {
		        final ImageView imageview = new ImageView();
		        TableCell<HashMap<String, String>, String> tableCell = new TableCell<HashMap<String, String>, String> () {
		            @Override
		            public void updateItem(String rel, boolean empty) {
		                super.updateItem(rel, empty);
		                if (!empty) {
		                	// signer-stamp rows get the organ icon, all other signers the user
		                	// icon.
		                	if (rel.equals("signer-stamp")) {
		                		final Image image = new Image(getClass().getResourceAsStream("/img/organ_peq.png"));
		                		imageview.setImage(image);
		                	} else {
		                		final Image image = new Image(getClass().getResourceAsStream("/img/user_peq.png"));
		                		imageview.setImage(image);
		                	}
		                }
		            }
		        };
		        tableCell.setGraphic(imageview);
		        return tableCell;
		     }
		  });

		colSignCharge.setSortable(false);

		colSignCharge.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<HashMap<String, String>, String>, ObservableValue<String>>() {
		     @Override
		     public ObservableValue<String> call(CellDataFeatures<HashMap<String, String>, String> features) {
		         // A signer with a charge gives the charge href, so its cell selects that charge.
		         return new SimpleStringProperty(features.getValue().get(features.getValue().get("rel").equals("signer-user-charge") ? "href" : "linkSelfUser"));
		     }
		  });

		colSignCharge.setCellFactory(new Callback<TableColumn<HashMap<String, String>, String>, TableCell<HashMap<String, String>, String>>() {
			@Override
			public TableCell<HashMap<String, String>, String> call(TableColumn<HashMap<String, String>, String> column) {

				TableCell<HashMap<String, String>, String> tableCell = new TableCell<HashMap<String, String>, String>() {
			         @Override
			            protected void updateItem(String linkSelfUser, boolean empty) {
			        	// Charge cell: on each update it fetches the signer's charges from the
			        	// server and shows them in a combo box. Null, blank and organ links get no
			        	// combo.
			        	ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
			        	super.updateItem(linkSelfUser, empty);
			            // Empty rows arrive here with a null item.
			            if(linkSelfUser == null){
			                setText(null);
			                setGraphic(null);
			            }else if (linkSelfUser.equals("")) {
			            	setText(null);
			                setGraphic(null);
			            } else if (linkSelfUser.toLowerCase().contains("organ")) {
			            	setText(null);
			                setGraphic(null);
			            }
			            else {
			            	try {
			            		List<UserCharge> listUserCharges = new ArrayList<>();
				            	UserCharge selectedUserCharge = new UserCharge();
				            	User currentUser = new User();
				            	// Two kinds of link. A charge URI, one containing charges, is
				            	// resolved to its charge and then to its user; any other link is
				            	// taken as the user URI itself, and selectedUserCharge stays a new
				            	// empty UserCharge.
				            	if (linkSelfUser.contains("charges")) {
				            		selectedUserCharge = gestionaClient.getUserService().getUserChargeByChargeUri(linkSelfUser);
					            	if (selectedUserCharge != null) {
					            		listUserCharges =  gestionaClient.getUserService().getAllUserChargesByUserUri(selectedUserCharge.getLinks().get("user"));
						            	currentUser = gestionaClient.getCircuitService().getSignerByUri(selectedUserCharge.getLinks().get("user"));
					            	}
				            	} else {
				            		listUserCharges =  gestionaClient.getUserService().getAllUserChargesByUserUri(linkSelfUser);
				            		currentUser = gestionaClient.getCircuitService().getSignerByUri(linkSelfUser);
				            	}

				            	// Nothing is shown if either the charge list or the user came back
				            	// null.
				            	if (listUserCharges != null && currentUser != null) {
				            		// A pseudo charge named after the user's job, with code
				            		// SIN_CARGO and no links, goes first so the user can sign
				            		// without a charge.
				            		UserCharge noCharge = new UserCharge();
				            		noCharge.setName(currentUser.getJob());
				            		noCharge.setLinks(new HashMap<String,String>());
				            		noCharge.setCode("SIN_CARGO");
				            		listUserCharges.add(0, noCharge);

				            		// chargeComboBox is a single field shared by every cell, so it
				            		// always refers to the most recently built charge selector.
				            		chargeComboBox = new ComboBox();
				            		ObservableList observableListUserCharges = FXCollections.observableArrayList(listUserCharges);
				            		chargeComboBox.setItems(observableListUserCharges);

				            		chargeComboBox.setButtonCell(new ListCell<UserCharge>() {
				            			@Override protected void updateItem(UserCharge item, boolean empty) {
				            				super.updateItem(item, empty);
				            				if (item != null) {
				            					setText(item.getName());
				            				} else {
				            					setText(null);
				            				}
				            			}
				            		});

				            		chargeComboBox.setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:11pt;");
				            		chargeComboBox.setPrefWidth(300);

				            		chargeComboBox.setCellFactory(new Callback<ListView<UserCharge>, ListCell<UserCharge>>() {
				            			@Override public ListCell<UserCharge> call(ListView<UserCharge> listView) {
				            				return new ListCell<UserCharge>() {
				            					@Override protected void updateItem(UserCharge item, boolean empty) {
				            						super.updateItem(item, empty);
				            						if (empty) {
				            							setText("");
				            						} else {
				            							setText(item.getName());
				            						}
				            						setStyle("-fx-font-family: 'Open Sans Light';"+"-fx-font-size:11pt;");

				            					}
				            				};
				            			}
				            		});

				            		// The combo replaces any text as the cell's content.
				            		setGraphic(chargeComboBox);

				            		// chargeMatched becomes true once a charge is
				            		// matched. Only the first charge whose name equals the stored
				            		// charge is selected; if none matches, the first entry,
				            		// "SIN_CARGO", is chosen.
				            		boolean chargeMatched = false;
				            		for (UserCharge userCharge : listUserCharges) {
				            			if (userCharge.getName().equals(selectedUserCharge.getName()) && chargeMatched == false) {
				            				chargeComboBox.getSelectionModel().select(userCharge);
				            				chargeMatched = true;
				            			}
				            		}

				            		if (chargeMatched == false) {
				            			chargeComboBox.getSelectionModel().selectFirst();
				            		}

				            		// A new charge selection rewrites the matching signer map in
				            		// signersList, which transactExpedient sends. Choosing a real
				            		// charge sets href to the charge and rel to
				            		// "signer-user-charge". Choosing "SIN_CARGO" restores href to
				            		// linkSelfUser and rel to "signer-user". The SIN_CARGO entry's
				            		// links are empty, so that case is matched through the
				            		// previous value oldValue.
				            		chargeComboBox.valueProperty().addListener(new ChangeListener<UserCharge>() {
				            			@Override public void changed(ObservableValue observable, UserCharge oldValue, UserCharge newValue) {
				            				for (HashMap<String,String> mapSelectedSigner : signersList) {
				            					if (mapSelectedSigner.get("linkSelfUser").equals(newValue.getLinks().get("user"))) {
				            						mapSelectedSigner.put("href", newValue.getLinks().get("self"));
				            						mapSelectedSigner.put("rel", "signer-user-charge");
				            						break;
				            					} else {
				            						if (mapSelectedSigner.get("linkSelfUser").equals(oldValue.getLinks().get("user")) && newValue.getCode().equals("SIN_CARGO")) {
				            							mapSelectedSigner.put("href", mapSelectedSigner.get("linkSelfUser"));
				            							mapSelectedSigner.put("rel", "signer-user");
				            							break;
				            						}
				            					}
				            				}
				            			}
				            		});
				            		
				            		// Templates that block editing show the charge but lock it.
				            		if (selectedCircuit != null && selectedCircuit.getBlockEdit()) {
				            			chargeComboBox.setDisable(true);
				            		}
				            	}
			            	} catch (GestionaException gestionaEx) {
			            		// Same error mapping as in initialize. transactExpedient sets
			            		// contAfterEx back to true before uploading documents.
			            		switch(gestionaEx.getErrorCode()) {
								case 204:
									contAfterEx = false;
									break;
								case 401:
									Response authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
									Integer authStatusCode = util.authStatus(authorizationStatus);
									util.setLoginAction(authStatusCode);
									try {
										util.goErrorAuth();
									} catch (IOException e) {
										e.printStackTrace();
									}
									contAfterEx = false;
									break;
								case 403:
									String details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
									if (details.contains(bundle.getString("message.error.auth"))) {
										authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
										authStatusCode = util.authStatus(authorizationStatus);
										util.setLoginAction(authStatusCode);
										try {
											util.goErrorAuth();
										} catch (IOException e) {
											e.printStackTrace();
										}
										contAfterEx = false;
									} else {
										try {
											util.goErrorAppModal(details);
										} catch (IOException e) {
											e.printStackTrace();
										}
										util.setErrorApp(true);
										contAfterEx = false;
									}
									break;
								default:
									try {
										details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
										util.goErrorApp(true, details);
									} catch (IOException e) {
										e.printStackTrace();
									}
									util.setErrorApp(true);
									contAfterEx = false;
									break;
								}
							}
			            }
			         }
				};
				return tableCell;
			}
		  });

		colExpCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<ContractFile, String> features) {
				// Code column drawn as a link, like the NIF column.
				return new SimpleStringProperty(features.getValue().getCode());
			}
		});

		colExpCode.setCellFactory(new Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
			 @Override
			 public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> param) {

		        return new TableCell<ContractFile, String>() {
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
		
		colExpTitle.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<ContractFile, String> features) {
				return new SimpleStringProperty(features.getValue().getName());
			}
		});

		colExpTitle.setCellFactory(new Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
		     @Override
		     public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> column) {
		        return new TableCell<ContractFile, String>() {
		            private Text text;
		            @Override
		            public void updateItem(String item, boolean empty) {
		                super.updateItem(item, empty);
		                if (!isEmpty()) {
		                	text = new Text(item.toString());
		                	// Title text wraps at the title column's current width.
		                	text.setWrappingWidth(colExpTitle.getWidth());
		                	setWrapText(true);   
		                	setGraphic(text);
		                } else {
		                	setGraphic(null);
		                }
		            }
		        };
		     }
		  });

		colExpSubject.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(CellDataFeatures<ContractFile, String> features) {
				return new SimpleStringProperty(features.getValue().getSubject());
			}
		});

		colExpSubject.setCellFactory(new Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
		     @Override
		     public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> column) {
		        return new TableCell<ContractFile, String>() {
		            private Text text;
		            @Override
		            public void updateItem(String item, boolean empty) {
		                super.updateItem(item, empty);
		                if (!isEmpty()) {
		                	text = new Text(item.toString());
		                	// The subject text also wraps at colExpTitle's width.
		                	text.setWrappingWidth(colExpTitle.getWidth());
		                	setWrapText(true);   
		                	setGraphic(text);
		                } else {
		                	setGraphic(null);
		                }
		            }
		        };
		     }
		  });

		colExpGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<ContractFile, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});

		colExpGraph.setCellFactory(new Callback<TableColumn<ContractFile, Boolean>, TableCell<ContractFile, Boolean>>() {
		     @Override
		     public TableCell<ContractFile, Boolean> call(TableColumn<ContractFile, Boolean> column) {
		        final ImageView imageview = new ImageView();
		        TableCell<ContractFile, Boolean> tableCell = new TableCell<ContractFile, Boolean> () {
		            @Override
		            public void updateItem(Boolean check, boolean empty) {
		                super.updateItem(check, empty);
		                if (!empty) {
		                   // Folder icon for filled rows; cleared on empty rows so reused cells
		                   // show nothing.
		                   final Image image = new Image(getClass().getResourceAsStream("/img/carpeta_select.png"));
		                   imageview.setImage(image);
		                } else {
		                   imageview.setImage(null);
		                }
		            }
		        };
		        tableCell.setGraphic(imageview);
		        return tableCell;
		     }
		  });

		colExpDelGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(CellDataFeatures<ContractFile, Boolean> features) {
				return new SimpleBooleanProperty(features.getValue() != null);
			}
		});
		
		colExpDelGraph.setCellFactory(
				new Callback<TableColumn<ContractFile, Boolean>, TableCell<ContractFile, Boolean>>() {
					@Override
					public TableCell<ContractFile, Boolean> call(TableColumn<ContractFile, Boolean> column) {
						// Delete button per file row, hidden when the loaded template blocks
						// editing.
						return new ButtonCellExpedient(tableExpedient);
					}
				});
	}

	/**
	 * Places the signature order row and the separator. With two or more signers the label sits at
	 * 415, its combo at 412, the separator at 455 and labelOnceSigned at 475. Otherwise the row is
	 * hidden at 0, the separator moves up to 415 and labelOnceSigned to 435. That 40-pixel shift
	 * is then carried down by recalculateChecks.
	 */
	private void recalculateOrder() {
		if (signersList != null) {
			if (signersList.size() > 1) {
				labelSignOrder.setVisible(true);
				comboSignOrder.setVisible(true);
				labelSignOrder.setLayoutY(415d);
				comboSignOrder.setLayoutY(labelSignOrder.getLayoutY()-3d);
				sepSign.setLayoutY(labelSignOrder.getLayoutY()+40d);
				labelOnceSigned.setLayoutY(sepSign.getLayoutY()+20d);
			} else {
				labelSignOrder.setVisible(false);
				comboSignOrder.setVisible(false);
				labelSignOrder.setLayoutY(0.0d);
				comboSignOrder.setLayoutY(0.0d);
				sepSign.setLayoutY(415d);
				labelOnceSigned.setLayoutY(sepSign.getLayoutY()+20d);
			}
		}
	}
	
	/**
	 * Stacks the option boxes down from labelOnceSigned: each box sits 30 pixels below the
	 * previous one, or below the previous box's open panel plus a gap. Example with
	 * labelOnceSigned at 435 and only the book box checked, its panel 200 high: copy 475, book
	 * 505, board 505 + 200 + 10 = 715, profile 745, registry 775, alerts 805.
	 */
	private void recalculateChecks() {
		checkBoxCopyExp.setLayoutY(labelOnceSigned.getLayoutY()+40d);
		if (checkBoxCopyExp.isSelected()) {
			// The copy panel leaves 20 pixels below it instead of 10.
			checkBoxBook.setLayoutY(checkBoxCopyExp.getLayoutY()+panelCopyExp.getPrefHeight()+20d);
		} else {
			checkBoxBook.setLayoutY(checkBoxCopyExp.getLayoutY()+30d);
		}
		if (checkBoxBook.isSelected()) {
			checkBoxAd.setLayoutY(checkBoxBook.getLayoutY()+panelBook.getPrefHeight()+10);
		} else {
			checkBoxAd.setLayoutY(checkBoxBook.getLayoutY()+30d);
		}
		if (checkBoxAd.isSelected()) {
			checkBoxProfile.setLayoutY(checkBoxAd.getLayoutY()+panelBoard.getPrefHeight()+10);
		} else {
			checkBoxProfile.setLayoutY(checkBoxAd.getLayoutY()+30d);
		}
		if (checkBoxProfile.isSelected()) {
			checkBoxReg.setLayoutY(checkBoxProfile.getLayoutY()+panelPublish.getPrefHeight()+10);
		} else {
			checkBoxReg.setLayoutY(checkBoxProfile.getLayoutY()+30d);
		}
		if (checkBoxReg.isSelected()) {
			checkBoxFinished.setLayoutY(checkBoxReg.getLayoutY()+panelThird.getPrefHeight()+10);
		} else {
			checkBoxFinished.setLayoutY(checkBoxReg.getLayoutY()+30d);
		}
	}
	
	/**
	 * Shows each panel whose box is checked 20 pixels below that box and parks the rest hidden at
	 * the top. It must run after recalculateChecks, since it reads the boxes' new positions.
	 */
	private void recalculatePanels() {
		if (checkBoxCopyExp.isSelected()) {
			panelCopyExp.setLayoutY(checkBoxCopyExp.getLayoutY()+20d);
			panelCopyExp.setVisible(true);
		} else {
			panelCopyExp.setLayoutY(0.0d);
			panelCopyExp.setVisible(false);
		}
		if (checkBoxBook.isSelected()) {
			panelBook.setLayoutY(checkBoxBook.getLayoutY()+20d);
			panelBook.setVisible(true);
		} else {
			panelBook.setLayoutY(0.0d);
			panelBook.setVisible(false);
		}
		if (checkBoxAd.isSelected()) {
			panelBoard.setLayoutY(checkBoxAd.getLayoutY()+20d);
			panelBoard.setVisible(true);
		} else {
			panelBoard.setLayoutY(0.0d);
			panelBoard.setVisible(false);
		}
		if (checkBoxProfile.isSelected()) {
			panelPublish.setLayoutY(checkBoxProfile.getLayoutY()+20d);
			panelPublish.setVisible(true);
		} else {
			panelPublish.setLayoutY(0.0d);
			panelPublish.setVisible(false);
		}
		if (checkBoxReg.isSelected()) {
			panelThird.setLayoutY(checkBoxReg.getLayoutY()+20d);
			panelThird.setVisible(true);
		} else {
			panelThird.setLayoutY(0.0d);
			panelThird.setVisible(false);
		}
		if (checkBoxFinished.isSelected()) {
			panelFinished.setLayoutY(checkBoxFinished.getLayoutY()+20d);
			panelFinished.setVisible(true);
		} else {
			panelFinished.setLayoutY(0.0d);
			panelFinished.setVisible(false);
		}
	}

	/**
	 * Opens the select validators modal 
	 * @param event
	 * @throws IOException
	 */
	@FXML
	public void openSelectValidators(ActionEvent event) throws IOException {
		// Opens the validator picker as an application-modal window. When the window is asked to
		// close, setValidatorsSelected reads the choice back from Util.
		stageSelectVal = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		// The bundle lets the FXML resolve its localised text keys.
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectValidatorModal.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectVal.setScene(scene);
		stageSelectVal.setResizable(false);
		stageSelectVal.setScene(scene);
		stageSelectVal.centerOnScreen();
		stageSelectVal.setTitle(bundle.getString("fillTemplate.selectUsers"));
		stageSelectVal.initModality(Modality.APPLICATION_MODAL);
		stageSelectVal.toFront();
		stageSelectVal.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				try {
					setValidatorsSelected();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		stageSelectVal.show();
		// The controller is fetched after show, so init runs with the window already visible.
		SelectValidatorModalController controller = (SelectValidatorModalController) loader.getController();
		controller.setStageSelectVal(stageSelectVal);
		controller.init();
	}

	/**
	 * Sets the selected validators
	 * @throws IOException
	 */
	public void setValidatorsSelected() throws IOException {
		// Appends the choices left in Util by the modal to validatorsList, without checking for
		// repeats, and shows a new copy in the table. A null or empty choice changes nothing. If
		// validatorsList were null, Util's list itself would be adopted and later edits would
		// change it.
		if (util.getListValidatorsSelected() != null && util.getListValidatorsSelected().size() > 0) {
			if (validatorsList != null) {
				validatorsList.addAll(util.getListValidatorsSelected());
			} else {
				validatorsList = util.getListValidatorsSelected();
			}
			ObservableList<HashMap<String, String>> observableValidatorsList = FXCollections.observableArrayList(validatorsList);
			tableValidators.setItems(observableValidatorsList);
			tableValidators.setVisible(true);
		}
	}

	/**
	 * Opens the select signers modal
	 * @param event
	 * @throws IOException
	 */
	@FXML
	public void openSelectSigners(ActionEvent event) throws IOException {
		stageSelectSig = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectSignerModal.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectSig.setScene(scene);
		stageSelectSig.setResizable(false);
		stageSelectSig.setScene(scene);
		stageSelectSig.centerOnScreen();
		stageSelectSig.setTitle(bundle.getString("fillTemplate.selectUsers"));
		stageSelectSig.initModality(Modality.APPLICATION_MODAL);
		stageSelectSig.toFront();
		stageSelectSig.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				try {
					setSignersSelected();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		stageSelectSig.show();
		SelectSignerModalController controller = (SelectSignerModalController) loader.getController();
		controller.setStageSelectSig(stageSelectSig);
		controller.init();
	}

	/**
	 * Sets the selected signers
	 * @throws IOException
	 */
	public void setSignersSelected() throws IOException {
		// Appends the chosen signers like setSignersSelected's validator counterpart, then redoes
		// the layout because the signer count may now call for the order row.
		if (util.getListSignersSelected() != null && util.getListSignersSelected().size() > 0) {
			if (signersList != null) {
				signersList.addAll(util.getListSignersSelected());
			} else {
				signersList = util.getListSignersSelected();
			}
			ObservableList<HashMap<String, String>> observableSignersList = FXCollections.observableArrayList(signersList);
			tableSigners.setItems(observableSignersList);
			// Order matters: place the order row, grow the panel, then restack boxes and panels.
			recalculateOrder();
			// orderRowCanGrow makes sure the 70 extra pixels for the order row are added only once
			// while there are two or more signers. The delete button in ButtonCellSigner sets it
			// back.
			if (signersList != null && signersList.size() > 1) {
				if (orderRowCanGrow) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+70);
					orderRowCanGrow = false;
				}
			} 
			recalculateChecks();
			recalculatePanels();
		}
	}

	/**
	 * Opens the select listeners modal
	 * @param event
	 * @throws IOException
	 */
	@FXML
	public void openSelectAlertables(ActionEvent event) throws IOException {
		stageSelectAl = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectAlertableModal.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectAl.setScene(scene);
		stageSelectAl.setResizable(false);
		stageSelectAl.setScene(scene);
		stageSelectAl.centerOnScreen();
		stageSelectAl.setTitle(bundle.getString("fillTemplate.selectUsersGroups"));
		stageSelectAl.initModality(Modality.APPLICATION_MODAL);
		stageSelectAl.toFront();
		stageSelectAl.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				try {
					setAlertablesSelected();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		stageSelectAl.show();
		SelectAlertableModalController controller = (SelectAlertableModalController) loader.getController();
		controller.setStageSelectAl(stageSelectAl);
		controller.init();
	}

	/**
	 * Sets the selected listeners
	 * @throws IOException
	 */
	public void setAlertablesSelected() throws IOException {
		// Appends the chosen users and groups to alertablesList and shows a new copy in the table;
		// an empty choice changes nothing.
		if (util.getListAlertablesSelected() != null && util.getListAlertablesSelected().size() > 0) {
			if (validatorsList != null) {
				alertablesList.addAll(util.getListAlertablesSelected());
			} else {
				alertablesList = util.getListAlertablesSelected();
			}
			ObservableList<HashMap<String, String>> observableAlertablesList = FXCollections.observableArrayList(alertablesList);
			tableAlertables.setItems(observableAlertablesList);
		}
	}

	/**
	 * Opens the select circuits modal to select the template to use
	 * @throws IOException
	 */
	public void openSelectCircuits() throws IOException {

		// Opens the template picker. The close handler is attached after init; selectTempl,
		// cleared at the end, lets only the first close request run selectTemplate, which reads
		// the choice from util.getSelectedCircuit.
		stageSelectCircuit = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectCircuitModal.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectCircuit.setScene(scene);
		stageSelectCircuit.setResizable(false);
		stageSelectCircuit.setScene(scene);
		stageSelectCircuit.centerOnScreen();
		stageSelectCircuit.setTitle(bundle.getString("fillTemplate.selectCircuits"));
		stageSelectCircuit.initModality(Modality.APPLICATION_MODAL);
		stageSelectCircuit.toFront();
		stageSelectCircuit.show();
		SelectCircuitModalController controller = (SelectCircuitModalController) loader.getController();
		controller.setStageSelectCircuit(stageSelectCircuit);
		controller.init();
		stageSelectCircuit.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				if (!selectTempl) {
					selectTempl = true;
					selectTemplate();
				}
			}
		});
		selectTempl = false;
	}

	/**
	 * Opens the select thirds modal
	 * @param event
	 * @throws IOException
	 */
	@FXML
	public void openSelectThird(ActionEvent event) throws IOException {
		// Opens the thirds picker. init returns a status string, and only ok brings the window to
		// the front; the close handler, set last, passes the choice to setThirdsSelected.
		stageSelectThirds = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectThirdModal.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectThirds.setScene(scene);
		stageSelectThirds.setResizable(false);
		stageSelectThirds.setScene(scene);
		stageSelectThirds.centerOnScreen();
		stageSelectThirds.setTitle(bundle.getString("fillTemplate.selectThirds"));
		stageSelectThirds.initModality(Modality.APPLICATION_MODAL);
		stageSelectThirds.show();
		SelectThirdModalController controller = (SelectThirdModalController) loader.getController();
		controller.setStageSelectThird(stageSelectThirds);
		controller.setSceneThird(scene);
		String initResult = controller.init();
		if (initResult.equals("ok")) {
			stageSelectThirds.toFront();
		}
		stageSelectThirds.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				try {
					setThirdsSelected();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the selected thirds
	 * @throws IOException
	 */
	public void setThirdsSelected() throws IOException {
		// Appends the picked thirds to thirdsList, shows a copy and adds a selection listener.
		// Selecting a row stores it in Util as the third to edit and opens the edit modal unless
		// one is already open.
		if (util.getListThird() != null && util.getListThird().size() > 0) {
			if (thirdsList != null) {
				thirdsList.addAll(util.getListThird());
			} else {
				thirdsList = util.getListThird();
			}
			ObservableList<ThirdOrdenanza> observableThirdsList = FXCollections.observableArrayList(thirdsList);
			tableThirds.setItems(observableThirdsList);
			tableThirds.getSelectionModel().selectedItemProperty().addListener(new ChangeListener(){
				@Override
				public void changed(ObservableValue observable, Object oldValue, Object newValue) {
					ThirdOrdenanza thirdSelected = (ThirdOrdenanza) newValue;
					util.setThirdToEdit(thirdSelected);
					try {
						if (!openedThird) {
							openEditThird();
							openedThird = true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}    
			});
		}
	}

	/**
	 * Opens the edit third modal
	 * @throws IOException
	 */
	public void openEditThird() throws IOException {
		// Opens the edit modal for util.getThirdToEdit, and does nothing if that is null. onInit
		// runs before show so the form is filled when it appears; closing hands back through
		// setThirdsEdited.
		if (util.getThirdToEdit() != null) {
			stageEditThird = new Stage();
			ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(bundle);
			loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/EditThird.fxml"));
			AnchorPane pane = (AnchorPane) loader.load();
			Scene scene = new Scene(pane);
			stageEditThird.setScene(scene);
			EditThirdController controller = (EditThirdController) loader.getController();
			controller.setStageEditThird(stageEditThird);
			stageEditThird.setResizable(false);
			stageEditThird.setScene(scene);
			stageEditThird.centerOnScreen();
			stageEditThird.setTitle(bundle.getString("fillTemplate.editNotType"));
			stageEditThird.initModality(Modality.APPLICATION_MODAL);
			stageEditThird.toFront();
			stageEditThird.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					setThirdsEdited();
				}
			});
			controller.onInit();
			stageEditThird.show();
		}
	}

	/**
	 * Sets the thirds edited
	 */
	public void setThirdsEdited() {
		// Replaces the edited row in thirdsList: a ThirdParty is matched by its self link, a Third
		// by its NIF. The replacement goes to the end of the list, so an edited row moves to the
		// bottom of the table.
		boolean found = false;
		if (util.getThirdToEdit() != null) {
			if (util.getThirdToEdit().getThirdParty() != null) {
				Iterator<ThirdOrdenanza> it = thirdsList.iterator();
				// found ends the loop right after the list is changed, before it.next() runs
				// again, which would otherwise throw ConcurrentModificationException.
				while (it.hasNext() && !found) {
					ThirdOrdenanza currentThird = it.next();
					if (currentThird.getThirdParty() != null) {
						if (currentThird.getThirdParty().getLinks().get("self").equals(util.getThirdToEdit().getThirdParty().getLinks().get("self"))) {
							found = true;
							thirdsList.remove(currentThird);
							thirdsList.add(util.getThirdToEdit());
						}
					}
				}
			}
			if (util.getThirdToEdit().getThird() != null) {
				// found is reset so the Third pass starts afresh.
				found = false;
				Iterator<ThirdOrdenanza> it = thirdsList.iterator();
				while (it.hasNext() && !found) {
					ThirdOrdenanza currentThird = it.next();
					if (currentThird.getThird() != null) {
						if (currentThird.getThird().getNif().equals(util.getThirdToEdit().getThird().getNif())) {
							found = true;
							thirdsList.remove(currentThird);
							thirdsList.add(util.getThirdToEdit());
						}
					}
				}
			}
		}
		ObservableList<ThirdOrdenanza> observableThirdsList = FXCollections.observableArrayList(thirdsList);
		// Clearing the shared edit slot before refreshing keeps the same third from being
		// reopened.
		util.setThirdToEdit(null);
		// The four columns are removed and re-added in their usual order, which makes the table
		// rebuild its cells so edited values such as the channel are redrawn.
		tableThirds.getColumns().remove(0);
		tableThirds.getColumns().remove(0);
		tableThirds.getColumns().remove(0);
		tableThirds.getColumns().remove(0);
		tableThirds.getColumns().addAll(colThirdNif, colThirdName, colThirdNot, colThirdDelPic);
		tableThirds.getItems().clear();
		tableThirds.getItems().addAll(thirdsList);
		tableThirds.getSelectionModel().clearSelection();
		// Lets the next row selection open the modal again.
		openedThird = false;
	}

	/**
	 * Opens the selection of expedient file modal
	 * @throws IOException
	 */
	public void openSelectSearchExpedients() throws IOException {
		// Opens the file picker for copies. onInit runs before show, and on close
		// setSelectExpedients reads the choices from Util.
		stageSelectExp = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectExpedientCopyExp.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectExp.setScene(scene);
		SelectExpedientCopyExpController controller = (SelectExpedientCopyExpController) loader.getController();
		controller.setStageSelectExp(stageSelectExp);
		stageSelectExp.setResizable(false);
		stageSelectExp.setScene(scene);
		stageSelectExp.centerOnScreen();
		stageSelectExp.setTitle(bundle.getString("fillTemplate.selectExp"));
		stageSelectExp.initModality(Modality.APPLICATION_MODAL);
		stageSelectExp.toFront();
		stageSelectExp.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				setSelectExpedients();
			}
		});
		controller.onInit();
		stageSelectExp.show();
	}

	/**
	 * Sets the selected files to copy the document to
	 */
	public void setSelectExpedients() {
		// Adds the ContractFile inside each picked ContractFileOrdenanza to listContractFile.
		if (util.getListContractFileOrd() != null) {
			for (ContractFileOrdenanza file : util.getListContractFileOrd()) {
				if (!listContractFile.contains(file)) {
					listContractFile.add(file.getFile());
				}
			}
		}
		
		// Removes and re-adds the five columns, as setThirdsEdited does, so the rows are redrawn.
		tableExpedient.getColumns().remove(0);
		tableExpedient.getColumns().remove(0);
		tableExpedient.getColumns().remove(0);
		tableExpedient.getColumns().remove(0);
		tableExpedient.getColumns().remove(0);
		tableExpedient.getColumns().addAll(colExpGraph, colExpCode, colExpTitle, colExpSubject, colExpDelGraph);
		tableExpedient.getItems().clear();
		tableExpedient.getItems().addAll(listContractFile);
		tableExpedient.getSelectionModel().clearSelection();
		tableExpedient.setVisible(true);
		// The copy panel grows to 150 to fit the table, and generalPanel gains 160 each time the
		// picker closes.
		panelCopyExp.setPrefHeight(150);
		Double panelHeight = generalPanel.getPrefHeight()+panelCopyExp.getPrefHeight()+10;
		generalPanel.setPrefHeight(panelHeight);
		recalculateChecks();
		recalculatePanels();
	}

	/**
	 * Opens the select folder modal
	 * @throws IOException
	 */
	public void openSelectFolder() throws IOException {
		stageSelectFolder = new Stage();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(bundle);
		loader.setLocation(Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/SelectFolder.fxml"));
		AnchorPane pane = (AnchorPane) loader.load();
		Scene scene = new Scene(pane);
		stageSelectFolder.setScene(scene);
		SelectFolderController controller = (SelectFolderController) loader.getController();
		controller.setStageSelectFolder(stageSelectFolder);
		stageSelectFolder.setResizable(false);
		stageSelectFolder.setScene(scene);
		stageSelectFolder.centerOnScreen();
		stageSelectFolder.setTitle(bundle.getString("fillTemplate.selectFolder"));
		stageSelectFolder.initModality(Modality.APPLICATION_MODAL);
		stageSelectFolder.toFront();
		stageSelectFolder.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				setFolderSelected();
			}
		});
		controller.onInit();
		stageSelectFolder.show();
	}

	/**
	 * Sets the selected folder
	 */
	private void setFolderSelected() {
		// Stores the picked folder and shows its path text, both taken from Util.
		folderSelected = util.getSelectedFolder();
		labelFolderName.setVisible(true);
		labelFolderName.setText(util.getSelectedFolderStructure());
	}

	/**
	 * Closes the app
	 * @param event
	 */
	@FXML
	public void closeApp(ActionEvent event) {
		// Ends the JavaFX application without touching the stored token.
		Platform.exit();
	}

	/**
	 * Logs out and closes the app
	 * @param event
	 */
	@FXML
	public void logout(ActionEvent event) {
		// The stored token is deleted before exiting, which is the only difference from closeApp.
		util.deleteTokenFile();
		Platform.exit();
	}

	/**
	 * Loads the data from a template selected
	 */
	@SuppressWarnings("unchecked")
	public void selectTemplate() {
		// Loads util.getSelectedCircuit into the form after resetTemplate clears it; a null choice
		// leaves the blank form. A blockEdit template locks the controls, while an editable one is
		// first checked against the user's roles. When no role is missing, each section is filled
		// in form order, fetching signer users, thirds and contract files from the server.
		ObservableList<HashMap<String,String>> observableValidatorsList = FXCollections.observableArrayList();
		ObservableList<HashMap<String,String>> observableSignersList = FXCollections.observableArrayList();
		ObservableList<HashMap<String,String>> observableAlertablesList = FXCollections.observableArrayList();
	    ObservableList<ThirdOrdenanza> observableThirdsList = FXCollections.observableArrayList();
		ObservableList<ContractFile> observableContractList = FXCollections.observableArrayList();
		// Set to 1 when an editable template needs a role the user lacks; it stays 0 if the error
		// modal itself fails to open.
		int missingRoleFlag = 0;
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());

		resetTemplate();
		
		selectedCircuit = util.getSelectedCircuit();
		if (selectedCircuit != null) {
			// blockEdit hides the add links and delete columns and disables the option boxes and
			// most of their inputs, so the template's settings cannot be changed here.
			if (selectedCircuit.getBlockEdit()) {
				linkAddValidator.setVisible(false);
				colValDelPic.setVisible(false);
				linkAddSigner.setVisible(false);
				colSignDelPic.setVisible(false);
				comboSignOrder.setDisable(true);
				checkBoxCopyExp.setDisable(true);
				linkSelectExpCopyExp.setVisible(false);
				linkSelectFolderPubTrans.setVisible(false);
				checkBoxBook.setDisable(true);
				comboBook.setDisable(true);
				checkBoxAd.setDisable(true);
				comboBoard.setDisable(true);
				textAd2.setDisable(true);
				checkBoxProfile.setDisable(true);
				textProfile.setDisable(true);
				checkBoxReg.setDisable(true);
				comboDelType.setDisable(true);
				comboDocType.setDisable(true);
				checkBoxReg.setDisable(true);
				comboDelType.setDisable(true);
				comboDocType.setDisable(true);
				textAreaReg.setDisable(true);
			} else {
				linkAddValidator.setVisible(true);
				colValDelPic.setVisible(true);
				linkAddSigner.setVisible(true);
				colSignDelPic.setVisible(true);
				comboSignOrder.setDisable(false);
				checkBoxCopyExp.setDisable(false);
				linkSelectExpCopyExp.setVisible(true);
				checkBoxPubTrans.setDisable(false);
				linkSelectFolderPubTrans.setVisible(true);
				checkBoxBook.setDisable(false);
				comboBook.setDisable(false);
				checkBoxAd.setDisable(false);
				comboBoard.setDisable(false);
				textAd2.setDisable(false);
				checkBoxProfile.setDisable(false);
				textProfile.setDisable(false);
				checkBoxReg.setDisable(false);
				comboDelType.setDisable(false);
				comboDocType.setDisable(false);
				checkBoxReg.setDisable(false);
				comboDelType.setDisable(false);
				comboDocType.setDisable(false);
				textAreaReg.setDisable(false);
				// A template that needs a role the user lacks opens an error modal. missingRoleFlag
				// then skips loading and the form is reset.
				if (myRoles != null && ((selectedCircuit.getCopyToBook() && !myRoles.contains("books")) || 
						(selectedCircuit.getPublishInBoard() && !myRoles.contains("publish-ad-board")) || 
						(selectedCircuit.getPublishInProfile() && !myRoles.contains("publish-contractor-profile")) || 
						(selectedCircuit.getSendRegistryOutput() && !myRoles.contains("create-output-annotation")))) {
					try {
						util.goErrorAppModal(bundle.getString("filltemplate.errorEdit"));
						missingRoleFlag = 1;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (missingRoleFlag == 0) {
				// Boxes for missing roles are disabled again, since the editable branch above
				// enabled them all.
				if (myRoles != null) {
					if (!myRoles.contains("books")) {
						checkBoxBook.setDisable(true);
					}
					if (!myRoles.contains("publish-ad-board")) {
						checkBoxAd.setDisable(true);
					}
					if (!myRoles.contains("publish-contractor-profile")) {
						checkBoxProfile.setDisable(true);
					}
					if (!myRoles.contains("create-output-annotation")) {
						checkBoxReg.setDisable(true);
					}
				}
				validatorsList = selectedCircuit.getValidators();
				observableValidatorsList = FXCollections.observableArrayList(validatorsList);
				tableValidators.setItems(observableValidatorsList);
				signersList = selectedCircuit.getSigners();
				// Each signer map gets linkSelfUser, which the charge column and its listener
				// match on. For a charge signer it is the user link of the charge, and the title
				// becomes that user's name; for other signers it is their href. A failed lookup is
				// printed and that map is left without linkSelfUser.
				for (HashMap<String,String> map : signersList) {
					if (map.get("rel").equals("signer-user-charge")) {
						try {
							UserCharge signerCharge = gestionaClient.getUserService().getUserChargeByChargeUri(map.get("href"));
							map.put("linkSelfUser", signerCharge.getLinks().get("user"));
							map.put("title", gestionaClient.getUserService().getUserByUri(signerCharge.getLinks().get("user")).getName());
						} catch (GestionaException e) {
							e.printStackTrace();
						}
					} else {
						map.put("linkSelfUser", map.get("href"));
					}
				}
				observableSignersList = FXCollections.observableArrayList(signersList);
				tableSigners.setItems(observableSignersList);
				recalculateOrder();
				// Unlike setSignersSelected, this grows the panel by 70 without checking
				// orderRowCanGrow. That is consistent only because resetTemplate has just run.
				if (signersList != null && signersList.size() > 1) {
					generalPanel.setPrefHeight(generalPanel.getPrefHeight()+70);
					orderRowCanGrow = false;
				} 
				recalculateChecks();
				recalculatePanels();
				// The stored key is turned into its label; an unknown key gives null.
				if (selectedCircuit.getSignatureOrder() != null) {
					comboSignOrder.setValue(mapSignOrder.get(selectedCircuit.getSignatureOrder()));
				} else {
					comboSignOrder.getSelectionModel().selectFirst();
				}
				alertablesList = selectedCircuit.getRecipients();
				observableAlertablesList = FXCollections.observableArrayList(alertablesList);
				tableAlertables.setItems(observableAlertablesList);
				// Thirds arrive as maps whose links entry is a JSON array of link maps.
				List<HashMap<String,Object>> thirdsOutput = selectedCircuit.getThirdsOuput();
				List<ThirdOrdenanza> listThirdsOrd = new ArrayList<>();
				for (Map<String,Object> map : thirdsOutput) {
					if (map.get("links") != null) {
						JSONArray  thirdLinks = (JSONArray) map.get("links");
						Iterator<HashMap<String,String>> it = thirdLinks.iterator();
						while (it.hasNext()) {
							HashMap<String, String> thirdLink = it.next();
							ThirdOrdenanza thirdEntry = new ThirdOrdenanza();
							// Each href is first read as a Third. If that fails, the third parties
							// of the selected contract file are searched for one whose third link
							// equals the href, and the first match is added. If the search fails
							// too, the link is skipped silently.
							try {
								Third third = gestionaClient.getThirdService().getThirdByUri(thirdLink.get("href"));
								thirdEntry.setThird(third);
								thirdEntry.setSelect(false);
								listThirdsOrd.add(thirdEntry);
							} catch (GestionaException gestionaEx) {
								try {
									List<ThirdParty> thirdParties = gestionaClient.getThirdService().getThirdsRelatedToContractFile(util.getSelectedContract());
									if (thirdParties != null && thirdParties.size() > 0) {
										boolean found = false;
										Iterator<ThirdParty> itThirdParty = thirdParties.iterator();
										while (itThirdParty.hasNext() && found == false) {
											ThirdParty currentThirdParty = itThirdParty.next();
											if (currentThirdParty.getLinks().get("third").equals(thirdLink.get("href"))) {
												thirdEntry.setThirdParty(currentThirdParty);
												thirdEntry.setSelect(false);
												listThirdsOrd.add(thirdEntry);
												found = true;
											}
										}
									}
								} catch (GestionaException gestionaEx1) {

								}
							}
						}
					}
				}
				thirdsList = new ArrayList<>();
				thirdsList.addAll(listThirdsOrd);
				observableThirdsList = FXCollections.observableArrayList(listThirdsOrd);
				tableThirds.setItems(observableThirdsList);
				tableThirds.getSelectionModel().selectedItemProperty().addListener(new ChangeListener(){
					@Override
					public void changed(ObservableValue observable, Object oldValue, Object newValue) {
						ThirdOrdenanza thirdSelected = (ThirdOrdenanza) newValue;
						util.setThirdToEdit(thirdSelected);
						try {
							if (!openedThird) {
								openEditThird();
								openedThird = true;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}    
				});
				// Copy files load only when the template enables copying and lists files. Checking
				// the box first runs its listener, which grows generalPanel by the 50-pixel panel
				// plus 10, before the panel is raised to 150; files that fail to load are skipped.
				List<String> listFileUris = selectedCircuit.getFilesToCopyDocument();
				if (listFileUris != null && listFileUris.size() > 0 && selectedCircuit.getCopyToFiles()) {
					checkBoxCopyExp.setSelected(true);
					for (String uri : listFileUris) {
						try {
							ContractFile file = gestionaClient.getContractFileService().getFileByUri(uri);
							listContractFile.add(file);
						} catch (GestionaException e) {
							e.printStackTrace();
						}
					}
					observableContractList = FXCollections.observableArrayList(listContractFile);
					tableExpedient.setItems(observableContractList);
					tableExpedient.setVisible(true);
					panelCopyExp.setPrefHeight(150);
					recalculateChecks();
					recalculatePanels();
				}
				// Setting each box fires its listener, which restacks the layout and adjusts
				// generalPanel.
				checkBoxBook.setSelected(selectedCircuit.getCopyToBook());
				textExtract.setText(selectedCircuit.getBookExtract());
				HashMap<String,String> bookAddress = selectedCircuit.getBookToSend();
				
				// The template's book is matched by self link against the books the user may send
				// to. If it is not there, a substitute OfficialBook is built from the stored href
				// and title, with the current year as its only year, a years link under the href
				// and version 0, then added to the list and selected.
				boolean bookFound = false;
				if (bookAddress != null && bookAddress.containsKey("href")) {
					for (OfficialBook book : bookList) {
						if (book.getLinks().get("self").equals(bookAddress.get("href"))) {
							comboBook.getSelectionModel().select(book);
							bookFound = true;
							break;
						}
					}
					if (!bookFound) {
						OfficialBook book = new OfficialBook();
						List<Long> listYears = new ArrayList<>();
						List<String> roles = new ArrayList<>();
						HashMap<String, String> links = new HashMap<>();
						int currentYear = Calendar.getInstance().get(Calendar.YEAR);
						listYears.add((long) currentYear);
						links.put("self", bookAddress.get("href"));
						links.put("years", bookAddress.get("href")+"/years");
						book.setBookYears(listYears);
						book.setBookRoles(roles);
						book.setName(bookAddress.get("title"));
						book.setVersion("0");
						book.setLinks(links);
						bookList.add(book);
						dataComboBooks = FXCollections.observableArrayList(bookList);
						comboBook.setItems(dataComboBooks);
						for (OfficialBook bookComp : bookList) {
							if (bookComp.getLinks().get("self").equals(bookAddress.get("href"))) {
								// Selecting the built book fires the year listener; the year list
								// then also gets the current year, its first entry is selected and
								// the combo is locked.
								comboBook.getSelectionModel().select(bookComp);
							}
						}
						
						bookYearList.add(String.valueOf(currentYear));
						dataComboBookYear = FXCollections.observableArrayList(bookYearList);
						comboBookYear.setItems(dataComboBookYear);
						comboBookYear.getSelectionModel().selectFirst();
						comboBookYear.setDisable(true);
					}
				}
				
				checkBoxAd.setSelected(selectedCircuit.getPublishInBoard());
				HashMap<String,Object> boardPublisher = selectedCircuit.getBoardDataPublication();
				boolean categoryFound = false;
				// The board category is matched by href against the allowed categories; an unknown
				// one is appended from the template's own map and selected.
				if (boardPublisher != null && boardPublisher.containsKey("board_category")) {
					for (Map<String, String> cat : boardCategories) {
						if (cat.get("href").equals(((Map<String,String>) boardPublisher.get("board_category")).get("href"))) {
							comboBoard.getSelectionModel().select(cat);
							categoryFound = true;
							break;
						}
					}
					if (!categoryFound) {
						Map<String,String> boardMap = (Map<String, String>) boardPublisher.get("board_category");
						boardCategories.add(boardMap);
						dataComboBoard = FXCollections.observableArrayList(boardCategories);
						comboBoard.setItems(dataComboBoard);
						for (Map<String, String> cat : boardCategories) {
							if (cat.get("href").equals(((Map<String,String>) boardPublisher.get("board_category")).get("href"))) {
								comboBoard.getSelectionModel().select(cat);
								break;
							}
						}						
					}
				}
				
				// days_publish is read as a Long; the field is cleared when it is absent.
				if (boardPublisher != null && boardPublisher.containsKey("days_publish") && boardPublisher.get("days_publish") != null) {
					textAd2.setText(String.valueOf((Long) boardPublisher.get("days_publish")));
				} else {
					textAd2.setText(null);
				}
				if (boardPublisher != null && boardPublisher.containsKey("description") && boardPublisher.get("description") != null) {
					textAreaAd.setText((String) boardPublisher.get("description"));
				} else {
					textAreaAd.setText(null);
				}
				checkBoxProfile.setSelected(selectedCircuit.getPublishInProfile());
				HashMap<String,Object> profilePublisher = selectedCircuit.getProfileDataPublication();
				// As for the board data, a template without profile data leaves the fields empty.
				if (profilePublisher != null && profilePublisher.get("days_publish") != null) {
					textProfile.setText(String.valueOf((Long) profilePublisher.get("days_publish")));
				} else {
					textProfile.setText(null);
				}
				textAreaProfile.setText(profilePublisher != null ? (String) profilePublisher.get("description") : null);
				checkBoxReg.setSelected(selectedCircuit.getSendRegistryOutput());
				// Registry options: the stored keys are looked up as labels before selection.
				comboDelType.getSelectionModel().select(deliveryTypes.get(selectedCircuit.getSendRegistryOutputDeliveryType()));
				comboDocType.getSelectionModel().select(classTypes.get(selectedCircuit.getSendRegistryOutputClassification()));
				textAreaReg.setText(selectedCircuit.getSendRegistryOutputDescription());
				checkBoxFinished.setSelected(selectedCircuit.getSendAlerts());
				textAreaComment.setText(selectedCircuit.getSendAlertsComment());
			} else {
				// A missing role clears the form again.
				resetTemplate();
			}
		}
		// Kept hidden whatever the template holds.
		checkBoxPubTrans.setVisible(false);
	}

	/**
	 * Resets the form before selecting a template
	 */
	private void resetTemplate() {
		// Returns the form to its blank state: clears error styles, enables controls, reloads
		// books and board categories by role, empties every list and table, restores the option
		// defaults and recomputes the layout. It runs from the reset link and at the start, and on
		// the role error, of selectTemplate.
		ObservableList<HashMap<String,String>> observableValidatorsList = FXCollections.observableArrayList();
		ObservableList<HashMap<String,String>> observableSignersList = FXCollections.observableArrayList();
		ObservableList<HashMap<String,String>> observableAlertablesList = FXCollections.observableArrayList();
	    ObservableList<ThirdOrdenanza> observableThirdsList = FXCollections.observableArrayList();
		ObservableList<ContractFile> observableContractList = FXCollections.observableArrayList();
		selectedCircuit = null;
		// Lets the next set of two or more signers add the order row allowance again.
		orderRowCanGrow = true;
	    labelPubDays.setVisible(false);
	    labelProfDays.setVisible(false);
		// Error styles from a failed validation are removed and the normal style added.
		labelExtract.getStyleClass().remove("errorLabel");
		labelBookYear.getStyleClass().remove("errorLabel");
		textExtract.getStyleClass().remove("errorText");
		textExtract.getStyleClass().add("textNormal");
		labelAd2.getStyleClass().remove("errorLabel");
		textAd2.getStyleClass().remove("errorText");
		textAd2.getStyleClass().add("textNormal");
		labelTextAreaPub.getStyleClass().remove("errorLabel");
		textAreaAd.getStyleClass().remove("errorText");
		textAreaAd.getStyleClass().add("textNormal");
		labelProfile1.getStyleClass().remove("errorLabel");
		textProfile.getStyleClass().remove("errorText");
		textProfile.getStyleClass().add("textNormal");
		labelTextAreaProf.getStyleClass().remove("errorLabel");
		textAreaProfile.getStyleClass().remove("errorText");
		textAreaProfile.getStyleClass().add("textNormal");
		checkBoxBook.setDisable(false);
		checkBoxAd.setDisable(false);
		checkBoxProfile.setDisable(false);
		checkBoxReg.setDisable(false);
		checkBoxCopyExp.setDisable(false);
		checkBoxPubTrans.setVisible(false);
		linkSelectExpCopyExp.setVisible(true);
		linkSelectFolderPubTrans.setVisible(true);
		labelFolderName.setText("");
		labelFolderName.setVisible(false);
		linkAddValidator.setVisible(true);
		colValDelPic.setVisible(true);
		linkAddSigner.setVisible(true);
		colSignDelPic.setVisible(true);
		comboSignOrder.setDisable(false);
		comboBook.setDisable(false);
		comboBookYear.setDisable(false);
		comboBoard.setDisable(false);
		textAd2.setDisable(false);
		textProfile.setDisable(false);
		comboDelType.setDisable(false);
		comboDocType.setDisable(false);
		comboDelType.setDisable(false);
		comboDocType.setDisable(false);
		textAreaReg.setDisable(false);
		// Lists are fetched again, so a book or category that selectTemplate appended for an
		// earlier template does not remain.
		try {
			if (myRoles != null) {
				if (!myRoles.contains("books")) {
					checkBoxBook.setDisable(true);
					bookList.clear();
					dataComboBooks = FXCollections.observableArrayList(bookList);
					comboBook.setItems(dataComboBooks);
					bookYearList.clear();
					dataComboBookYear = FXCollections.observableArrayList(bookYearList);
					comboBookYear.setItems(dataComboBookYear);
				} else {
					bookList = gestionaClient.getCircuitService().getAllowedOfficialBooksToSend(null);
					dataComboBooks = FXCollections.observableArrayList(bookList);
					comboBook.setItems(dataComboBooks);
					bookYearList.clear();
					dataComboBookYear = FXCollections.observableArrayList(bookYearList);
					comboBookYear.setItems(dataComboBookYear);
				}
				if (!myRoles.contains("publish-ad-board")) {
					checkBoxAd.setDisable(true);
					boardCategories.clear();
					dataComboBoard = FXCollections.observableArrayList(boardCategories);
					comboBoard.setItems(dataComboBoard);
				} else {
					boardCategories = gestionaClient.getCircuitService().getAllowedBoardCategories();
					dataComboBoard = FXCollections.observableArrayList(boardCategories);
					comboBoard.setItems(dataComboBoard);
				}
				if (!myRoles.contains("publish-contractor-profile")) {
					checkBoxProfile.setDisable(true);
				}
				if (!myRoles.contains("create-output-annotation")) {
					checkBoxReg.setDisable(true);
				}
			}
		} catch (GestionaException gestionaEx) {

			// Same mapping as in initialize, except that a 403 always shows the modal error
			// without checking for the auth message.
			switch(gestionaEx.getErrorCode()) {
			case 204:
				contAfterEx = false;
				break;
			case 401:
				Response authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				Integer authStatusCode = util.authStatus(authorizationStatus);
				util.setLoginAction(authStatusCode);
				try {
					util.goErrorAuth();
				} catch (IOException e) {
					e.printStackTrace();
				}
				contAfterEx = false;
				break;
			case 403:
				String details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
				try {
					util.goErrorAppModal(details);
				} catch (IOException e) {
					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			default:
				try {
					details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
					util.goErrorApp(true, details);
				} catch (IOException e) {
					e.printStackTrace();
				}
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}
		}
		validatorsList.clear();
		observableValidatorsList = FXCollections.observableArrayList(validatorsList);
		tableValidators.setItems(observableValidatorsList);
		// Takes back the 70-pixel order row allowance before the signers are cleared; generalPanel
		// is recomputed from scratch further down anyway.
		if (signersList.size() > 1) {
			generalPanel.setPrefHeight(generalPanel.getPrefHeight()-70);
		}
		signersList.clear();
		observableSignersList = FXCollections.observableArrayList(signersList);
		tableSigners.setItems(observableSignersList);
		alertablesList.clear();
		observableAlertablesList = FXCollections.observableArrayList(alertablesList);
		tableAlertables.setItems(observableAlertablesList);
		thirdsList.clear();
		observableThirdsList.clear();
		tableThirds.setItems(observableThirdsList);
		// Clearing the boxes fires their listeners, which shrink generalPanel; the recomputation
		// at the end overrides those changes.
		checkBoxCopyExp.setSelected(false);
		panelCopyExp.setPrefHeight(50);
		listContractFile.clear();
		observableContractList.clear();
		tableExpedient.setVisible(false);
		checkBoxBook.setSelected(false);
		textExtract.setText(null);
		comboBook.getSelectionModel().clearSelection();
		checkBoxAd.setSelected(false);
		comboBoard.getSelectionModel().clearSelection();
		comboBoard.getSelectionModel().selectFirst();
		textAd2.setText(null);
		textAreaAd.setText(null);
		checkBoxProfile.setSelected(false);
		textProfile.setText(null);
		textAreaProfile.setText(null);
		checkBoxReg.setSelected(false);
		String delType = deliveryTypes.get("ORDINARY_MAIL");
		comboDelType.getSelectionModel().select(delType);
		String docType = classTypes.get("NOTIFICATION");
		comboDocType.getSelectionModel().select(docType);
		textAreaReg.setText(null);
		checkBoxFinished.setSelected(false);
		textAreaComment.setText(null);
		checkBoxPubTrans.setVisible(false);
		recalculateOrder();
		recalculateChecks();
		recalculatePanels();
		// Same formula as in initialize, so the blank form ends at its starting height whatever
		// growth came before.
		generalPanel.setPrefHeight(2000);
		Double panelHeight = generalPanel.getPrefHeight()-panelCopyExp.getPrefHeight()-panelBook.getPrefHeight()-panelBoard.getPrefHeight()-panelPublish.getPrefHeight()-panelThird.getPrefHeight()-panelFinished.getPrefHeight()+60;
		generalPanel.setPrefHeight(panelHeight);
	}

	/**
	 * Validates the form, builds the circuit and assigns it to the documents added to the file
	 * @throws IOException 
	 */
	private void transactExpedient() throws IOException {
		// Runs on the worker thread started by the send link. When every check passes it builds
		// the circuit from the form, uploads each document to the selected contract file, assigns
		// the circuit to it and hands the result to goNextScene on the JavaFX thread. An invalid
		// form only marks the bad fields and replaces taskTransact. formValid is 1 while valid;
		// every check still runs, so all bad fields get marked.
		int formValid = 1;
		// The client is taken from Util again for this run.
		gestionaClient = util.getGestionaTokenClient();
		labelPubDays.setVisible(false);
	    labelProfDays.setVisible(false);
		labelExtract.getStyleClass().remove("errorLabel");
		labelBookYear.getStyleClass().remove("errorLabel");
		textExtract.getStyleClass().remove("errorText");
		textExtract.getStyleClass().add("textNormal");
		labelAd2.getStyleClass().remove("errorLabel");
		textAd2.getStyleClass().remove("errorText");
		textAd2.getStyleClass().add("textNormal");
		labelTextAreaPub.getStyleClass().remove("errorLabel");
		textAreaAd.getStyleClass().remove("errorText");
		textAreaAd.getStyleClass().add("textNormal");
		labelProfile1.getStyleClass().remove("errorLabel");
		textProfile.getStyleClass().remove("errorText");
		textProfile.getStyleClass().add("textNormal");
		labelTextAreaProf.getStyleClass().remove("errorLabel");
		textAreaProfile.getStyleClass().remove("errorText");
		textAreaProfile.getStyleClass().add("textNormal");
		// Read before validation because both the year check and setBookYear use it.
		String selectedYear = (String) comboBookYear.getSelectionModel().getSelectedItem();
		if (checkBoxBook.isSelected()) {
			// Book: an extract text and a year are both required.
			if (textExtract == null || textExtract.getText() == null || textExtract.getText().isEmpty()) {
				formValid = 0;
				labelExtract.getStyleClass().add("errorLabel");
				textExtract.getStyleClass().remove("textNormal");
				textExtract.getStyleClass().add("errorText");
			}
			if (selectedYear == null) {
				formValid = 0;
				labelBookYear.getStyleClass().add("errorLabel");
			}
		}
		if (checkBoxAd.isSelected()) {
			if (textAd2 == null || textAd2.getText() == null || textAd2.getText().isEmpty()) {
				formValid = 0;
				labelAd2.getStyleClass().add("errorLabel");
				textAd2.getStyleClass().remove("textNormal");
				textAd2.getStyleClass().add("errorText");
			} else {
				// The days must parse as a Long: 15 passes, while 15d or 1.5 fail and show
				// labelPubDays.
				try {
					Long days = Long.valueOf(textAd2.getText());
				} catch (Exception e) {
					formValid = 0;
					labelAd2.getStyleClass().add("errorLabel");
					textAd2.getStyleClass().remove("textNormal");
					textAd2.getStyleClass().add("errorText");
					labelPubDays.setVisible(true);
				}
			}
			if (textAreaAd == null || textAreaAd.getText() == null || textAreaAd.getText().isEmpty()) {
				formValid = 0;
				labelTextAreaPub.getStyleClass().add("errorLabel");
				textAreaAd.getStyleClass().remove("textNormal");
				textAreaAd.getStyleClass().add("errorText");
			}
		}
		// Profile rules mirror the board ones, with labelProfDays for a bad number.
		if (checkBoxProfile.isSelected()) {
			if (textProfile == null || textProfile.getText() == null || textProfile.getText().isEmpty()) {
				formValid = 0;
				labelProfile1.getStyleClass().add("errorLabel");
				textProfile.getStyleClass().remove("textNormal");
				textProfile.getStyleClass().add("errorText");
			} else {
				try {
					Long days = Long.valueOf(textProfile.getText());
				} catch (Exception e) {
					formValid = 0;
					labelProfile1.getStyleClass().add("errorLabel");
					textProfile.getStyleClass().remove("textNormal");
					textProfile.getStyleClass().add("errorText");
					labelProfDays.setVisible(true);
				}
			}
			if (textAreaProfile == null || textAreaProfile.getText() == null || textAreaProfile.getText().isEmpty()) {
				formValid = 0;
				labelTextAreaProf.getStyleClass().add("errorLabel");
				textAreaProfile.getStyleClass().remove("textNormal");
				textAreaProfile.getStyleClass().add("errorText");
			}
		}
		if (formValid != 0) {
			// This method runs on a worker thread, so the switch to the progress view is handed to
			// the JavaFX application thread.
			Platform.runLater(() -> {
				paneScroll.setVisible(false);
				imageBar.setVisible(true);
				imageBar.setLayoutX(330);
				imageBar.setLayoutY(193);
				buttonSend.setVisible(false);
			});
			// A blank form gets a new Circuit; a template's circuit is updated in place.
			if (selectedCircuit == null) {
				selectedCircuit = new Circuit();
			}
			selectedCircuit.setValidators(validatorsList);
			selectedCircuit.setSigners(signersList);
			String selectedOrder = (String) comboSignOrder.getSelectionModel().getSelectedItem();
			if (signersList != null && signersList.size() > 1) {
				// The order is set only for two or more signers, turning the label back into
				// PARALLEL or SEQUENTIAL.
				selectedCircuit.setSignatureOrder(util.returnKeyFromValue(selectedOrder, mapSignOrder));
			}
			List<String> listFileUris = new ArrayList<>();
			// The copy flag follows the check box. When it is off, setFilesToCopyDocument is not
			// called, so a template circuit keeps its original file list.
			selectedCircuit.setCopyToFiles(checkBoxCopyExp.isSelected());
			if (checkBoxCopyExp.isSelected()) {
				for (ContractFile file : listContractFile) {
					listFileUris.add(file.getLinks().get("self"));
				}
				selectedCircuit.setFilesToCopyDocument(listFileUris);
			}
			selectedCircuit.setCopyToBook(checkBoxBook.isSelected());
			if (checkBoxBook.isSelected()) {
				// Validation has already required this text for the book option.
				if (!textExtract.getText().isEmpty()) {
					selectedCircuit.setBookExtract(textExtract.getText());
				}

				// Book link map in the shape the template uses, with rel, href and title; it is
				// set only when a book is selected.
				HashMap<String,String> bookAddress = new HashMap<>();
				bookAddress.put("rel", "book");
				OfficialBook book = (OfficialBook) comboBook.getSelectionModel().getSelectedItem();
				if (book != null) {
					bookAddress.put("href", book.getLinks().get("self"));
					bookAddress.put("title", book.getName());
					selectedCircuit.setBookToSend(bookAddress);
				}
				selectedCircuit.setBookYear(selectedYear);
			}
			selectedCircuit.setPublishInBoard(checkBoxAd.isSelected());
			if (checkBoxAd.isSelected()) {
				// The category map is rebuilt with only title, href and rel board-category, the
				// shape selectTemplate reads back under board_category.
				Map<String,String> board = (Map<String,String>) comboBoard.getSelectionModel().getSelectedItem();
				if (board != null) {
					HashMap<String,String> boardCategory = new HashMap<>();
					boardCategory.put("title", board.get("title"));
					boardCategory.put("href", board.get("href"));
					boardCategory.put("rel", "board-category");
					HashMap<String,Object> boardPublication = new HashMap<>();
					boardPublication.put("board_category", boardCategory);
					if (!textAd2.getText().isEmpty()) {
						// Validation has already parsed this value once.
						boardPublication.put("days_publish", Long.valueOf(textAd2.getText()));
					}
					if (!textAreaAd.getText().isEmpty()) {
						boardPublication.put("description", textAreaAd.getText());
					}
					selectedCircuit.setBoardDataPublication(boardPublication);
				}
			}
			selectedCircuit.setPublishInProfile(checkBoxProfile.isSelected());
			if (checkBoxProfile.isSelected()) {
				// Profile data holds only days_publish and description, without a category.
				HashMap<String,Object> profilePublication = new HashMap<>();
				if (!textProfile.getText().isEmpty()) {
					profilePublication.put("days_publish", Long.valueOf(textProfile.getText()));
				}
				if (!textAreaProfile.getText().isEmpty()) {
					profilePublication.put("description", textAreaProfile.getText());
				}
				selectedCircuit.setProfileDataPublication(profilePublication);
			}
			selectedCircuit.setSendRegistryOutput(checkBoxReg.isSelected());
			// Labels turn back into keys through the same maps the combos were filled from.
			String selectedDelType = (String) comboDelType.getSelectionModel().getSelectedItem();
			if (selectedDelType != null) {
				selectedCircuit.setSendRegistryOutputDeliveryType(util.returnKeyFromValue(selectedDelType, deliveryTypes));
			}
			String selectedDocType = (String) comboDocType.getSelectionModel().getSelectedItem();
			if (selectedDocType != null) {
				selectedCircuit.setSendRegistryOutputClassification(util.returnKeyFromValue(selectedDocType, classTypes));
			}
			selectedCircuit.setSendRegistryOutputDescription(textAreaReg.getText());
			selectedCircuit.setSendAlerts(checkBoxFinished.isSelected());
			selectedCircuit.setSendAlertsComment(textAreaComment.getText());

			selectedCircuit.setRecipients(alertablesList);

			// Builds the thirds output. A ThirdParty row sends its relation and channel, then its
			// email for TELEMATIC or else its address fields, with a link to its third. A Third
			// row is sent with relation INVOLVED and, unless TELEMATIC, the fields of its first
			// default address; with no default address it sends no address fields.
			List<HashMap<String,Object>> listThirdsOutput = new ArrayList<>();
			for (ThirdOrdenanza third : thirdsList) {
				if (third.getThirdParty() != null) {
					HashMap<String,Object> thirdParty = new HashMap<>();
					thirdParty.put("relation", third.getThirdParty().getRelation());
					thirdParty.put("notification_channel", third.getThirdParty().getNotificationChannel());
					if (third.getThirdParty().getNotificationChannel().equals("TELEMATIC")) {
						thirdParty.put("email", third.getThirdParty().getEmail());
					} else {
						thirdParty.put("address", third.getThirdParty().getAddress());
						thirdParty.put("country", third.getThirdParty().getCountry()); 
						thirdParty.put("zip", third.getThirdParty().getZip()); 
						thirdParty.put("zone", third.getThirdParty().getZone());
						thirdParty.put("number", third.getThirdParty().getNumber());
						thirdParty.put("extension", third.getThirdParty().getExtension());
					}
					HashMap<String,String> thirdPartyLink = new HashMap<>();
					thirdPartyLink.put("rel", "third");
					thirdPartyLink.put("href", third.getThirdParty().getLinks().get("third"));
					thirdPartyLink.put("title", "");
					thirdParty.put("links", thirdPartyLink);
					listThirdsOutput.add(thirdParty);
				}
				if (third.getThird() != null) {
					HashMap<String,Object> thirdNotYet = new HashMap<>();
					thirdNotYet.put("relation", "INVOLVED");
					thirdNotYet.put("notification_channel", third.getThird().getNotificationChannel());
					if (!third.getThird().getNotificationChannel().equals("TELEMATIC")) {
						for (Address address : third.getThird().getAddresses()) {
							if (address.isDefaultAddress()) {
								thirdNotYet.put("address", address.getAddress());
								thirdNotYet.put("country", address.getCountry()); 
								thirdNotYet.put("zip", address.getZip_code()); 
								thirdNotYet.put("zone", address.getZone());
								thirdNotYet.put("number", address.getNumber());
								thirdNotYet.put("extension", address.getExtension());
								break;
							}
						}
					} else {
						thirdNotYet.put("email", third.getThird().getEmail());
					}
					HashMap<String,String> linkThirdNotYet = new HashMap<>();
					linkThirdNotYet.put("rel", "third");
					linkThirdNotYet.put("href", third.getThird().getLinks().get("self"));
					linkThirdNotYet.put("title", "");
					thirdNotYet.put("links", linkThirdNotYet);
					listThirdsOutput.add(thirdNotYet);
				}
			}
			selectedCircuit.setThirdsOuput(listThirdsOutput);
			// contAfterEx starts true for the uploads, dropping any false left by a charge cell.
			if (util.getDocumentList() != null && util.getDocumentList().size() > 0) {
				contAfterEx = true;
				for (String docPath : util.getDocumentList()) {
					// The platform separator ends the folder part. For example,
					// "/docs/report.pdf" gives "report.pdf" and the name "report". As for the
					// printed document below, a name without a dot after its first character is
					// used whole.
					String fileName = docPath.substring(docPath.lastIndexOf(File.separator)+1);
					Document document = new Document();
					document.setFileName(fileName);
					document.setName(fileName.lastIndexOf(".") > 0 ? fileName.substring(0,fileName.lastIndexOf(".")) : fileName);
					try {
						// An empty or missing registry description takes the document's name; once
						// set it stays for the later documents.
						if (selectedCircuit.getSendRegistryOutputDescription() != null) {
							if (selectedCircuit.getSendRegistryOutputDescription().equals("")) {
								selectedCircuit.setSendRegistryOutputDescription(document.getName());
							}
						} else {
							selectedCircuit.setSendRegistryOutputDescription(document.getName());
						}
						// Upload, fetch the new document by its URI, then assign the circuit to
						// it; uri keeps the last added document for a possible delete in
						// goNextScene.
						uri = gestionaClient.getContractFileService().addDocToFile(util.getSelectedContract(), docPath, document.getName());
						Document uploadedDocument = gestionaClient.getContractFileService().getDocumentByUri(uri);
						gestionaClient.getCircuitService().assignGenericCircuitToDocument(selectedCircuit, uploadedDocument);
						// contAfterEx was set before the loop; a later success does not clear
						// the failure of an earlier document.
					} catch (GestionaException gestionaEx) {
						gesException = gestionaEx;
						contAfterEx = false;
					} catch (Exception e) {
						// The error screen is opened on the JavaFX thread, and the run ends here.
						util.goErrorAppLater(e.getMessage());
						return;
					}
				}
			}
			// The document named in Util gets the same treatment, and a success here sets
			// contAfterEx to true whatever the loop above left.
			if (util.getOriginaDocument() != null) {
				String fileName;
				// Split on a backslash, so dir\report.pdf gives report.pdf and the name report; a
				// backslash at the very start is not treated as a separator.
				if (util.getDocumentName().lastIndexOf("\\") > 0) {
					fileName = util.getDocumentName().substring(util.getDocumentName().lastIndexOf("\\")+1);
				} else {
					fileName = util.getDocumentName();
				}
				Document document = new Document();
				document.setFileName(fileName);
				if (fileName.lastIndexOf(".") > 0) {
					document.setName(fileName.substring(0,fileName.lastIndexOf(".")));
				} else {
					document.setName(fileName);
				}
				try {
					if (selectedCircuit.getSendRegistryOutputDescription() != null) {
						if (selectedCircuit.getSendRegistryOutputDescription().equals("")) {
							selectedCircuit.setSendRegistryOutputDescription(document.getName());
						}
					} else {
						selectedCircuit.setSendRegistryOutputDescription(document.getName());
					}
					uri = gestionaClient.getContractFileService().addDocToFile(util.getSelectedContract(), util.getOriginaDocument(), document.getName());
					Document uploadedDocument = gestionaClient.getContractFileService().getDocumentByUri(uri);
					gestionaClient.getCircuitService().assignGenericCircuitToDocument(selectedCircuit, uploadedDocument);
					contAfterEx = true;
				} catch (GestionaException gestionaEx) {
					gesException = gestionaEx;
					contAfterEx = false;
				} catch (Exception e) {
					// The error screen is opened on the JavaFX thread, and the run ends here.
					util.goErrorAppLater(e.getMessage());
					return;
				}
			}

			// The scene change must run on the JavaFX thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						goNextScene();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			// Invalid form: the current task is cancelled and replaced so the next click runs a
			// new one.
			taskTransact.cancel();
			taskTransact = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					transactExpedient();
					return null;
				}
			};
		}
	}

	/**
	 * Redirects to the next screen
	 * @throws IOException
	 */
	public void goNextScene() throws IOException {
		// Chooses the next view from contAfterEx. On success the signed-print view goes inside a
		// new root layout with the send-to-file option and is shown on the current stage, and
		// onInit runs after the scene is set. On failure taskTransact is replaced, the error is
		// reported by its code, and the form and send link return in place of the progress image.
		FXMLLoader loader = new FXMLLoader();
		ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
		if (contAfterEx) {
			loader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
			BorderPane pane = (BorderPane) loader.load();
			RootLayoutController controller = (RootLayoutController) loader.getController();
			FXMLLoader loaderSignedPrint = new FXMLLoader();
			loaderSignedPrint.setResources(ResourceBundle.getBundle("ApplicationResources", util.getLocale()));
			loaderSignedPrint.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SignedPrint.fxml"));
			AnchorPane paneSignedPrint = (AnchorPane) loaderSignedPrint.load();
			SignedPrintController controllerSignedPrint = (SignedPrintController) loaderSignedPrint.getController();
			controller.setContent(paneSignedPrint);
			// The option tells the signed-print view which flow it is completing.
			controllerSignedPrint.setOption(es.jalvivia.ordenanzavirtual.util.Constants.OPTION_SEND_TO_EXP_AND_TRANS);
			Scene scene = new Scene(pane);
			util.getCurrentStage().setScene(scene);
			controllerSignedPrint.onInit();
		} else {
			taskTransact.cancel();
			taskTransact = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					transactExpedient();
					return null;
				}
			};
			Response authorizationStatus;
			Integer authStatusCode;
			String details;
			// Reached only when an upload or circuit assignment failed. gesException then holds
			// the last GestionaException caught by transactExpedient, even when a later document
			// succeeded.
			switch (gesException.getErrorCode()) {
			case 401:
				authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
				authStatusCode = util.authStatus(authorizationStatus);
				util.setLoginAction(authStatusCode);
				util.goErrorAuth();
				contAfterEx = false;
				break;
			case 403:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				if (details.contains(bundle.getString("message.error.auth"))) {
					authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
					authStatusCode = util.authStatus(authorizationStatus);
					util.setLoginAction(authStatusCode);
					util.goErrorAuth();
					contAfterEx = false;
				} else {
					util.goErrorAppModal(details);
					util.setErrorApp(true);
					contAfterEx = false;
				}
				break;
			// 404 and 412 also delete the last added document by uri; a failure of that delete is
			// reported as well.
			case 404:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				util.goErrorAppModal(details);
				util.setErrorApp(true);
				contAfterEx = false;
				if (uri != null) {
					try {
						gestionaClient.getContractFileService().deleteDocumentByUri(uri);
					} catch (GestionaException gestionaEx) {
						switch(gestionaEx.getErrorCode()) {
						case 401:
							authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
							authStatusCode = util.authStatus(authorizationStatus);
							util.setLoginAction(authStatusCode);
							util.goErrorAuth();
							contAfterEx = false;
							break;
						default:
							details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
							util.goErrorApp(true, details);
							util.setErrorApp(true);
							contAfterEx = false;
							break;
						}
					}
				}
				break;
			case 412:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				util.goErrorAppModal(details);
				util.setErrorApp(true);
				contAfterEx = false;
				if (uri != null) {
					try {
						gestionaClient.getContractFileService().deleteDocumentByUri(uri);
					} catch (GestionaException gestionaEx) {
						switch(gestionaEx.getErrorCode()) {
						case 401:
							authorizationStatus = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
							authStatusCode = util.authStatus(authorizationStatus);
							util.setLoginAction(authStatusCode);
							util.goErrorAuth();
							contAfterEx = false;
							break;
						default:
							details = gestionaEx.getDetails() == null ? gestionaEx.getMessage() : gestionaEx.getDetails();
							util.goErrorApp(true, details);
							util.setErrorApp(true);
							contAfterEx = false;
							break;
						}
					}
				}
				break;
			default:
				details = gesException.getDetails() == null ? gesException.getMessage() : gesException.getDetails();
				util.goErrorApp(true, details);
				util.setErrorApp(true);
				contAfterEx = false;
				break;
			}

			// Restores the form hidden by transactExpedient so the user can correct it and send
			// again.
			imageBar.setVisible(false);
			paneScroll.setVisible(true);
			buttonSend.setVisible(true);
		}
	}

	/**
	 * Returns to the previous screen
	 * @throws IOException
	 */
	private void returnPrevScreen() throws IOException {
		// Builds a new root layout holding the send-expedient view and sets it on the current
		// stage. The scene is also stored in Util, where the delete buttons' cursor handlers find
		// it.
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
		BorderPane pane = (BorderPane) loader.load();
		RootLayoutController controller = (RootLayoutController) loader.getController();
		FXMLLoader loaderSend = new FXMLLoader();
		loaderSend.setResources(ResourceBundle.getBundle("ApplicationResources", util.getLocale()));
		loaderSend.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/SendExpedient.fxml"));
		AnchorPane paneSend = (AnchorPane) loaderSend.load();
		controller.setContent(paneSend);
		Scene scene = new Scene(pane);
		util.getCurrentStage().setScene(scene);
		util.setCurrentScene(scene);
	}
	
	/**
	 * Manages the button of the table of validators
	 *
	 */
	private class ButtonCellValidator extends TableCell<HashMap<String,String>, Boolean> {
        /**
         * Delete button for one validator row. It removes that index from validatorsList and shows
         * a new copy, so the table's row order must match the list.
         */
        final Button cellButton = new Button();
		ObservableList<HashMap<String,String>> listValidators = FXCollections.observableArrayList();

        ButtonCellValidator(final TableView table) {

        	Image imageDelete = new Image(getClass().getResourceAsStream("/img/deleteSmall.png"));
			cellButton.setStyle("-fx-background-color: transparent");
			cellButton.setGraphic(new ImageView(imageDelete));
			// The hand cursor is set on the scene stored in Util rather than on the table's own
			// scene.
			cellButton.setOnMouseEntered(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.HAND);
				}
			});
			cellButton.setOnMouseExited(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.DEFAULT);
				}
			});
			
        	cellButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {
                	// The row index matches validatorsList because the table shows an unsorted
                	// copy of it in the same order.
                	int rowIndex = getTableRow().getIndex();                	
                	validatorsList.remove(rowIndex);
                	listValidators = FXCollections.observableArrayList(validatorsList);
                	tableValidators.setItems(listValidators);
                }
            });
        }

		//Display button if the row is not empty
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // Filled rows show the button.
            if(!empty){
            	setGraphic(cellButton);
            }
        }
    }
	
	/**
	 * Manages the button of the table of signers
	 *
	 */
	private class ButtonCellSigner extends TableCell<HashMap<String,String>, Boolean> {
        /**
         * Delete button for one signer row, which also redoes the order row layout.
         */
        final Button cellButton = new Button();
		ObservableList<HashMap<String,String>> listSigners = FXCollections.observableArrayList();

        ButtonCellSigner(final TableView table) {

        	Image imageDelete = new Image(getClass().getResourceAsStream("/img/deleteSmall.png"));
			cellButton.setStyle("-fx-background-color: transparent");
			cellButton.setGraphic(new ImageView(imageDelete));
			cellButton.setOnMouseEntered(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.HAND);
				}
			});
			cellButton.setOnMouseExited(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.DEFAULT);
				}
			});
			
        	cellButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {
                	// After a delete the order row is placed again. Dropping from two signers to
                	// one takes back the 70 pixels and lets the row grow again later; dropping
                	// from one to zero only resets the flag, since no allowance was added.
                	int rowIndex = getTableRow().getIndex();                	
                	signersList.remove(rowIndex);
                	listSigners = FXCollections.observableArrayList(signersList);
                	tableSigners.setItems(listSigners);
					recalculateOrder();
					if (signersList != null && signersList.size() <= 1) {
						orderRowCanGrow = true;
						if (signersList.size() == 1) {
							generalPanel.setPrefHeight(generalPanel.getPrefHeight()-70);
						}
					}
					recalculateChecks();
					recalculatePanels();
                }
            });
        }

		//Display button if the row is not empty
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty){
            	setGraphic(cellButton);
            }
        }
    }
	
	/**
	 * Manages the button of the table of alertables
	 *
	 */
	private class ButtonCellAlertable extends TableCell<HashMap<String,String>, Boolean> {
        /**
         * Delete button for one alertable row, removing it from alertablesList by row index.
         */
        final Button cellButton = new Button();
		ObservableList<HashMap<String,String>> listAlertables = FXCollections.observableArrayList();

        ButtonCellAlertable(final TableView table) {


        	Image imageDelete = new Image(getClass().getResourceAsStream("/img/deleteSmall.png"));
			cellButton.setStyle("-fx-background-color: transparent");
			cellButton.setGraphic(new ImageView(imageDelete));
			cellButton.setOnMouseEntered(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.HAND);
				}
			});
			cellButton.setOnMouseExited(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.DEFAULT);
				}
			});
			
        	cellButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {
                	int rowIndex = getTableRow().getIndex();                	
                	alertablesList.remove(rowIndex);
                	listAlertables = FXCollections.observableArrayList(alertablesList);
                	tableAlertables.setItems(listAlertables);
                }
            });
        }

		//Display button if the row is not empty
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty){
            	setGraphic(cellButton);
            }
        }
    }
	
	/**
	 * Manages the button of the table of thirds
	 *
	 */
	private class ButtonCellThird extends TableCell<ThirdOrdenanza, Boolean> {
        final Button cellButton = new Button();
		/**
		 * Filled from thirdsList when the cell is made; the delete handler refills it.
		 */
		ObservableList<ThirdOrdenanza> listThirds = FXCollections.observableArrayList(thirdsList);

        ButtonCellThird(final TableView table) {

        	Image imageDelete = new Image(getClass().getResourceAsStream("/img/deleteSmall.png"));
			cellButton.setStyle("-fx-background-color: transparent");
			cellButton.setGraphic(new ImageView(imageDelete));
			cellButton.setOnMouseEntered(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.HAND);
				}
			});
			cellButton.setOnMouseExited(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.DEFAULT);
				}
			});
			
        	cellButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {
                	int rowIndex = getTableRow().getIndex();                	
                	thirdsList.remove(rowIndex);
                	// listThirds, the list the table shows, is refilled from thirdsList, which may
                	// have grown since the cell was built.
                	listThirds.setAll(thirdsList);
                	tableThirds.setItems(listThirds);
                }
            });
        }

		//Display button if the row is not empty
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty){
            	setGraphic(cellButton);
            } else {
            	setGraphic(null);
            }
        }
    }
	
	/**
	 * Manages the button of the table of expedients
	 *
	 */
	private class ButtonCellExpedient extends TableCell<ContractFile, Boolean> {
        final Button cellButton = new Button();
		/**
		 * Filled from listContractFile when the cell is made; the delete handler refills it.
		 */
		ObservableList<ContractFile> listExp = FXCollections.observableArrayList(listContractFile);

		ButtonCellExpedient(final TableView table) {

        	Image imageDelete = new Image(getClass().getResourceAsStream("/img/deleteSmall.png"));
			cellButton.setStyle("-fx-background-color: transparent");
			cellButton.setGraphic(new ImageView(imageDelete));
			cellButton.setOnMouseEntered(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.HAND);
				}
			});
			cellButton.setOnMouseExited(new EventHandler() {
				public void handle(Event event) {
					util.getCurrentScene().setCursor(Cursor.DEFAULT);
				}
			});
			
        	cellButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {
                	int rowIndex = getTableRow().getIndex();                	
                	listContractFile.remove(rowIndex);
                	// listExp, the list the table shows, is refilled from listContractFile, which may
                	// have grown since the cell was built.
                	listExp.setAll(listContractFile);
                	tableExpedient.setItems(listExp);
                }
            });
        }

		//Display button if the row is not empty
        @Override
        protected void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty){
            	// No button when the loaded template blocks editing.
            	if (selectedCircuit == null) {
            		setGraphic(cellButton);
            	} else {
            		if (!selectedCircuit.getBlockEdit()) {
            			setGraphic(cellButton);
            		} else {
            			setGraphic(null);
            		}
            	}
            } else {
            	setGraphic(null);
            }
        }
    }
}
