/*
 * Runs a JavaFX modal window that lists the parties (interested persons) linked to the selected
 * contract file, lets the user search parties by NIF, tick rows and hand the ticked ones back
 * through the shared Util singleton. FXML loading calls initialize first, which sets column
 * headers and lookup maps. The opener must then call setStageSelectThird and init, which loads the
 * contract's parties, binds the columns and wires the buttons and the filter listener.
 * allThirdsOrdList and data hold the same row objects after each load, so checkbox ticks made in
 * the table are what assign later reads. contAfterEx, set false by any handled service error,
 * decides whether columns get bound.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaTokenClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.domain.Third;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Constants;
import es.jalvivia.ordenanzavirtual.Main;
import es.jalvivia.ordenanzavirtual.domain.ThirdOrdenanza;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

/**
 * Each row is a ThirdOrdenanza holding either a ThirdParty (from the contract list) or a Third
 * (from a NIF search). Cell factories check getThird first to tell the two kinds apart.
 */
public class SelectThirdModalController implements Initializable{

    @FXML
    TableView<ThirdOrdenanza> tableThirds;

    @FXML
    TableColumn<ThirdOrdenanza, Boolean> colCheck;

    @FXML
    TableColumn<ThirdOrdenanza, String> colName;

    @FXML
    TableColumn<ThirdOrdenanza, String> colNif;

    @FXML
    TableColumn<ThirdOrdenanza, String> colType;

    @FXML
    TableColumn<ThirdOrdenanza, String> colNot;

    @FXML
    Hyperlink linkReturn;

    @FXML
    Hyperlink buttonAssign;

    @FXML
    TextField textFilter;

    @FXML
    Hyperlink buttonSearch;

    /**
     * Result of the last NIF search, only read inside searchThird.
     */
    private List<Third> thirdsList;

    /**
     * Last contract-linked list, overwritten by init, reloadList and the empty-filter listener;
     * the listener reuses the old value if its call fails.
     */
    private List<ThirdParty> thirdsPartyList;

    /**
     * Master row list that assign walks. Each load either clears and refills it or, in init,
     * appends to it; data is then rebuilt from it.
     */
    private List<ThirdOrdenanza> allThirdsOrdList = new ArrayList<>();



    /**
     * Shared singleton supplying the client, locale, selected contract and auth helpers, and
     * receiving the selected rows.
     */
    private Util util = Util.getInstance();

    //cliente de Gestiona
    private GestionaTokenClient gestionaClient;

    /**
     * Starts true and is set false by every handled GestionaException. Only a NIF search that
     * returns results sets it back to true; init and reloadList never do.
     */
    private boolean contAfterEx = true;


    /**
     * Table items; replaced with a fresh list on every load rather than edited, so seleccionarTodo
     * always walks the rows currently shown.
     */
    private ObservableList<ThirdOrdenanza> data = FXCollections.observableArrayList();



    /**
     * Only stored for callers; nothing in this class reads it.
     */
    private Scene sceneThird;

    public Scene getSceneThird() {
        return sceneThird;
    }

    public void setSceneThird(Scene sceneThird) {
        this.sceneThird = sceneThird;
    }

    /**
     * Runs during FXMLLoader.load(), before the opener can call setStageSelectThird, so it must
     * not touch the stage. It also needs the client to be in Util already.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Empties the list a previous assign left in Util, so the list starts empty for this
        // opening of the window.
        if(util.getListThird() != null){
            util.getListThird().clear();
        }
        buttonAssign.setFocusTraversable(false);
        //recuperamos el cliente que hemos guardado anteriormente
        this.gestionaClient = util.getGestionaTokenClient();

        //Recuperamos los recursos
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",util.getLocale());

        // Headers come from the locale bundle; the cell value factories are bound later, in init
        // or searchThird.
        colNif.setText(bundle.getString("fillTemplate.NIF"));
        colName.setText(bundle.getString("fillTemplate.name"));
        colNot.setText(bundle.getString("fillTemplate.notification"));
        colType.setText(bundle.getString("fillTemplate.type"));


        // Lookup maps that turn the type and notification-channel codes into display text. They
        // must be set before any cell renders, which happens only after init fills the table.
        personTypes = Constants.personTypes;

       notChannelTypes= Constants.notificationChannelTypes;

    }
    /**
     * Cancela la pantalla modal de seleccion de interesados
     */
    public void cancel(){
        // Stage.close() does not fire WINDOW_CLOSE_REQUEST, so unlike assign this path skips any
        // close-request handler on the stage and leaves the Util list as initialize emptied it.
        stageSelectThird.close();
    }

