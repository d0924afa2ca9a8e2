package es.jalvivia.ordenanzavirtual.domain;

import es.jalvivia.gestionaclient.domain.Third;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.utils.Constants;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Domain class to paint third to send to inbox table
 */
public class ThirdOrdenanza {
	private ThirdParty thirdParty;
	private Third third;
	private BooleanProperty select;
	private SimpleStringProperty notificationChannel;
	/**
	 * Holds the same map instance as the shared constant, so any change to that map shows here
	 * too.
	 */
	private HashMap<String, String> notChannelTypes = Constants.notificationChannelTypes;

	/**
	 * Constructor of the class
	 */
	public ThirdOrdenanza() {
		this.select = new SimpleBooleanProperty(false);
		this.notificationChannel = new SimpleStringProperty();
	}

	/**
	 * Set if is selected
	 * 
	 * @param selected
	 */
	public void setSelect(boolean selected) {
		this.select.set(selected);
	}

	/**
	 * Get the boolean
	 * 
	 * @return
	 */
	public BooleanProperty selectProperty() {
		return this.select;
	}

	/**
	 * Get the third party
	 * 
	 * @return
	 */
	public ThirdParty getThirdParty() {
		return thirdParty;
	}

	/**
	 * Set the third party
	 * 
	 * @param thirdParty
	 */
	public void setThirdParty(ThirdParty thirdParty) {
		this.thirdParty = thirdParty;
		// Replaces the property object rather than setting its value, so anything bound to the
		// previous property no longer sees the channel.
		this.notificationChannel = new SimpleStringProperty(thirdParty.getNotificationChannel());
	}

	/**
	 * Get the third
	 * 
	 * @return
	 */
	public Third getThird() {
		return third;
	}

	/**
	 * Set the third
	 * 
	 * @param third
	 */
	public void setThird(Third third) {
		this.third = third;
		// Also replaces the channel property; whichever of setThird or setThirdParty runs last
		// decides the channel.
		this.notificationChannel = new SimpleStringProperty(third.getNotificationChannel());
	}

	/**
	 * Get the notification channel
	 * 
	 * @return
	 */
	public String getNotificationChannel() {
		// Translates the stored code through the channel map; null when the code is unset or has
		// no entry in the map.
		return notChannelTypes.get(notificationChannel.get());
	}

	/**
	 * Set the notification channel
	 * 
	 * @param notificationChannel
	 */
	public void setNotificationChannel(SimpleStringProperty notificationChannel) {
		// Replaces the property object, so later setThird or setThirdParty calls overwrite this
		// one.
		this.notificationChannel = notificationChannel;
	}

}
