package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a business event the add-on was notified of.
 */
public class BusEvent {
	
	/**
	 * Both values are held as the text received; nothing here parses the timestamp.
	 */
	private String eventId;
	private String timestamp;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * Returns the live map; there is no setter, so it is never replaced.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
