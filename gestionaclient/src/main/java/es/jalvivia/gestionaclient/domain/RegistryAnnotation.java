/*
 * Plain mutable bean for one registry annotation. Each String field is set and read without
 * checks, so any of them may be null. Links are reachable only through the live map the getter
 * returns. With no setter, callers add entries such as a documents href into it, as the tests do
 * before handing a hand-built annotation to a registry call.
 */
package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a registry annotation (entry or exit of the registry).
 */
public class RegistryAnnotation {
	
	/**
	 * The tests expect it to equal the code the annotation was looked up by.
	 */
	private String code;
	private String type;
	private String state;
	private String userEntryDate;
	private String originCode;
	private String originOrganization;
	private String originRegistryOffice;
	private String classification;
	private String incomeType;
	/**
	 * Text like every other field here, never a number.
	 */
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getUserEntryDate() {
		return userEntryDate;
	}
	public void setUserEntryDate(String userEntryDate) {
		this.userEntryDate = userEntryDate;
	}
	public String getOriginCode() {
		return originCode;
	}
	public void setOriginCode(String originCode) {
		this.originCode = originCode;
	}
	public String getOriginOrganization() {
		return originOrganization;
	}
	public void setOriginOrganization(String originOrganization) {
		this.originOrganization = originOrganization;
	}
	public String getOriginRegistryOffice() {
		return originRegistryOffice;
	}
	public void setOriginRegistryOffice(String originRegistryOffice) {
		this.originRegistryOffice = originRegistryOffice;
	}
	public String getClassification() {
		return classification;
	}
	public void setClassification(String classification) {
		this.classification = classification;
	}
	public String getIncomeType() {
		return incomeType;
	}
	public void setIncomeType(String incomeType) {
		this.incomeType = incomeType;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Live map, not a copy; with no setter this is the only way to add or change links.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
