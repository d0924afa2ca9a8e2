/*
 * Holds the settings of one circuit as a mutable bean, covering name, edit and use restrictions,
 * validators and signers, publication, book copy, registry output, archiving, alerts, version and
 * links. It has no behaviour beyond getters and setters: callers fill it field by field and read
 * it back. Collection fields start as empty instances, and the getters hand out those same
 * instances. Callers can therefore add entries in place instead of building a new collection and
 * calling the setter.
 */
package es.jalvivia.gestionaclient.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Circuit {
	
	/**
	 * Status values as plain strings; nothing in this class reads or checks them, so any
	 * comparison against a status must use these exact spellings.
	 */
	public static final String CIRCUIT_IN_PROGRESS = "IN_PROGRESS";
	public static final String CIRCUIT_CANCELED = "CANCELED";
	public static final String CIRCUIT_REVOKED = "REVOKED";
	public static final String CIRCUIT_FAILED = "FAILED";
	public static final String CIRCUIT_FINISHED = "FINISHED";
	public static final String CIRCUIT_FINISHED_WITH_ERRORS = "FINISHED_WITH_ERRORS";
	
	private String name;
	/**
	 * Flags use the Boolean wrapper, so each starts as null and can hold true, false or unset;
	 * unboxing an unset flag into a boolean throws NullPointerException.
	 */
	private Boolean blockEdit;
	private Boolean restrictUse;
	
	/**
	 * Starts empty rather than null, so callers may put into it straight after construction.
	 */
	private HashMap<String,String> assignedsCanUse = new HashMap<String,String>();
	/**
	 * Each validator or signer is one String map, and the list keeps them in the order they were
	 * added.
	 */
	private List<HashMap<String,String>> validators = new ArrayList<HashMap<String,String>>();
	private List<HashMap<String,String>> signers = new ArrayList<HashMap<String,String>>();
	/**
	 * Stored as given; no check ties it to the signers list.
	 */
	private String signatureOrder;
	
	private Boolean signRequired;
	private Boolean publishInBoard;
	
	/**
	 * Publication data maps to Object values, unlike the String-only maps, so readers must cast
	 * each value.
	 */
	private HashMap<String,Object> boardDataPublication = new HashMap<String,Object>();
	private Boolean publishInProfile;
	
	private HashMap<String,Object> profileDataPublication = new HashMap<String,Object>();
	private Boolean copyToBook;
	
	private HashMap<String,String> bookToSend = new HashMap<String,String>();
	private String bookYear;
	private String bookExtract;
	private Boolean sendRegistryOutput;
	
	/**
	 * A list of Object-valued maps, read and replaced only through getThirdsOuput and
	 * setThirdsOuput.
	 */
	private List<HashMap<String,Object>> thirdsOuput = new ArrayList<HashMap<String,Object>>();
	private String sendRegistryOutputDeliveryType;
	private String sendRegistryOutputClassification;
	private String sendRegistryOutputDescription;
	
	private Boolean archiveFile;
	private HashMap<String,String> archivedFileData = new HashMap<String,String>();
	private Boolean sendAlerts;
	
	/**
	 * Recipients are kept as a list of String maps, in insertion order.
	 */
	private List<HashMap<String,String>> recipients = new ArrayList<HashMap<String,String>>();
	private String sendAlertsComment;
	private String version;
	
	/**
	 * Starts empty, like the other collections, so getLinks never returns null unless setLinks was
	 * given null.
	 */
	private HashMap<String,String> links = new HashMap<String,String>();
	private Boolean copyToFiles;
	
	/**
	 * A plain list of Strings that keeps duplicates and the order they were added in.
	 */
	private List<String> filesToCopyDocument = new ArrayList<String>();
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getBlockEdit() {
		return blockEdit;
	}
	public void setBlockEdit(Boolean blockEdit) {
		this.blockEdit = blockEdit;
	}
	public Boolean getRestrictUse() {
		return restrictUse;
	}
	public void setRestrictUse(Boolean restrictUse) {
		this.restrictUse = restrictUse;
	}
	/**
	 * Returns the live map, not a copy, so changes made through it are seen by every later reader
	 * of this circuit.
	 */
	public HashMap<String, String> getAssignedsCanUse() {
		return assignedsCanUse;
	}
	/**
	 * Replaces the reference without copying, so later changes to the caller's map show here, and
	 * passing null makes the getter return null.
	 */
	public void setAssignedsCanUse(HashMap<String, String> assignedsCanUse) {
		this.assignedsCanUse = assignedsCanUse;
	}
	public List<HashMap<String, String>> getValidators() {
		return validators;
	}
	public void setValidators(List<HashMap<String, String>> validators) {
		this.validators = validators;
	}
	public List<HashMap<String, String>> getSigners() {
		return signers;
	}
	public void setSigners(List<HashMap<String, String>> signers) {
		this.signers = signers;
	}
	public String getSignatureOrder() {
		return signatureOrder;
	}
	public void setSignatureOrder(String signatureOrder) {
		this.signatureOrder = signatureOrder;
	}
	/**
	 * Returns the wrapper as stored, which is null when it was never set.
	 */
	public Boolean getSignRequired() {
		return signRequired;
	}
	public void setSignRequired(Boolean signRequired) {
		this.signRequired = signRequired;
	}
	public Boolean getPublishInBoard() {
		return publishInBoard;
	}
	public void setPublishInBoard(Boolean publishInBoard) {
		this.publishInBoard = publishInBoard;
	}
	public HashMap<String, Object> getBoardDataPublication() {
		return boardDataPublication;
	}
	public void setBoardDataPublication(HashMap<String, Object> boardDataPublication) {
		this.boardDataPublication = boardDataPublication;
	}
	public Boolean getPublishInProfile() {
		return publishInProfile;
	}
	public void setPublishInProfile(Boolean publishInProfile) {
		this.publishInProfile = publishInProfile;
	}
	public HashMap<String, Object> getProfileDataPublication() {
		return profileDataPublication;
	}
	public void setProfileDataPublication(
			HashMap<String, Object> profileDataPublication) {
		this.profileDataPublication = profileDataPublication;
	}
	public Boolean getCopyToBook() {
		return copyToBook;
	}
	public void setCopyToBook(Boolean copyToBook) {
		this.copyToBook = copyToBook;
	}
	public HashMap<String, String> getBookToSend() {
		return bookToSend;
	}
	public void setBookToSend(HashMap<String, String> bookToSend) {
		this.bookToSend = bookToSend;
	}
	public String getBookYear() {
		return bookYear;
	}
	public void setBookYear(String bookYear) {
		this.bookYear = bookYear;
	}
	public String getBookExtract() {
		return bookExtract;
	}
	public void setBookExtract(String bookExtract) {
		this.bookExtract = bookExtract;
	}
	public Boolean getSendRegistryOutput() {
		return sendRegistryOutput;
	}
	public void setSendRegistryOutput(Boolean sendRegistryOutput) {
		this.sendRegistryOutput = sendRegistryOutput;
	}
	public List<HashMap<String, Object>> getThirdsOuput() {
		return thirdsOuput;
	}
	public void setThirdsOuput(List<HashMap<String, Object>> thirdsOuput) {
		this.thirdsOuput = thirdsOuput;
	}
	public String getSendRegistryOutputDeliveryType() {
		return sendRegistryOutputDeliveryType;
	}
	public void setSendRegistryOutputDeliveryType(
			String sendRegistryOutputDeliveryType) {
		this.sendRegistryOutputDeliveryType = sendRegistryOutputDeliveryType;
	}
	public String getSendRegistryOutputClassification() {
		return sendRegistryOutputClassification;
	}
	public void setSendRegistryOutputClassification(
			String sendRegistryOutputClassification) {
		this.sendRegistryOutputClassification = sendRegistryOutputClassification;
	}
	public String getSendRegistryOutputDescription() {
		return sendRegistryOutputDescription;
	}
	public void setSendRegistryOutputDescription(
			String sendRegistryOutputDescription) {
		this.sendRegistryOutputDescription = sendRegistryOutputDescription;
	}
	public Boolean getArchiveFile() {
		return archiveFile;
	}
	public void setArchiveFile(Boolean archiveFile) {
		this.archiveFile = archiveFile;
	}
	/**
	 * Follows the same sharing rule as the other collection getters: the stored map itself is
	 * returned.
	 */
	public HashMap<String, String> getArchivedFileData() {
		return archivedFileData;
	}
	public void setArchivedFileData(HashMap<String, String> archivedFileData) {
		this.archivedFileData = archivedFileData;
	}
	public Boolean getSendAlerts() {
		return sendAlerts;
	}
	public void setSendAlerts(Boolean sendAlerts) {
		this.sendAlerts = sendAlerts;
	}
	public List<HashMap<String, String>> getRecipients() {
		return recipients;
	}
	public void setRecipients(List<HashMap<String, String>> recipients) {
		this.recipients = recipients;
	}
	public String getSendAlertsComment() {
		return sendAlertsComment;
	}
	public void setSendAlertsComment(String sendAlertsComment) {
		this.sendAlertsComment = sendAlertsComment;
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
	public void setLinks(HashMap<String, String> links) {
		this.links = links;
	}
	public Boolean getCopyToFiles() {
		return copyToFiles;
	}
	public void setCopyToFiles(Boolean copyToFiles) {
		this.copyToFiles = copyToFiles;
	}
	/**
	 * Returns the stored list itself, so adding to it extends the list without a setter call.
	 */
	public List<String> getFilesToCopyDocument() {
		return filesToCopyDocument;
	}
	/**
	 * Stores the caller's list as it is, so the caller and this circuit share it afterwards.
	 */
	public void setFilesToCopyDocument(List<String> filesToCopyDocument) {
		this.filesToCopyDocument = filesToCopyDocument;
	}
	
	
}
