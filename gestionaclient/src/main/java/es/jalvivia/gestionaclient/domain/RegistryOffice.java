package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a registry office.
 */
public class RegistryOffice {
	
	private String name;
	private String type;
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Returns the live map, not a copy, so puts made through it change this office's links.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
