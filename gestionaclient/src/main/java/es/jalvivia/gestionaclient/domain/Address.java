/*
 * Plain mutable bean for one address of a third. Each field is read and written through its own
 * accessor with no checks, so any field can be null. The exceptions are links, and the default
 * flag unless null is set on purpose. Links are handed out as the live map, and callers add
 * entries to it directly.
 */
package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for an address of a third.
 */
public class Address {
	
	private String address;
	private String country;
	/**
	 * Starts as FALSE rather than null, since callers unbox it.
	 */
	private Boolean defaultAddress = Boolean.FALSE;
	private String extension;
	private String number;
	private String province;
	private String typeOfRoad;
	private String version;
	/**
	 * The underscore stays in the accessor names, getZip_code and setZip_code, so renaming the
	 * field means renaming both and their callers.
	 */
	private String zip_code;
	private String zone;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	/**
	 * Returns the Boolean object, so after setDefaultAddress(null) a caller that unboxes the
	 * result throws NullPointerException.
	 */
	public Boolean isDefaultAddress() {
		return defaultAddress;
	}
	public void setDefaultAddress(Boolean defaultAddress) {
		this.defaultAddress = defaultAddress;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getTypeOfRoad() {
		return typeOfRoad;
	}
	public void setTypeOfRoad(String typeOfRoad) {
		this.typeOfRoad = typeOfRoad;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getZip_code() {
		return zip_code;
	}
	public void setZip_code(String zip_code) {
		this.zip_code = zip_code;
	}
	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	/**
	 * The map itself, not a copy; puts through it change this address, and there is no setter to
	 * replace it.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
