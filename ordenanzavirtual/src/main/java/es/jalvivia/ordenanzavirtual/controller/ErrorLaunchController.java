/*
 * Backs a launch-error window. setError fills the text area, and the close action ends the whole
 * JavaFX application rather than only this window.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.ordenanzavirtual.util.Util;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

public class ErrorLaunchController implements Initializable{

	@FXML
	Button buttonClose;

	@FXML
	TextArea textError;

	private Util util = Util.getInstance();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	// CERRAR MODAL DE ERROR
	@FXML
	public void closeApp (ActionEvent ev)	{
        Platform.exit();
	}

	// METODO PARA CAMBIAR EL MENSAJE DE ERROR DEL MODAL
	public void setError(String error){
		// A null message is replaced by the error.LaunchAlone1 entry of the ApplicationResources
		// bundle, read in the locale held by Util.
		if (error==null){
			ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources", util.getLocale());
			error = bundle.getString("error.LaunchAlone1");
		}
		this.textError.setText(error);
	}
}
