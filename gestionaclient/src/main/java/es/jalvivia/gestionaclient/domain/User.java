package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a user of the server.
 */
public class User {
	
	private String name;
	/**
	 * username and name are separate fields. Nothing here keeps them unique or non-null.
	 */
	private String username;
	private String job;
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
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getJob() {
		return job;
	}
	public void setJob(String job) {
		this.job = job;
	}
	/**
	 * The live map is returned and there is no setter, so callers add links through it.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
