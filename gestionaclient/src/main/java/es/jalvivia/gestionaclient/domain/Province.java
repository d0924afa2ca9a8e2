package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a province.
 */
public class Province {
	
	private String code;
	private String name;
	private String version;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Version has no getter here, so it can be set but not read back.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Returns the live map; there is no setter, so it is never replaced.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
