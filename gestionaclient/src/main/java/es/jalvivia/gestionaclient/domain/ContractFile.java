package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a contract file (dossier) as read from or sent to the server.
 */
public class ContractFile {
	
	private String name;
	private String code;
	/**
	 * Held as text; nothing here parses or checks the date format.
	 */
	private String entryDate;
	private String language;
	private String subject;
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
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getEntryDate() {
		return entryDate;
	}
	public void setEntryDate(String entryDate) {
		this.entryDate = entryDate;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	/**
	 * Returns the live map; there is no setter, so puts through it always reach this file.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
