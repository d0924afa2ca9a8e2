/*
 * Plain mutable bean for a document's metadata. Every field is a String stored and returned
 * unchanged with no parsing or checks, so values such as line and size stay text and may be null.
 * Unlike most link holders in this package, links can be edited in place through the getter or
 * swapped whole through the setter.
 */
package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a document of a contract file: its metadata and, through the links,
 * where its content lives. Line and size hold the text form of the JSON value.
 */
public class Document {
	
	private String name;
	private String type;
	private String line;
	private String creationDate;
	private String language;
	private String modificationDate;
	private String fileName;
	private String version;
	/**
	 * Text as received; a caller wanting a number must parse it and cope with null.
	 */
	private String size;
	private String mimetype;
	/**
	 * Stored as given; nothing here computes it or compares it with the content.
	 */
	private String md5sum;
	private String physicalLocation;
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
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public String getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getModificationDate() {
		return modificationDate;
	}
	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getMimetype() {
		return mimetype;
	}
	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}
	public String getMd5sum() {
		return md5sum;
	}
	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}
	public String getPhysicalLocation() {
		return physicalLocation;
	}
	public void setPhysicalLocation(String physicalLocation) {
		this.physicalLocation = physicalLocation;
	}
	/**
	 * Returns the live map, so changes through it are seen by everyone holding this document.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	/**
	 * Replaces the map reference; after passing null, getLinks().get(...) throws, because no empty
	 * map is put back.
	 */
	public void setLinks(HashMap<String, String> links) {
		this.links = links;
	}
	
}
