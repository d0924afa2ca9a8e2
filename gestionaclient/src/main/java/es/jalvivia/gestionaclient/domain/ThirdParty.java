/*
 * Plain mutable bean for a third as related to a contract file. It holds the person's data, a flat
 * set of address fields rather than Address objects, the relation and an access flag. Every field
 * except allowedAccess is a String stored and returned unchanged, so any of them may be null.
 * allowedAccess is a primitive boolean, so it starts false and can never be null. Links live in a
 * map the getter hands out directly.
 */
package es.jalvivia.gestionaclient.domain;

import java.util.HashMap;

/**
 * Mutable holder for a third party as related to a contract file: the person's data, a flat
 * address, the relation and the notification channel.
 */
public class ThirdParty {
	
	private String email;
	private String fax;
	/**
	 * Third keeps the same value as fullName; nothing here maps one to the other, so the tests
	 * copy it across by hand.
	 */
	private String name;
	private String nifType;
	private String nif;
	private String birthDate;
	private String gender;
	private String bankAccountNumber;
	private String notes;
	private String notificationChannel;
	private String type;
	private String phone;
	/**
	 * The tests leave this unset on the party they send and read it from the object the server
	 * returns, where it comes back as INVOLVED for a new relation.
	 */
	private String relation;
	private String mobile;
	private String typeOfRoad;
	private String address;
	private String number;
	private String extension;
	private String zone;
	private String province;
	/**
	 * Called zip here but zip_code in Address, so code moving an address between the two must map
	 * the fields by hand.
	 */
	private String zip;
	private String country;
	private String deliveryPoint;
	private String geographicalPoint;
	/**
	 * Primitive, so unlike the Boolean in Address it can't hold null and defaults to false.
	 */
	private boolean allowedAccess;
	/**
	 * Text; the tests expect "2" after a party is created and then updated once through the same
	 * call.
	 */
	private String version;
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNifType() {
		return nifType;
	}
	public void setNifType(String nifType) {
		this.nifType = nifType;
	}
	public String getNif() {
		return nif;
	}
	public void setNif(String nif) {
		this.nif = nif;
	}
	public String getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBankAccountNumber() {
		return bankAccountNumber;
	}
	public void setBankAccountNumber(String bankAccountNumber) {
		this.bankAccountNumber = bankAccountNumber;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getNotificationChannel() {
		return notificationChannel;
	}
	public void setNotificationChannel(String notificationChannel) {
		this.notificationChannel = notificationChannel;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getRelation() {
		return relation;
	}
	public void setRelation(String relation) {
		this.relation = relation;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getTypeOfRoad() {
		return typeOfRoad;
	}
	public void setTypeOfRoad(String typeOfRoad) {
		this.typeOfRoad = typeOfRoad;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getZone() {
		return zone;
	}
	public void setZone(String zone) {
		this.zone = zone;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getDeliveryPoint() {
		return deliveryPoint;
	}
	public void setDeliveryPoint(String deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
	public String getGeographicalPoint() {
		return geographicalPoint;
	}
	public void setGeographicalPoint(String geographicalPoint) {
		this.geographicalPoint = geographicalPoint;
	}
	public boolean isAllowedAccess() {
		return allowedAccess;
	}
	public void setAllowedAccess(boolean allowedAccess) {
		this.allowedAccess = allowedAccess;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Live map with no setter; the tests read its self entry to fetch the party again.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