    /**
     * Guarda los interesados seleccionados en la lista correspondiente y cierra la ventana
     * @throws IOException
     */
    public void assign() throws IOException {
        // Only ticked rows that wrap a Third or a ThirdParty are kept, so rows from a search and
        // rows from the contract list can both be collected. Example: three rows with the first
        // and third ticked add those two objects in table order.
        for(ThirdOrdenanza thirdOrdenanza: allThirdsOrdList){
            if(thirdOrdenanza.selectProperty().getValue() && (thirdOrdenanza.getThirdParty() != null || thirdOrdenanza.getThird() != null)){
                thirdsPartyListSelected.add(thirdOrdenanza);
            }
        }
        // Hands Util the same list object, not a copy.
        util.setListThird(thirdsPartyListSelected);
        // Fires a close request instead of calling close(), so close-request handlers on the stage
        // run before the window shuts.
        WindowEvent close = new WindowEvent(stageSelectThird,WindowEvent.WINDOW_CLOSE_REQUEST);
        stageSelectThird.fireEvent(close);
    }


     /**
     * Carga la lista de interesados correspondiente a la búsqueda por NIF
     * @param event
     * @throws IOException
     */
    @FXML
    public void searchThird(ActionEvent event) throws IOException{
        Response response = null;
        String message = null;
        //Recuperamos los recursos
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",util.getLocale());

        // The previous rows are dropped only when the search finds parties. If the filter is empty
        // or the search returns nothing, the table and allThirdsOrdList keep the same rows.
        try {
            if(textFilter.getText()!=null && !textFilter.getText().equals("")){
                // Results are Third objects, so the rows built here have no ThirdParty; the column
                // factories below therefore test getThird before falling back.
                thirdsList = this.gestionaClient.getThirdService().getThirdListByNif(textFilter.getText());
                if (thirdsList != null && thirdsList.size() > 0) {
                    allThirdsOrdList.clear();
                    for (Third third : thirdsList) {
                        ThirdOrdenanza thirdOrdenanza = new ThirdOrdenanza();
                        thirdOrdenanza.setThird(third);
                        thirdOrdenanza.setSelect(false);
                        allThirdsOrdList.add(thirdOrdenanza);
                    }
                    // data gets new row objects with select false, so earlier ticks are lost.
                    data = FXCollections.observableArrayList(allThirdsOrdList);
                    tableThirds.setItems(data);
                    // A successful search re-enables the column binding below after an earlier
                    // handled error.
                    contAfterEx = true;
                }
            }


        } catch (GestionaException e) {
            // 204 counts as no results and shows nothing. 401 queries the authorization status and
            // opens the auth error screen. 403 branches on the message text, and any other code
            // opens the general error screen.
            switch (e.getErrorCode()) {
                case 204:
                    contAfterEx = false;
                    break;
                case 401:
                    response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                    Integer loginAction = util.authStatus(response);
                    util.setLoginAction(loginAction);
                    try {
                        util.goErrorAuth();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    contAfterEx = false;
                    break;
                case 403:
                    // Details are preferred over the exception message when present.
                    if (e.getDetails() == null) {
                        message = e.getMessage();
                    } else {
                        message = e.getDetails();
                    }
                    // The check compares the text with the localized bundle entry, so a 403 counts
                    // as an auth failure only when the server text contains that entry in the
                    // current locale.
                    if (message.contains(bundle.getString("message.error.auth"))) {
                        response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                        loginAction = util.authStatus(response);
                        util.setLoginAction(loginAction);
                        try {
                            util.goErrorAuth();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        contAfterEx = false;
                    } else {
                        // Other 403 messages go to a modal error window and raise the app-wide
                        // error flag.
                        try {
                            util.goErrorAppModal(message);
                        }catch (IOException e1){
                            e1.printStackTrace();
                        }
                        util.setErrorApp(true);
                        contAfterEx = false;
                    }
                    break;
                default:
                    try {
                        if (e.getDetails() == null)
                            message = e.getMessage();
                        else
                            message = e.getDetails();
                        // The message chosen above is passed straight to the error screen.
                        util.goErrorApp(true, message);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    util.setErrorApp(true);
                    contAfterEx = false;
            }
        }
        // Rebinding on each successful search replaces the ThirdParty-only value factories set in
        // init with ones that handle both row kinds. colName's styled cell factory from init stays
        // in place.
        if(contAfterEx){
            colName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    // A Third row shows its full name; a contract row shows the ThirdParty name.
                    if(param.getValue().getThird() != null){
                        return new SimpleStringProperty(param.getValue().getThird().getFullName());
                    }
                    return new SimpleStringProperty(param.getValue().getThirdParty().getName());
                }
            });


            colNif.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    if(param.getValue().getThird() != null){
                        return new SimpleStringProperty(param.getValue().getThird().getNif());
                    }
                    return new SimpleStringProperty(param.getValue().getThirdParty().getNif());
                }
            });


            colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    if(param.getValue().getThird() != null){
                        // The person-type code is used as a key into personTypes; a code missing
                        // from the map gives a null value.
                        return new SimpleStringProperty(personTypes.get(param.getValue().getThird().getPersonType()));
                    }
                    return new SimpleStringProperty(personTypes.get(param.getValue().getThirdParty().getType()));
                }
            });


            colNot.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    if(param.getValue().getThird() != null){
                        // The notification channel is looked up the same way in notChannelTypes.
                        return new SimpleStringProperty(notChannelTypes.get(param.getValue().getThird().getNotificationChannel()));
                    }
                    return new SimpleStringProperty(notChannelTypes.get(param.getValue().getThirdParty().getNotificationChannel()));
                }
            });


            // PropertyValueFactory resolves "select" to ThirdOrdenanza.selectProperty(), so
            // checkbox clicks write straight into the row objects that assign reads.
            colCheck.setCellValueFactory(new PropertyValueFactory<>("select"));
            colCheck.setCellFactory(CheckBoxTableCell.forTableColumn(colCheck));
            colCheck.setEditable(true);

            // CheckBoxTableCell accepts clicks only when both the table and the column are
            // editable.
            tableThirds.setEditable(true);
        }
    }

    /**
     * Set by the opener before init, which adds icons to it; cancel and assign close it.
     */
    private Stage stageSelectThird;

    /**
     * Collects the rows picked by assign. It is created once per controller and given to Util as
     * is.
     */
    private List<ThirdOrdenanza> thirdsPartyListSelected = new ArrayList<ThirdOrdenanza>();

    /**
     * Only exposed through its getter and setter; nothing in this class reads it.
     */
    ObservableList<HashMap<String, String>> listValidatorsSelected;



    public Stage getStageSelectThird() {
        return stageSelectThird;
    }

    public void setStageSelectThird(Stage stageSelectThird) {
        this.stageSelectThird = stageSelectThird;
    }

    public ObservableList<HashMap<String, String>> getListValidatorsSelected() {
        return listValidatorsSelected;
    }

    public void setListValidatorsSelected(ObservableList<HashMap<String, String>> listValidatorsSelected) {
        this.listValidatorsSelected = listValidatorsSelected;
    }

    /**
     * Inicializa los datos de la ventana modal de seleccion de interesados al pulsar en añadir interesado, 
     * carga el listado de interesados asociados al expediente y la renderiza
     * @return
     */
    public String init() {
        String response = "ok";

        //Recuperamos los recursos
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",util.getLocale());

        Image logoVentana1 = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
        Image logoVentana2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
        Image logoEsquina = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));

        // Adds the three classpath images as the window's icons.
        stageSelectThird.getIcons().add(logoVentana1);
        stageSelectThird.getIcons().add(logoVentana2);
        stageSelectThird.getIcons().add(logoEsquina);



        try {
            // Rows are appended without clearing allThirdsOrdList, so this relies on init being
            // the first load after initialize.
            thirdsPartyList = this.gestionaClient.getThirdService().getThirdsRelatedToContractFile(util.getSelectedContract());
            //El método ThirdsRelatedToContractFile devuelve todos los interesados asociados a un expediente.
            if (thirdsPartyList != null && thirdsPartyList.size() > 0) {
                for (ThirdParty thirdParty : thirdsPartyList) {
                    ThirdOrdenanza thirdOrdenanza = new ThirdOrdenanza();
                    thirdOrdenanza.setThirdParty(thirdParty);
                    thirdOrdenanza.setSelect(false);
                    allThirdsOrdList.add(thirdOrdenanza);
                }

            }
            // The table gets its items even when the list is empty, so an empty contract shows an
            // empty table.
            data = FXCollections.observableArrayList(allThirdsOrdList);
            tableThirds.setItems(data);
        } catch (GestionaException e) {
            Response responseAuth = null;
            String message = null;
            switch (e.getErrorCode()) {
                // A 204 here makes init return "no_ok" with no error screen.
                case 204:
                    //Lista vacia
                    contAfterEx = false;
                    break;
                case 401:
                    //No está logado
                    responseAuth = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                    Integer loginAction = util.authStatus(responseAuth);
                    util.setLoginAction(loginAction);
                    try {
                        util.goErrorAuth();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    contAfterEx = false;
                    break;
                case 403:
                    if (e.getDetails() == null) {
                        message = e.getMessage();
                    } else {
                        message = e.getDetails();
                    }
                    if (message.contains(bundle.getString("message.error.auth"))) {
                        responseAuth = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                        loginAction = util.authStatus(responseAuth);
                        util.setLoginAction(loginAction);
                        try {
                            util.goErrorAuth();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        contAfterEx = false;
                    } else {
                        try {
                            util.goErrorAppModal(message);
                        }catch (IOException ex){
                            ex.printStackTrace();
                        }
                        util.setErrorApp(true);
                        contAfterEx = false;
                    }
                    break;
                default:
                    try {
                        if (e.getDetails() == null)
                            message = e.getMessage();
                        else
                            message = e.getDetails();
                        util.goErrorApp(true, message);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    util.setErrorApp(true);
                    contAfterEx = false;
            }

        }
        if(contAfterEx){
            // These factories assume every row wraps a ThirdParty, which holds for rows loaded by
            // init.
            colName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    return new SimpleStringProperty(param.getValue().getThirdParty().getName());
                }
            });
            // Every cell of the name column gets the fixed text colour and underline. Empty cells
            // get them too, but setText(null) leaves them blank.
            colName.setCellFactory(new Callback<TableColumn<ThirdOrdenanza, String>, TableCell<ThirdOrdenanza, String>>() {
                @Override
                public TableCell<ThirdOrdenanza, String> call(TableColumn<ThirdOrdenanza, String> param) {
                    return new TableCell <ThirdOrdenanza, String>(){
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            this.setTextFill(Paint.valueOf("#00acef"));
                            this.setStyle("-fx-underline:true");
                            setText(item);
                        }
                    };
                }
            });


            colNif.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    return new SimpleStringProperty(param.getValue().getThirdParty().getNif());
                }
            });


            colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    return new SimpleStringProperty(personTypes.get(param.getValue().getThirdParty().getType()));
                }
            });


            colNot.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ThirdOrdenanza, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ThirdOrdenanza, String> param) {
                    return new SimpleStringProperty(notChannelTypes.get(param.getValue().getThirdParty().getNotificationChannel()));
                }
            });

            colCheck.setCellValueFactory(new PropertyValueFactory<>("select"));
            colCheck.setCellFactory(CheckBoxTableCell.forTableColumn(colCheck));
            colCheck.setEditable(true);

            tableThirds.setEditable(true);

            // Header checkbox placed as the column graphic. Its user data holds the column, but
            // the handler only uses the event source.
            CheckBox selectAllBox = new CheckBox();
            selectAllBox.setUserData(colCheck);
            selectAllBox.setOnAction(seleccionarTodo());
            selectAllBox.setStyle("-fx-background-color:#FFFFFF;"+
                    "-fx-border-color: #ff6c00;" +
                    "-fx-border-width: 4px;");
            colCheck.setGraphic(selectAllBox);
        }
        else{
            response = "no_ok";
        }

        // Assign and return are wired here rather than in FXML, so both links do nothing until
        // init has run.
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



        linkReturn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cancel();
            }
        });

        //Cuando el input de busqueda queda vacío se recarga la lista de interesados del expediente.
        textFilter.textProperty().addListener(new InvalidationListener()
        {
            // Reused holder for the row being built in the loop below.
            ThirdOrdenanza thirdPartyOrd;
            public void invalidated(Observable observable)
            {
                if(textFilter.textProperty().get().isEmpty())
                {
                    try {
                        // The list is cleared before the call. If the call throws, only the stack
                        // trace is printed and the rows are rebuilt from the previous
                        // thirdsPartyList, showing the last contract list again.
                        allThirdsOrdList.clear();
                        thirdsPartyList = gestionaClient.getThirdService().getThirdsRelatedToContractFile(util.getSelectedContract());
                    }catch (GestionaException e){
                        e.printStackTrace();
                    }

                    if (thirdsPartyList != null && thirdsPartyList.size() > 0) {
                        for (ThirdParty thirdParty : thirdsPartyList) {
                            thirdPartyOrd = new ThirdOrdenanza();
                            thirdPartyOrd.setThirdParty(thirdParty);
                            thirdPartyOrd.setSelect(false);
                            allThirdsOrdList.add(thirdPartyOrd);
                        }
                    }
                    data = FXCollections.observableArrayList(allThirdsOrdList);
                    tableThirds.setItems(data);
                    return;
                }


            }
        });
        return response;
    }


    private Stage stageCreateThird;

    private HashMap<String, String> notChannelTypes;

    private HashMap<String, String> personTypes;

    /**
     * LLama a la ventana modal para la creación de interesados
     *
     * @param event
     * @throws IOException
     */
    @FXML
    public void createThirdModal(ActionEvent event) throws IOException {


        // A new stage is built on each call and replaces the field's previous value.
        stageCreateThird = new Stage();

        //Recuperamos los recursos
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",util.getLocale());

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setResources(bundle);
        fxmlLoader.setLocation( Main.class.getResource("/es/jalvivia/ordenanzavirtual/view/CreateThird.fxml"));
        // The loader creates CreateThirdController during load, so the controller is available
        // only after this line.
        AnchorPane page = (AnchorPane) fxmlLoader.load();
        Scene scene = new Scene(page);
        stageCreateThird.setScene(scene);

        CreateThirdController createThirdController = fxmlLoader.getController();
        createThirdController.setStageCreateThird(stageCreateThird);
        createThirdController.setSceneCreateThird(scene);

        //Llamo a la función que se lanza en la carga del fxml
        createThirdController.onInit();

        stageCreateThird.setResizable(false);
        stageCreateThird.centerOnScreen();
        stageCreateThird.setTitle(bundle.getString("fillTemplate.createThird"));
        // Modality must be set before the stage is shown; setting it afterwards throws.
        stageCreateThird.initModality(Modality.APPLICATION_MODAL);
        stageCreateThird.toFront();
        // Runs only on a close request, not on a plain Stage.close(), and reloads so a newly
        // created party appears.
        stageCreateThird.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                //Al volver, refresco la lista de interesados para que aparezca el recien creado
                reloadList();
            }
        });
        // show() does not block, so this method returns while the creation window is still open.
        stageCreateThird.show();

    }


    /**
     * Recarga la lista de interesados
     */
    public void reloadList(){

        try {
            // allThirdsOrdList is cleared after the call, so if the call throws, the table and
            // allThirdsOrdList keep the same rows.
            thirdsPartyList = this.gestionaClient.getThirdService().getThirdsRelatedToContractFile(util.getSelectedContract());
            allThirdsOrdList.clear();
            //El método ThirdsRelatedToContractFile devuelve todos los interesados asociados a un expediente.
            if (thirdsPartyList != null && thirdsPartyList.size() > 0) {
                for (ThirdParty thirdParty : thirdsPartyList) {
                    ThirdOrdenanza thirdOrdenanza = new ThirdOrdenanza();
                    thirdOrdenanza.setThirdParty(thirdParty);
                    thirdOrdenanza.setSelect(false);
                    allThirdsOrdList.add(thirdOrdenanza);
                }
            }

            data = FXCollections.observableArrayList(allThirdsOrdList);
            tableThirds.setItems(data);


        } catch (GestionaException e) {
            Response response = null;
            String message = null;
            // Same handling as init for 204, 401 and other codes.
            switch (e.getErrorCode()) {
                case 204:
                    //Lista vacia
                    contAfterEx = false;
                    break;
                case 401:
                    //No está logado
                    response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                    Integer loginAction = util.authStatus(response);
                    util.setLoginAction(loginAction);
                    try {
                        util.goErrorAuth();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    contAfterEx = false;
                    break;
                case 403:
                    // Unlike searchThird and init, a 403 here only refreshes the login action and
                    // opens no error screen.
                    response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                    loginAction = util.authStatus(response);
                    util.setLoginAction(loginAction);
                    contAfterEx = false;
                    break;
                default:
                    try {
                        if (e.getDetails() == null)
                            message = e.getMessage();
                        else
                            message = e.getDetails();
                        util.goErrorApp(true, message);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    util.setErrorApp(true);
                    contAfterEx = false;
            }

        }
    }

    /**
     * Función que marca o desmarca todos los checkboxes
     * @return
     */
    private EventHandler<ActionEvent> seleccionarTodo() {
        // Ticks or unticks every row in data. Those are the same objects as in allThirdsOrdList,
        // so assign sees the change. Example: with four rows shown, ticking the header sets select
        // true on all four, and assign then collects all four.
        return new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                CheckBox source = (CheckBox) e.getSource();
                if (source.isSelected()) {
                    /*
                     * Para seleccionar toda la columna
                     */
                    for (ThirdOrdenanza thirdOrdenanza : data) {
                        thirdOrdenanza.setSelect(true);
                    }

                } else {

                    for (ThirdOrdenanza thirdOrdenanza : data) {
                        thirdOrdenanza.setSelect(false);
                    }

                }
            }
        };
    }


}
