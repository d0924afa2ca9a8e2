/*
 * Drives the login screen. initialize picks which links and messages show, based on the stored
 * token and the login action kept in the shared Util singleton. initSession runs the authorization
 * request with the client from Util, writes the status URL to a data file, and opens the resulting
 * login URL through the host services. It then replaces the current stage's scene with the root
 * layout holding the finish-login page. initConfiguration swaps in the configuration page the same
 * way. Both scene swaps use the stage held by Util, so Util must have it before these handlers
 * run.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.gestionaclient.GestionaAddonClient;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.ordenanzavirtual.util.Constants;
import es.jalvivia.ordenanzavirtual.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LoginController implements Initializable {

    @FXML
    Hyperlink buttonInitSession;
    @FXML
    Hyperlink buttonConf;
    @FXML
    Label labelErrorConf;
    @FXML
    Hyperlink linkLogout;
    @FXML
    Label labelUnauthorized;
    @FXML
    Label labelDescon;

    public String docName;
    private GestionaAddonClient gestionaClient;
    private Stage stageLogin;
    /**
     * Shared singleton: the token, login action, locale, status URL, host services and current
     * stage are all read from it.
     */
    private Util util = Util.getInstance();
    /**
     * Kept alongside the copy given to Util, but the file write and the send-URL branch read
     * Util's copy, so the two must be updated together.
     */
    private String urlToValidateStatus;

    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
        // Uses Util's locale rather than the resources argument, so text follows the app-wide
        // locale setting.
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());

        labelErrorConf.setVisible(false);
        buttonInitSession.setDisable(false);

        labelUnauthorized.setText(bundle.getString("login.unAuthorized"));
        // 80 is the default position; the forbidden case below swaps the text and moves it to 40.
        labelUnauthorized.setLayoutX(80.0);

        // A non-null token means a session is already present, so the start link is hidden and the
        // logout link and disconnect label are shown instead.
        if (this.util.getGestionaTokenClient() != null) {
            buttonInitSession.setVisible(false);
            linkLogout.setVisible(true);
            labelDescon.setVisible(true);
        } else {
            buttonInitSession.setVisible(true);
            linkLogout.setVisible(false);
            labelDescon.setVisible(false);
        }

        // The send-URL action shows the default unauthorized text. The forbidden action swaps the
        // text and disables the start link until returnConf re-enables it. Any other action, or
        // none, hides the label.
        if (util.getLoginAction() != null) {
            if (util.getLoginAction().equals(Constants.AUTH_ACTION_SEND_URL)) {
                labelUnauthorized.setVisible(true);
            } else if (util.getLoginAction().equals(Constants.ACTION_FORBIDDEN)) {
                labelUnauthorized.setText(bundle.getString("errors.addon.notfound"));
                labelUnauthorized.setLayoutX(40.0);
                buttonInitSession.setDisable(true);
                labelUnauthorized.setVisible(true);
            } else {
                labelUnauthorized.setVisible(false);
            }
        } else {
            labelUnauthorized.setVisible(false);
        }

        // Keeps both links out of keyboard focus traversal.
        buttonInitSession.setFocusTraversable(false);
        buttonConf.setFocusTraversable(false);
    }

    @FXML
    public void initSession() throws IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        String urlLogin = "";
        Response responseGetAuthStatus, responseCreateAuthorization;
        // Clears any message left from an earlier attempt before the new one is judged.
        labelUnauthorized.setVisible(false);

        // In the forbidden state only the message is shown; no request is made and the scene
        // stays.
        if (!util.getLoginAction().equals(Constants.ACTION_FORBIDDEN)) {
            // Without a configured server URL the configuration error label is shown instead of
            // contacting the server.
            if (util.getUrlGestiona() != null) {
                this.gestionaClient = util.getGestionaAddonClient();
                // Create-auth flow: a 201 reply's value is the status URL. It is stored in Util
                // and in the file, then queried. A non-200 status gives its value as the login
                // URL; a 200 leaves it empty.
                if (util.getLoginAction().equals(Constants.AUTH_ACTION_CREATE_AUTH)) {
                    responseCreateAuthorization = this.gestionaClient.createAuthorization();
                    if (responseCreateAuthorization.getStatus() == 201) {
                        this.urlToValidateStatus = responseCreateAuthorization.getValue();
                        util.setUrlToValidateStatus(this.urlToValidateStatus);
                        responseGetAuthStatus = this.gestionaClient.getAuthorizationStatus(this.urlToValidateStatus);
                        // Opening the file by name truncates it, so each new status URL replaces
                        // the previous one; the value is passed through Util.cipher first.
                        PrintWriter writer = new PrintWriter(
                                Constants.APP_DIRECTORY_DATA + Constants.URL_STATUS_FILE, "UTF-8");
                        writer.println(Util.cipher(util.getUrlToValidateStatus()));
                        writer.close();
                        if (responseGetAuthStatus.getStatus() != 200) {
                            urlLogin = responseGetAuthStatus.getValue();
                        }
                    }
                }
                // Send-URL flow on the stored status URL. A 200 means no login page is needed, so
                // the URL stays empty. A 403 starts a fresh authorization exactly as the
                // create-auth branch does. Any other status's value is used directly as the login
                // URL.
                if (util.getLoginAction().equals(Constants.AUTH_ACTION_SEND_URL)) {
                    responseGetAuthStatus = this.gestionaClient.getAuthorizationStatus(util.getUrlToValidateStatus());
                    if (responseGetAuthStatus.getStatus() != 200) {
                        if (responseGetAuthStatus.getStatus() == 403) {
                            responseCreateAuthorization = this.gestionaClient.createAuthorization();
                            if (responseCreateAuthorization.getStatus() == 201) {
                                this.urlToValidateStatus = responseCreateAuthorization.getValue();
                                util.setUrlToValidateStatus(this.urlToValidateStatus);
                                responseGetAuthStatus = this.gestionaClient
                                        .getAuthorizationStatus(this.urlToValidateStatus);
                                PrintWriter writer = new PrintWriter(
                                        Constants.APP_DIRECTORY_DATA + Constants.URL_STATUS_FILE,
                                        "UTF-8");
                                writer.println(Util.cipher(util.getUrlToValidateStatus()));
                                writer.close();
                                if (responseGetAuthStatus.getStatus() != 200) {
                                    urlLogin = responseGetAuthStatus.getValue();
                                }
                            }
                        } else {
                            urlLogin = responseGetAuthStatus.getValue();
                        }
                    } else {
                        urlLogin = "";
                    }
                }
                // Called even when urlLogin is empty, such as when creation did not return 201 or
                // the action matched neither branch.
                this.util.getHostServices().showDocument(urlLogin);

                // Builds the next scene: the root layout first, then the finish-login page placed
                // in its center, both localized with the same bundle.
                FXMLLoader rootLoader = new FXMLLoader();

                ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
                rootLoader.setResources(bundle);
                rootLoader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
                BorderPane page = (BorderPane) rootLoader.load();

                // Set the content inside root layout:
                RootLayoutController rootLayoutController = (RootLayoutController) rootLoader.getController();

                FXMLLoader pageLoader = new FXMLLoader();
                pageLoader.setResources(bundle);
                pageLoader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/FinishLogin.fxml"));

                AnchorPane pageInner = (AnchorPane) pageLoader.load();
                // getController returns the controller only after load has run, so this must
                // follow the load above.
                FinishLoginController finishLoginController = (FinishLoginController) pageLoader.getController();
                rootLayoutController.setContent(pageInner);
                // The finish page receives the same URL that was just opened, possibly empty, and
                // its error flag is cleared once the scene is in place.
                finishLoginController.setUrlLogin(urlLogin);
                Scene scene = new Scene(page);
                this.util.getCurrentStage().setScene(scene);
                finishLoginController.setErrorAuth(false);
                // Records the new scene in Util so it holds the scene now shown.
                this.util.setCurrentScene(scene);
            } else {
                labelErrorConf.setVisible(true);
            }
        } else {
            labelUnauthorized.setVisible(true);
        }
    }

    @FXML
    public void logout(ActionEvent event) {
        // Logout deletes the stored token and then exits, so the next start asks to sign in again.
        util.deleteTokenFile();
        Platform.exit();
    }

    @FXML
    public void closeApp(ActionEvent event) {
        Platform.exit();
    }

    @FXML
    public void initConfiguration() throws IOException {
        // Unlike initSession, the root layout here is loaded without a resource bundle; only the
        // inner configuration page gets one.
        FXMLLoader rootLoader = new FXMLLoader();
        rootLoader.setLocation(this.getClass().getResource("/es/jalvivia/ordenanzavirtual/view/RootLayout.fxml"));
        BorderPane page = (BorderPane) rootLoader.load();

        // Set the content inside root layout:
        RootLayoutController rootLayoutController = (RootLayoutController) rootLoader.getController();

        FXMLLoader pageLoader = new FXMLLoader();
        ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
        pageLoader.setResources(bundle);

        // The leading slash makes the path absolute from the classpath root, so the class used for
        // the lookup does not change which file is found.
        pageLoader.setLocation(SelectExpedientMenuContController.class.getResource("/es/jalvivia/ordenanzavirtual/view/Configuration.fxml"));

        AnchorPane pageInner = (AnchorPane) pageLoader.load();
        rootLayoutController.setContent(pageInner);

        Scene scene = new Scene(page);
        this.util.getCurrentStage().setScene(scene);
    }

    /**
     * Re-enables the start link, undoing the disable that initialize applies for the forbidden
     * action.
     */
    public void returnConf() {
        buttonInitSession.setDisable(false);
    }

    /**
     * Only stored and returned here; scene changes in this class go through Util's current stage
     * instead.
     */
    public Stage getStageLogin() {
        return stageLogin;
    }

    public void setStageLogin(Stage stageLogin) {
        this.stageLogin = stageLogin;
    }

}
