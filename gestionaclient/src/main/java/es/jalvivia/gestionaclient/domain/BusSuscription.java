package es.jalvivia.gestionaclient.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mutable holder for the add-on's business event subscription: the events subscribed to.
 */
public class BusSuscription {
	
	private List<String> events = new ArrayList<String>();
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public List<String> getEvents() {
		return events;
	}
	/**
	 * Replaces the list, so a list taken earlier from getEvents no longer belongs to this
	 * subscription.
	 */
	public void setEvents(List<String> events) {
		this.events = events;
	}
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
