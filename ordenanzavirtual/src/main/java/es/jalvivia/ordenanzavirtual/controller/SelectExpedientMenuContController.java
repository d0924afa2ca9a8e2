/*
 * Drives the screen that lists contract files. It fetches paged lists or a search by code from the
 * remote contract-file service on worker threads, and shows them in a four-column table with an
 * instant local text filter. Selecting a row opens the send screen. initialize builds the two
 * background tasks and the "more records" handler; onInit must follow to set texts, columns and
 * listeners and to start the first load. reloadExpList runs off the JavaFX thread and fills files,
 * data, nextPageLink or gesException, then hands off to showTableExp on the JavaFX thread.
 * showTableExp lays out the result or routes the error, then rebuilds both tasks.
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

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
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

/**
 * FXML controller whose shared fields carry state from the worker-thread load to the JavaFX-thread
 * display, so the order reloadExpList then showTableExp matters.
 */
public class SelectExpedientMenuContController implements Initializable {

    /**
     * Shows data after each successful load, or a filtered copy of it while text is typed in the
     * search box.
     */
    @FXML
    TableView<ContractFile> tableExpedient;
    @FXML
    TableColumn<ContractFile,String> colCode;
    @FXML
    TableColumn<ContractFile, String> colTitle;
    @FXML
    TableColumn<ContractFile, String> colSubject;
    /**
     * Icon column; its value is true for every non-null row and is used only to pick the cell
     * graphic.
     */
    @FXML
    TableColumn<ContractFile, Boolean> colGraph;
    @FXML
    AnchorPane selectExpedient;
    @FXML
    Pane panelExpedient;
    @FXML
    Hyperlink helpLink;
    @FXML
    TextField textSearchExp;
    @FXML
    Hyperlink buttonLogout;
    @FXML
    Hyperlink buttonClose;
    @FXML
    Label labelSearch;
    @FXML
    Label labelVersion;
    @FXML
    TextArea areaTitleExp;
    /**
     * Loading indicator, shown while reloadExpList runs and hidden again by showTableExp.
     */
    @FXML
    ImageView imageBar;
    /**
     * Appears when the local filter finds no row; clicking it runs a server search by code for the
     * typed text.
     */
    @FXML
    Hyperlink searchLink;
    /**
     * Shown after a code search; clicking it clears the search and reloads the list from the first
     * page.
     */
    @FXML
    Hyperlink cleanLink;
    @FXML
    HBox hBoxSearchLink;
    /**
     * Loads the next page and appends it; hidden once nextPageLink reaches noMore or after a code
     * search.
     */
    @FXML
    Hyperlink linkMasRegistros;
    @FXML
    Label labelTextNumReg;
    /**
     * Shows files.size() after a successful load and 0 after a failed one.
     */
    @FXML
    Label labelNumReg;



    //Global Variables
    private ContractFile selectedContract;
    private String docName;
    /**
     * Rows gathered across pages; paging appends to it, while a code search replaces it with the
     * search result.
     */
    private List<ContractFile> files = new ArrayList<>();
    private List<String> listComboExp = new ArrayList<String>();
    private GestionaTokenClient gestionaClient;
    private BorderPane rootLayout;
    /**
     * Shared singleton that supplies the locale, the service clients, the stage and the error
     * screens.
     */
    private Util util = Util.getInstance();
    /**
     * Set to false by a failed load and read by showTableExp to choose between the table layout
     * and error handling.
     */
    private boolean contAfterEx = true;
    /**
     * Copy of files made after each successful load; the filter listener reads it to restore or
     * narrow the table.
     */
    private ObservableList<ContractFile> data = FXCollections.observableArrayList();
    /**
     * Background load for the paged list. A JavaFX Task runs only once, so showTableExp replaces
     * both tasks after every load.
     */
    private Task taskSearch;
    private Task taskSearchLink;
    /**
     * null means start from the first page, a URI means fetch that next page, and noMore means the
     * last page was reached.
     */
    private String nextPageLink;
    /**
     * Error from the last failed load, kept so the JavaFX-thread handler can read its code and
     * message.
     */
    private GestionaException gesException;
    ResourceBundle bundle;
    /**
     * Marker stored in nextPageLink when the server gives no "next" link, meaning there are no
     * more pages to load.
     */
    private final String noMore = "NO_MORE_REGISTERS";

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        bundle = ResourceBundle.getBundle("ApplicationResources",  util.getLocale());
        searchLink.setVisible(false);
        searchLink.setWrapText(true);
        searchLink.setLayoutX(60);
        cleanLink.setVisible(false);
        hBoxSearchLink.setSpacing(600);
        // searchLink is moved into the horizontal box so it sits at the fixed position set on the
        // box below.
        hBoxSearchLink.getChildren().add(searchLink);
        hBoxSearchLink.setLayoutX(60);
        hBoxSearchLink.setLayoutY(77);
        hBoxSearchLink.setPrefSize(600,50);
        gestionaClient = util.getGestionaTokenClient();
        // Starting with null makes the first reloadExpList call fetch the first page of the list.
        nextPageLink = null;
        listComboExp.add(bundle.getString("selectExp.last100"));
        listComboExp.add(bundle.getString("selectExp.last500"));
        listComboExp.add(bundle.getString("selectExp.last1000"));
        listComboExp.add(bundle.getString("selectExp.all"));
        imageBar.setVisible(false);

