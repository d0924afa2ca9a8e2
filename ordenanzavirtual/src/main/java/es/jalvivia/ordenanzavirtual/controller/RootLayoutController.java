/*
 * Holds the FXML-injected BorderPane and puts a loaded AnchorPane page in its center; initialize
 * does nothing, so setContent works only after FXML loading injects the pane.
 */
package es.jalvivia.ordenanzavirtual.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

public class RootLayoutController implements Initializable {

    @FXML
    private BorderPane rootLayout;

    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
    }

    public void setContent(AnchorPane content) {
        rootLayout.setCenter(content);
    }
}
