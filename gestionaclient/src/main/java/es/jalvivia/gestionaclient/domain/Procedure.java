package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a procedure of the catalog.
 */
public class Procedure {
	
	private String categoryGroup;
	private String category;
	private String name;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	/**
	 * Group and category are held as plain strings and cannot be read back through this class.
	 */
	public void setCategoryGroup(String categoryGroup) {
		this.categoryGroup = categoryGroup;
	}
	public void setCategory(String category) {
		this.category = category;
	}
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