        // Runs the paged load; whether it starts over or appends depends on nextPageLink at the
        // time it runs.
        taskSearch = new Task<Void>() {
            @Override public Void call() throws Exception {
                reloadExpList(false);
                return null;
            }
        };

        // Clears nextPageLink before the load, so reloadExpList always takes the code-search
        // branch for this task.
        taskSearchLink = new Task<Void>() {
            @Override public Void call() throws Exception {
                nextPageLink = null;
                reloadExpList(true);
                return null;
            }
        };
        // Reuses taskSearch. Because nextPageLink then holds the previous page's "next" URI, the
        // load appends the following page to files.
        linkMasRegistros.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                new Thread(taskSearch).start();
            }
        });

    }


    /**
     * Must be called after initialize, once the view is shown; it wires columns and handlers and
     * then starts the first load.
     */
    public void onInit() throws IOException {



        //Load properties
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",   util.getLocale());
        gestionaClient = util.getGestionaTokenClient();
        // The version label gets a leading "v" before the version string taken from Util.
        labelVersion.setText("v"+util.getCurrentVersion());

        areaTitleExp.setText(bundle.getString("selectExp.selectExp2"));

        // The placeholder text is shown whenever the table has no items, including after a code
        // search that returns nothing.
        tableExpedient.setPlaceholder(new Label(bundle.getString("selectExp.noData")));

        //Open the email
        helpLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                util.getHostServices().showDocument( "mailto:support@helpdesk.example" );
            }
        });

        //Search files
        searchLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                // Clearing nextPageLink makes reloadExpList skip the paging branch and run the
                // code search with the text in the box.
                nextPageLink = null;
                new Thread(taskSearchLink).start();
            }
        });

        //Clean the search
        cleanLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                tableExpedient.setVisible(true);
                tableExpedient.setPrefHeight(355);
                // Resets the layout to the full-height list before the reload, so the screen does
                // not keep the short search-result view.
                searchLink.setVisible(false);
                nextPageLink = null;
                textSearchExp.clear();
                cleanLink.setVisible(false);
                // After a clean, nextPageLink is null, so the list starts from the first page
                // again, in place of the rows already held.
                files.clear();
                new Thread(taskSearch).start();
            }
        });

        // No load has run yet, so contAfterEx is still true here.
        if(contAfterEx) {

            colCode.setText(bundle.getString("selectExp.noExp"));
            colTitle.setText(bundle.getString("selectExp.procedure"));
            colSubject.setText(bundle.getString("selectExp.subject"));

            // Each cell value is wrapped in a new property built from the getter, so a cell shows
            // the value the row had when the cell was filled.
            colCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, String>, ObservableValue<String>>() {
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ContractFile, String> param) {
                    return new SimpleStringProperty(param.getValue().getCode());
                }
            });

            // Code cells are drawn in blue and underlined so they look like links, since choosing
            // a row opens that file.
            colCode.setCellFactory(new Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
                @Override
                public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> param) {
                    TableCell<ContractFile,String> cell = new TableCell<ContractFile,String>(){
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
            colTitle.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, String>, ObservableValue<String>>() {
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ContractFile, String> param) {
                    return new SimpleStringProperty(param.getValue().getName());
                }
            });

            // Title cells place the text in a Text node wrapped to the column's width at update
            // time, so long titles span several lines.
            colTitle.setCellFactory(new Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
                @Override
                public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> param) {
                    TableCell<ContractFile,String> cell = new TableCell<ContractFile,String>(){
                        private Text text;
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            // Empty rows get no graphic, which clears text left over when a cell
                            // is reused for a blank row.
                            if(!isEmpty()) {
                                text = new Text(item.toString());
                                text.setWrappingWidth(colTitle.getWidth());
                                setWrapText(true);
                                setGraphic(text);
                            } else {
                                setGraphic(null);
                            }
                        }
                    };

                    return cell;
                }
            });

            colSubject.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, String>, ObservableValue<String>>() {
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ContractFile, String> param) {
                    return new SimpleStringProperty(param.getValue().getSubject());
                }
            });

            // Subject cells use the same wrapping approach as the title column.
            colSubject.setCellFactory(new Callback<TableColumn<ContractFile, String>, TableCell<ContractFile, String>>() {
                @Override
                public TableCell<ContractFile, String> call(TableColumn<ContractFile, String> param) {
                    TableCell<ContractFile,String> cell = new TableCell<ContractFile,String>(){
                        private Text text;

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if(!isEmpty()) {
                                text = new Text(item.toString());
                                text.setWrappingWidth(colTitle.getWidth());
                                setWrapText(true);
                                setGraphic(text);
                            } else {
                                setGraphic(null);
                            }
                        }
                    };

                    return cell;
                }
            });

            // A row is never null when it has data, so every filled row yields true and gets the
            // folder icon.
            colGraph.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ContractFile, Boolean>, ObservableValue<Boolean>>() {
                public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<ContractFile, Boolean> param) {
                    return new SimpleBooleanProperty(param.getValue() != null);
                }
            });

            // One ImageView is made per cell and attached once; each non-empty update loads the
            // folder image from the classpath into it.
            colGraph.setCellFactory(new Callback<TableColumn<ContractFile, Boolean>, TableCell<ContractFile, Boolean>>() {
                @Override
                public TableCell<ContractFile, Boolean> call(TableColumn<ContractFile, Boolean> param) {
                    ImageView imageview = new ImageView();
                    TableCell<ContractFile, Boolean> cell = new TableCell<ContractFile, Boolean>() {
                        @Override
                        public void updateItem(Boolean check, boolean empty) {
                            super.updateItem(check, empty);
                            if (!empty) {
                                Image image = new Image(getClass().getResourceAsStream("/img/carpeta_select.png"));
                                imageview.setImage(image);
                            }
                        }
                    };
                    cell.setGraphic(imageview);
                    return cell;
                }
            });

            // Runs on every change to the search text. An empty box restores the full data list;
            // otherwise rows are kept where any column's text contains the query, with case
            // ignored.
            textSearchExp.textProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable observable) {

                    ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",  util.getLocale());

                    boolean found = false;

                    if (textSearchExp.textProperty().get().isEmpty()) {
                        tableExpedient.setItems(data);
                        return;
                    }
                    ObservableList<ContractFile> tableItems = FXCollections.observableArrayList();
                    ObservableList<TableColumn<ContractFile, ?>> cols = tableExpedient.getColumns();
                    // Each row is tested column by column and added at most once, because the
                    // inner loop stops at the first match. For example, "obra" matches a title
                    // "Obras Municipales" once both are lowercased.
                    for (int i = 0; i < data.size(); i++) {
                        for (int j = 0; j < cols.size(); j++) {
                            TableColumn col = cols.get(j);
                            String cellValue = col.getCellData(data.get(i)).toString();
                            cellValue = cellValue.toLowerCase();
                            if (cellValue.contains(textSearchExp.textProperty().get().toLowerCase())) {
                                tableItems.add(data.get(i));
                                found = true;
                                break;
                            }
                        }
                    }
                    // No local match hides the table and offers the server search with the typed
                    // text embedded in the link label.
                    if(!found){
                        String searchText = bundle.getString("selectExp.search1") + " "+
                                textSearchExp.textProperty().get().toLowerCase() + " "+
                                bundle.getString("selectExp.search2");
                        searchLink.setText(searchText);
                        searchLink.setVisible(true);
                        tableExpedient.setVisible(false);

                    }else{
                        searchLink.setVisible(false);
                        tableExpedient.setVisible(true);
                    }
                    // The filtered list is set even when empty; the full list stays in data for
                    // when the box is cleared.
                    tableExpedient.setItems(tableItems);
                }
            });

            // Any change of selection stores the new row and switches straight to the send screen;
            // an IOException there is only printed.
            tableExpedient.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                    selectedContract = (ContractFile) newValue;
                    try {
                        nextScene();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }                }
            });
        }
        // The first page is loaded in the background once the screen is set up, so the columns,
        // filter and selection handlers are in place whatever the load's outcome.
        new Thread(taskSearch).start();

    }

    /**
     * Close the application
     * @param event
     */
    @FXML
    public void closeApp(ActionEvent event){
        Platform.exit();
    }

    /**
     * Logout and delete the cache
     * @param event
     */
    @FXML
    public void logout(ActionEvent event){
        // Deletes the stored token before exiting so the next start asks to sign in again.
        util.deleteTokenFile();
        // Exits right away, so the rest of the session ends along with the token.
        Platform.exit();
    }

    /**
     * Open the send expedient scene
     * @throws IOException
     */
    public void nextScene() throws IOException{

        // The selected file is handed to the shared Util before the next views are built, so it is
        // not held only by this controller.
        util.setSelectedContract(selectedContract);
        FXMLLoader rootLoader = new FXMLLoader();
        rootLoader.setLocation(getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
        BorderPane rootLayout = (BorderPane) rootLoader.load();
        RootLayoutController rootLayoutController = rootLoader.getController();

        // Only the send view is loaded with the resource bundle; the root layout loader gets none.
        FXMLLoader sendLoader = new FXMLLoader();
        ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources",  util.getLocale());
        sendLoader.setResources(rb);
        sendLoader.setLocation(SelectExpedientMenuContController.class.getResource("/es/jalvivia/ordenanzavirtual/view/SendExpedient.fxml"));


        AnchorPane sendExpedientPane = (AnchorPane) sendLoader.load();

        // The send view is placed into the new root layout through its controller before the scene
        // is created.
        rootLayoutController.setContent(sendExpedientPane);

        //Create new Scene
        Scene scene = new Scene(rootLayout);

        //Show Scene and set 2 status
        util.getCurrentStage().setScene(scene);
        util.setCurrentScene(scene);
    }

    /**
     * Reload the contract list
     */
    private void reloadExpList(boolean linkSearch){
        // The client is read again from Util on each load rather than relying on the value cached
        // at setup.
        gestionaClient = util.getGestionaTokenClient();
        // Reset at the start of each load so that a previous failure does not mark this run as
        // failed.
        contAfterEx=true;
        // This runs on a worker thread, so the dimming is handed to the JavaFX thread.
        Platform.runLater(() -> {
            tableExpedient.setOpacity(0.2);
            imageBar.setVisible(true);
        });
        SearchList searchList = new SearchList();
        try {
            // A non-empty nextPageLink holds the "next" link of the previous page, so this branch
            // appends the following page to files instead of starting over; noMore also passes
            // this test and is sent as a URI.
            if (nextPageLink != null && !nextPageLink.equals("")) {
                searchList = gestionaClient.getContractFileService().getFilesSearchListByUri(nextPageLink);
                files.addAll(searchList.getObjectList());
                if (searchList.getLinks().containsKey("next")) {
                    nextPageLink = searchList.getLinks().get("next");
                } else {
                    nextPageLink = noMore;
                }
            } else {
                if (linkSearch) {
                    // A null search text falls back to fetching the first page, as in the
                    // non-search path.
                    if (textSearchExp.textProperty().get() != null) {
                        try {
                            // A code search replaces files with the result and leaves nextPageLink
                            // null, so the paging state is not advanced.
                            files = gestionaClient.getContractFileService().getFilesByCode(textSearchExp.textProperty().get());
                        } catch (GestionaException ex) {
                            // Status 204 counts as "no match" and empties the list. Any other code
                            // is thrown again, with details preferred over the message, and caught
                            // by the outer catch.
                            if (ex.getErrorCode() != 204) {
                                String msg = ex.getDetails() == null ? ex.getMessage() : ex.getDetails();
                                throw new GestionaException(ex.getErrorCode(), msg);

                            } else {
                               files.clear();
                            }
                        }
                    } else {
                        searchList = gestionaClient.getContractFileService().getFilesSearchList();
                        files.addAll(searchList.getObjectList());
                        if (searchList.getLinks().containsKey("next")) {
                            nextPageLink = searchList.getLinks().get("next");
                        } else {
                            nextPageLink = noMore;
                        }
                    }
                } else {
                    searchList = gestionaClient.getContractFileService().getFilesSearchList();
                    files.addAll(searchList.getObjectList());
                    if (searchList.getLinks().containsKey("next")) {
                        nextPageLink = searchList.getLinks().get("next");
                    } else {
                        nextPageLink = noMore;
                    }
                }
            }
            // On success the table source is rebuilt from files. On failure this line is skipped
            // and data keeps the previous rows.
            data = FXCollections.observableArrayList(files);
        }catch (GestionaException ex) {
            contAfterEx=false;
            gesException = ex;
        }
        // The display step is queued on the JavaFX thread in every case, success or failure, so
        // the spinner is always hidden again.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showTableExp(linkSearch);
            }
        });
    }

    /**
     * Runs on the JavaFX thread. It restores the table's opacity and then shows either the loaded
     * rows or the error outcome.
     */
    private void showTableExp(boolean linkSearch){
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources",  util.getLocale());

        imageBar.setVisible(false);
        tableExpedient.setOpacity(0.99);
        if(contAfterEx){
            tableExpedient.setItems(data);
            // The count is the size of files, so it grows as pages are added; two pages of 50 rows
            // show 100.
            labelNumReg.setText(String.valueOf(files.size()));
            // Search results get a short table with the clean link and no paging controls or row
            // count.
            if(linkSearch){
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
                tableExpedient.setPrefHeight(355);
                cleanLink.setVisible(false);
                linkMasRegistros.setVisible(true);
                labelTextNumReg.setVisible(true);
                labelNumReg.setVisible(true);
                // Set by reloadExpList whenever a paged list was fetched; on a failed paging call
                // nextPageLink keeps its last value, and after a code search it is null, so this
                // line relies on the non-link path having stored a "next" URI or noMore first.
                if(nextPageLink.equals(noMore)) {
                    linkMasRegistros.setVisible(false);
                }else {
                    linkMasRegistros.setVisible(true);
                }
            }

        }else{
            // On failure the count shows 0 and the "more" link is hidden; the table items are left
            // as they were.
            labelNumReg.setText(String.valueOf(0));
            linkMasRegistros.setVisible(false);
            if(linkSearch){
                // The task for the mode that just ran is cancelled before the error is handled.
                taskSearchLink.cancel();
                searchLink.setVisible(false);
                tableExpedient.setVisible(true);
                tableExpedient.setPrefHeight(100);
                cleanLink.setVisible(true);
                labelTextNumReg.setVisible(false);
                labelNumReg.setVisible(false);
            }else{
                taskSearch.cancel();
                searchLink.setVisible(false);
                tableExpedient.setVisible(true);
                tableExpedient.setPrefHeight(355);
                cleanLink.setVisible(false);
                labelTextNumReg.setVisible(true);
                labelNumReg.setVisible(true);
            }
            Integer loginAction;
            Response response;

            // The service error code chooses the follow-up. 401 refreshes the authorization status
            // and goes to the sign-in error screen. 204 does nothing more, and other codes show an
            // application error.
            switch (gesException.getErrorCode()) {
                case 401:
                    response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                    loginAction = util.authStatus(response);
                    util.setLoginAction(loginAction);
                    try {
                        util.goErrorAuth();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    contAfterEx=false;
                    break;
                case 403:
                    String msg = gesException.getDetails()==null?gesException.getMessage():gesException.getDetails();
                    // A 403 whose message contains the localized auth-error text is handled like
                    // 401. Any other 403 opens a modal error and sets the application error flag.
                    if(msg.contains(bundle.getString("message.error.auth"))){
                        response = util.getGestionaAddonClient().getAuthorizationStatus(util.getUrlToValidateStatus());
                        loginAction = util.authStatus(response);
                        util.setLoginAction(loginAction);
                        try {
                            util.goErrorAuth();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        contAfterEx=false;
                        break;

                    }else{
                        try {
                            util.goErrorAppModal(msg);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        util.setErrorApp(true);
                        contAfterEx=false;
                        break;
                    }


                // No content: nothing to report, so the screen stays as it was laid out above.
                case 204:
                    contAfterEx = false;
                    break;
                // Any other code shows the general error view with the details text, or with the
                // message when details is null.
                default:
                    String msgFail = gesException.getDetails()==null?gesException.getMessage():gesException.getDetails();
                    try {
                        util.goErrorApp(true, msgFail);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    util.setErrorApp(true);
                    contAfterEx=false;
                    break;
            }
        }
        // Fresh tasks are built here because each Task instance runs only once, and the next click
        // or clean must start a new run.
        taskSearch = new Task<Void>() {
            @Override public Void call() throws Exception {
                reloadExpList(false);
                return null;
            }
        };

        taskSearchLink = new Task<Void>() {
            @Override public Void call() throws Exception {
                nextPageLink = null;
                reloadExpList(true);
                return null;
            }
        };
    }

    /**
     * Holds the last row picked in the table; the selection listener sets it just before nextScene
     * runs.
     */
    public ContractFile getSelectedContract() {
        return selectedContract;
    }

    public void setSelectedContract(ContractFile selectedContract) {
        this.selectedContract = selectedContract;
    }

    public String getDocName() {
        return docName;
    }

    /**
     * docName is only set and returned here; nothing else in this controller reads it.
     */
    public void setDocName(String docName) {
        this.docName = docName;
    }

}
