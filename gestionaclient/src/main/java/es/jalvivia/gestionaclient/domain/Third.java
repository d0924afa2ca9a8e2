/*
 * Plain mutable bean for a third, holding String fields stored unchanged, a list of Address
 * holders and a live link map. The address list starts as an empty ArrayList, but the setter
 * replaces the reference. So after setAddresses the list may be immutable or null, as with the
 * List.of the tests pass, and adding through getAddresses then fails.
 */
package es.jalvivia.gestionaclient.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mutable holder for a third (a person or entity known to the server) and its addresses.
 */
public class Third {
	
	private String nif;
	private String notificationChannel;
	private String phone;
	private String mobile;
	private String email;
	private String fax;
	private String notes;
	private String nifType;
	/**
	 * Text as given; no date parsing or checking happens here.
	 */
	private String birthDate;
	private String gender;
	private String bankAccountNumber;
	private String fullName;
	/**
	 * Person type, held under the JSON key "type".
	 */
	private String personType;
	/**
	 * Starts empty so a third built without addresses can still be iterated.
	 */
	private List<Address> addresses = new ArrayList<Address>();
	/**
	 * Relation name to href; starts empty so links can be put right after construction.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	
	public String getNif() {
		return nif;
	}
	public void setNif(String nif) {
		this.nif = nif;
	}
	public String getNotificationChannel() {
		return notificationChannel;
	}
	public void setNotificationChannel(String notificationChannel) {
		this.notificationChannel = notificationChannel;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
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
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getNifType() {
		return nifType;
	}
	public void setNifType(String nifType) {
		this.nifType = nifType;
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
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getPersonType() {
		return personType;
	}
	public void setPersonType(String personType) {
		this.personType = personType;
	}
	public List<Address> getAddresses() {
		return addresses;
	}
	/**
	 * Keeps the caller's list itself rather than copying it, so later changes to that list show
	 * here. An immutable list makes this third's addresses read-only.
	 */
	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}
	/**
	 * Live map with no setter; link entries are added through it.
	 */
	public HashMap<String, String> getLinks() {
		return links;
	}
	
}
