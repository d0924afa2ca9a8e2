package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a registry annotation (entry or exit of the registry).
 */
public class RegistryAnnotation {
	
	private String code;
	private String type;
	private String state;
	private String userEntryDate;
	private String originCode;
	private String originOrganization;
	private String originRegistryOffice;
	private String classification;
	private String incomeType;
	private String version;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public void setCode(String code) {
		this.code = code;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setUserEntryDate(String userEntryDate) {
		this.userEntryDate = userEntryDate;
	}
	public void setOriginCode(String originCode) {
		this.originCode = originCode;
	}
	public void setOriginOrganization(String originOrganization) {
		this.originOrganization = originOrganization;
	}
	public void setOriginRegistryOffice(String originRegistryOffice) {
		this.originRegistryOffice = originRegistryOffice;
	}
	public void setClassification(String classification) {
		this.classification = classification;
	}
	public void setIncomeType(String incomeType) {
		this.incomeType = incomeType;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
