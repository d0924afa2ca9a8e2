package es.jalvivia.gestionaclient.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of a contract file search: the files found and the links to the other pages
 * (e.g. "next"). Not generic, so callers using the plain type keep typed accessors.
 */
public class SearchList {
	
	private List<ContractFile> objectList = new ArrayList<ContractFile>();
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public List<ContractFile> getObjectList() {
		return objectList;
	}
	/**
	 * Replaces the list reference itself, so a list got earlier from getObjectList no longer
	 * reflects this page. Null is accepted.
	 */
	public void setObjectList(List<ContractFile> objectList) {
		this.objectList = objectList;
	}
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
