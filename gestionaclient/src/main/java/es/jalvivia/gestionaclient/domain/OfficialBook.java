package es.jalvivia.gestionaclient.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mutable holder for an official book (register) and the roles and years it allows.
 */
public class OfficialBook {
	
	private String code;
	private String mark;
	private String name;
	private String version;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	private List<String> bookRoles = new ArrayList<String>();
	/**
	 * Long rather than Integer, since json-simple parses JSON integers as Long.
	 */
	private List<Long> bookYears = new ArrayList<Long>();
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public HashMap<String, String> getLinks() {
		return links;
	}
	/**
	 * Replaces the map, so a map taken earlier from getLinks is detached from this book.
	 */
	public void setLinks(HashMap<String, String> links) {
		this.links = links;
	}
	public List<String> getBookRoles() {
		return bookRoles;
	}
	/**
	 * Replaces the list, so a list taken earlier from getBookRoles is detached.
	 */
	public void setBookRoles(List<String> bookRoles) {
		this.bookRoles = bookRoles;
	}
	public List<Long> getBookYears() {
		return bookYears;
	}
	/**
	 * Replaces the list, so a list taken earlier from getBookYears is detached.
	 */
	public void setBookYears(List<Long> bookYears) {
		this.bookYears = bookYears;
	}
	
}
