package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a folder inside a contract file. Line holds the text form of the JSON value.
 */
public class Folder {
	
	private String name;
	private String line;
	private String creationDate;
	private String language;
	private String modificationDate;
	private String version;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	/**
	 * Apart from getLinks, this class only has setters, so its values cannot be read back through
	 * it.
	 */
	public void setName(String name) {
		this.name = name;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}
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
