package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a charge (post) a user holds.
 */
public class UserCharge {
	
	private String code;
	private String name;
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
	public HashMap<String, String> getLinks() {
		return links;
	}
	/**
	 * Unlike the other holders, links can be replaced here, even with null, after which getLinks
	 * returns null.
	 */
	public void setLinks(HashMap<String, String> links) {
		this.links = links;
	}
	
}
