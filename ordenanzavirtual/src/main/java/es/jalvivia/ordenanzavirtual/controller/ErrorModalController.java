/*
 * Backs a modal error window whose close link shuts only its own stage, so the application keeps
 * running. The stage is held in a field that must be set through setStageError before onInit runs
 * or the link is clicked, because both use it without a null check. setError puts the message in
 * the text area and uses a localized default when it is given null.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.ordenanzavirtual.util.Util;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ErrorModalController implements Initializable {

    @FXML
    TextArea textError;
    
    @FXML
    Hyperlink linkClose;

    private Util util = Util.getInstance();
    private Stage stageError;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	    
    	// The close link goes through closeStage, which closes only the stage given to
    	// setStageError.
    	linkClose.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				closeStage();
			}
		});
    }

    // m?todo de inicializaci?n del controlador
 	public void onInit() {
 		// Three icons are loaded from the classpath and added to the stage's icon list, from which
 		// JavaFX picks the size it needs.
 		Image iconWindow = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
 		Image iconWindow2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
 		Image iconCorner = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));
	        
 		// a?adimos los iconos al stage
		stageError.getIcons().add(iconWindow);
		stageError.getIcons().add(iconWindow2);
		stageError.getIcons().add(iconCorner);
	}
     
    public void closeStage ()	{
    	stageError.close();
    }

    public void setError(String error){
    	// A null message falls back to the error.LaunchAlone1 text from the ApplicationResources
    	// bundle, in the locale that Util currently holds.
    	if (error==null){
			ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
			error = bundle.getString("error.LaunchAlone1");
		}
		this.textError.setText(error);
    }
    
    /***
     * ** GETTERS Y SETTERS ***
     */


	public Stage getStageError() {
		return stageError;
	}


	public void setStageError(Stage stageError) {
		this.stageError = stageError;
	}

}
