package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a category of the procedure catalog.
 */
public class Category {
	
	private String name;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the live map; there is no setter, so it is never replaced.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
