package es.jalvivia.gestionaclient.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder for a group of the procedure catalog and its categories.
 */
public class CategoryGroup {
	
	private String name;
	/**
	 * Starts empty; categories are added through the getter.
	 */
	private List<Category> categoryList = new ArrayList<Category>();
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Returns the live list; adding to it adds to this group, and with no setter it is never
	 * replaced.
	 */
	public List<Category> getCategoryList() {
		return categoryList;
	}
	
}
