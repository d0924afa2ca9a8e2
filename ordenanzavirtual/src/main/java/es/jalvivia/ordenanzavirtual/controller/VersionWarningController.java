/*
 * Controls the window that warns that the running version is old, or that the application is
 * blocked. The caller sets the stage and the days text, then calls onInit. onInit adds the window
 * icons, fills the days label and picks which labels to show from Util's block flag. The close
 * link fires a close request on the stage, and the download link opens Util's download address.
 */
package es.jalvivia.ordenanzavirtual.controller;

import es.jalvivia.ordenanzavirtual.util.Util;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Clase que controla la ventana que muestra si esta utilizando una version antigua
 * de la aplicacion.
 * 
 */
public class VersionWarningController implements Initializable {

	@FXML
	Label labelDays;
	
	@FXML
	Label label1;
	
	@FXML
	Label label2;
	
	@FXML
	Label label3;
	
	@FXML
	Label labelBlocked;

	@FXML
	Hyperlink linkDownload;
	
	@FXML
	Hyperlink buttonClose;

	/**
	 * Text for labelDays; it must be set before onInit, which copies it into the label.
	 */
	private String textLabelDays;
	
	private Stage stageVersion;
	
	private Util util = Util.getInstance();

	/**
	 * Main constructor
	 */
	public VersionWarningController() {
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
	}
	
	/**
	 * Metodo para inicializar datos de la ventana.
	 */
	public void onInit() {
		
		Image iconWindow = new Image(getClass().getResourceAsStream("/img/logo_ventana1.png"));
		Image iconWindow2 = new Image(getClass().getResourceAsStream("/img/logo_ventana2.png"));
		Image iconCorner = new Image(getClass().getResourceAsStream("/img/logo_esquina.png"));
		// stageVersion must be set through setStageVersion before onInit, or these calls fail with
		// a NullPointerException.
		stageVersion.getIcons().add(iconWindow);
		stageVersion.getIcons().add(iconWindow2);
		stageVersion.getIcons().add(iconCorner);

		labelDays.setText(textLabelDays);
		
		// When the application is blocked only labelBlocked stays visible among these labels;
		// otherwise labelBlocked is the one hidden.
		if (util.isBlockApp()) {
			label1.setVisible(false);
			label2.setVisible(false);
			label3.setVisible(false);
			labelDays.setVisible(false);
		} else {
			labelBlocked.setVisible(false);
		}


		buttonClose.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {

				// A close request is fired instead of calling close, so close-request handlers on
				// the stage run.
				WindowEvent windowEvent = new WindowEvent(stageVersion, WindowEvent.WINDOW_CLOSE_REQUEST);
				stageVersion.fireEvent(windowEvent);

			}
		});
		
		linkDownload.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				
				util.getHostServices().showDocument(util.getDownloadVersionLink());

			}
		});
	}
	

	/**
	 * Metodo para cerrar la aplicacion.
	 */
	public void closeApp() {
		
		
		
		// Ends the whole JavaFX application, whereas closeStage only closes this window.
		Platform.exit();
		
	}
	
	/**
	 * Metodo para cerrar la ventana.
	 */
	public void closeStage() {
	
		stageVersion.close();
		
	}

	public String getTextLabelDays() {
		return textLabelDays;
	}

	public void setTextLabelDays(String textLabelDays) {
		this.textLabelDays = textLabelDays;
	}

	public Stage getStageVersion() {
		return stageVersion;
	}

	public void setStageVersion(Stage stageVersion) {
		this.stageVersion = stageVersion;
	}

}
