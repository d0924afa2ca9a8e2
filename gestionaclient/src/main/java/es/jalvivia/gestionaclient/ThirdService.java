/*
 * Reads, creates and updates third-party records in Gestiona through the shared
 * GestionaTokenClient, both on their own and as parties of a contract file. Reads fetch JSON from
 * the client and turn it into Third, ThirdParty or Address objects with the parse*FromJSONObject
 * methods. Writes build JSON with the parse*ToJSONObject methods, send it with createObject or
 * putObject, then fetch the resource again from the URI in the response. The "rel"→"href" link
 * maps kept on each object drive later calls: "thirdparties" on a ContractFile, "self" on a
 * ThirdParty and "addresses" on a Third. Failed responses become GestionaException carrying the
 * HTTP status and message.
 */
package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.Address;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.Third;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.exception.GestionaException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * @brief Clase con métodos de interacción con servicios web de
 *        Gestiona referentes a terceros de expedientes o terceros "genéricos"
 *        (no asociados a ningún expediente en particular).
 *
 *        El servicio ofrece métodos para consultar datos de terceros(recuperando una lista o uno en concreto), etc.
 */
public class ThirdService {

	/**
	 * Every request goes through this client, including the extra address request made while
	 * parsing a Third.
	 */
	private final GestionaTokenClient localClient;

	/**
	 * @brief Constructor declarado como protected.
	 */
	protected ThirdService(final GestionaTokenClient client) {
		// The constructor is protected, so instances come from this package or from subclasses.
		this.localClient = client;
	}

	/**
	 * Get all Third Party Entries registered into the Gestiona system by nif
	 * 
	 * This search may return more than one third with same nif and different type.
	 * 
	 * @param nifTercero: Nif value to look for in the system.
	 * @return Third Party list. The list of third party entries
	 * @throws GestionaException
	 */
	public List<Third> getThirdListByNif(String nifTercero) throws GestionaException {
		// Collects the thirds from every page the loop visits.
		List<Third> thirdList = new ArrayList<>();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("nif", nifTercero);
		// The first page comes from a filtered query on the "vnd.gestiona.thirds" resource, with
		// the nif as the only filter key.
		InnerResponse response = localClient.executeQueryFiltered(jsonObject,
				"vnd.gestiona.thirds");
		// allVisited ends the loop; hasMore and nextUri carry the "next" link found on the current
		// page to the next request.
		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";

		// Each pass takes in one page and either requests the page its "next" link points to or
		// stops. For three pages, that means one filtered query plus two getObjectFromUri calls.
		while (!allVisited) {
			// A page counts only when the status is 200 and the response has a body; any later
			// page that fails this test is handled by the error branch below.
			if (response != null && response.getStatus() == 200 && response.getResult() != null) {
				Iterator<JSONObject> iterator;
				JSONArray content = (JSONArray) response.getResult().get("content");
				iterator = content.iterator();
				while (iterator.hasNext()) {
					// Parsing each element can make its own request to load that third's
					// addresses.
					Third tempThird = parseThirdFromJSONObject(iterator.next());
					thirdList.add(tempThird);
				}
				if (response.getResult().get("links") != null) {
					JSONArray arrayLinks;
					JSONObject link;
					arrayLinks = (JSONArray) response.getResult().get("links");
					iterator = arrayLinks.iterator();
					// Reset on every page so that a "next" link from an earlier page cannot carry
					// over to a page that has none.
					hasMore = false;
					while (iterator.hasNext()) {
						link = iterator.next();
						if ("next".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							// The first "next" link wins; any later ones on the same page are
							// ignored.
							break;
						}
					}
					if (hasMore) {
						response = localClient.getObjectFromUri(nextUri);
					} else {
						allVisited = true;
					}
				} else {
					// A page with no "links" array is treated as the last page.
					allVisited = true;
				}
			} else {
				// A 204 is turned into a "not found" error instead of an empty list, even if
				// earlier pages were already collected, so those results are dropped.
				if (response != null && response.getStatus() == 204) {
					throw new GestionaException(204, "errors.third.fileNotFound");
				} else {
					// Builds the error from the response. The message is the response message,
					// else the body's "name" string, else "Undefined". The details are the body's
					// "details" array as JSON text, else its "description" string, else null.
					throw new GestionaException(response.getStatus(),
							(response.getMessage() != null) ? response.getMessage() :
								(response.getResult() != null && response.getResult().get("name") instanceof String
									? (String) response.getResult().get("name") : "Undefined"),
							((response.getResult() != null
								&& response.getResult().get("details") instanceof JSONArray)
								? ((JSONArray) response.getResult().get("details")).toJSONString()
								: ((response.getResult() != null
								&& response.getResult().get("description") instanceof String)
								? (String) response.getResult().get("description") : null)));
				}
			}
		}
		return thirdList;
	}

	/**
	 * Get the Third Party Entry registered into the Gestiona system by nif
	 * 
	 * This search may return more than one third with same nif and different type.
	 * This implementation assumes only one type for nif.<br>
	 * <p>
	 * In case of multiple third with same nif, this operation returns the first
	 * 
	 * 
	 * @param nifTercero: Nif value to look for in the system.
	 * @return Third Party. The first third party entry found
	 * @throws GestionaException
	 */
	public Third getThirdByNif(String nifTercero) throws GestionaException {
		// A null or all-blank nif is rejected before any request is made, with the same code and
		// key as "no match".
		if (nifTercero == null || "".equals(nifTercero.trim())) {
			throw new GestionaException(204, "errors.third.notfound");
		}
		// Errors from the list method pass through unchanged. A nif with no match on the server
		// therefore surfaces as 204 "errors.third.fileNotFound" rather than
		// "errors.third.notfound".
		List<Third> thirdList = getThirdListByNif(nifTercero);
		if (thirdList == null || thirdList.size() < 1) {
			throw new GestionaException(204, "errors.third.notfound");
		}
		// Returns the first entry in the order the server listed them; entries with the same nif
		// but another type are discarded.
		return thirdList.get(0);
	}

	/**
	 * method for getting a list of Third Party objects from a specific Contract
	 * File
	 * 
	 * @param contractFile: ContractFile object
	 * @return List of ThirdParty objects
	 * @throws GestionaException
	 */
	public List<ThirdParty> getThirdsRelatedToContractFile(ContractFile contractFile)
			throws GestionaException {

		// Reads a single response; unlike getThirdListByNif it does not follow "next" links.
		List<ThirdParty> thirdList = new ArrayList<>();
		String uri = null;

		// Works only when the contract file carries a "thirdparties" link, which is the URI both
		// read and written for the file's parties.
		if (contractFile != null && contractFile.getLinks() != null && 
				contractFile.getLinks().containsKey("thirdparties")) {
			uri = contractFile.getLinks().get("thirdparties");
			InnerResponse response = localClient.getObjectFromUri(uri);
			if (response != null && response.getStatus() == 200 && response.getResult() != null) {
				Iterator<JSONObject> iterator;
				// Each element of "content" becomes a ThirdParty with its flat address fields and
				// links, but no extra request is made.
				JSONArray content = (JSONArray) response.getResult().get("content");
				iterator = content.iterator();
				while (iterator.hasNext()) {
					ThirdParty tempThird = parseThirdPartyFromJSONObject(iterator.next());
					thirdList.add(tempThird);
				}
			} else if (response != null && response.getStatus() == 403) {
				// For a 403, the server's name and details are kept in the exception so callers
				// can see why access was refused.
				throw new GestionaException(response.getStatus(),
					(response.getMessage() != null) ? response.getMessage() :
						(response.getResult().get("name") instanceof String
							? (String) response.getResult().get("name") : "Undefined"),
					((response.getResult() != null
						&& response.getResult().get("details") instanceof JSONArray)
						? ((JSONArray) response.getResult().get("details")).toJSONString()
						: ((response.getResult() != null
						&& response.getResult().get("description") instanceof String)
						? (String) response.getResult().get("description") : null)));
			} else {
				// A 204 becomes the file-not-found error. Any other status is raised with code 420
				// and only the response message.
				if (response != null && response.getStatus() == 204) {
					throw new GestionaException(204, "errors.third.fileNotFound");
				} else {
					throw new GestionaException(420, response.getMessage());
				}
			}
		} else {
			// A null contract file, or one without a "thirdparties" link, gets the same error as
			// an empty 204 reply.
			throw new GestionaException(204, "errors.third.fileNotFound");
		}
		return thirdList;
	}

	/**
	 * Create a new Third party entry into the Gestiona system
	 * 
	 * @param third: Third party entry to be stored
	 * @return Third Party The new third party entry.
	 * @throws GestionaException
	 */
	public Third createThird(Third third) throws GestionaException {
		Third result = null;
		// Null fields are left out of the JSON, so the server only sees values the caller set.
		JSONObject thirdJson = parseToJSONObject(third);
		InnerResponse response;
		try {
			// POSTs to the URI that the client's resource map holds under "vnd.gestiona.thirds".
			// The request content type and the accepted type are both the Gestiona third media
			// type.
			response = localClient.createObject(localClient.getResources()
					.get("vnd.gestiona.thirds"), new StringRequestEntity(
							thirdJson.toJSONString(), "application/vnd.gestiona.third+json",
							"UTF-8"), "application/vnd.gestiona.third+json", null);
			// Only 201 counts as success. The new record is then read back from the returned URI,
			// so the result carries server-assigned links and the loaded addresses.
			if (response != null && response.getStatus() == 201) {
				result = getThirdByUri(response.getUri());
			} else {
				throw new GestionaException(response.getStatus(),
						"errors.generic.createObjectFailed",response.getMessage());
			}
		} catch (UnsupportedEncodingException exception) {
			// StringRequestEntity's constructor declares UnsupportedEncodingException for the
			// "UTF-8" charset; it is mapped to the shared create-failed exception.
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		return result;
	}

	/**
	 * Attaches a party to a contract file by POSTing to the file's "thirdparties" link, then
	 * returns the relation as read back from the server.
	 */
	public ThirdParty createThirdRelatedToContractFile(ThirdParty third, ContractFile contractFile)
			throws GestionaException {
		ThirdParty result = null;
		// Missing or empty channel and relation default to "TELEMATIC" and "INVOLVED". The
		// defaults are written into the caller's object, so the caller sees them afterwards.
		if (third.getNotificationChannel() == null || "".equals(third.getNotificationChannel())) {
			third.setNotificationChannel("TELEMATIC");
		}
		if (third.getRelation() == null || "".equals(third.getRelation())) {
			third.setRelation("INVOLVED");
		}
		// The JSON is built after the defaults are applied, so the defaults are part of the
		// request.
		JSONObject thirdPartyJson = parseThirdPartyToJSONObject(third);
		InnerResponse response = null;
		try {
			if (contractFile != null && contractFile.getLinks() != null && 
					contractFile.getLinks().containsKey("thirdparties")) {
				response = localClient.createObject(contractFile.getLinks().get("thirdparties"),
						new StringRequestEntity(thirdPartyJson.toJSONString(),
						"application/vnd.gestiona.file-thirdparty+json", "UTF-8"),
						"application/vnd.gestiona.file-thirdparty+json", null);
				// Here only 201 is accepted; updateOrCreateThirdRelatedToContractFile also accepts
				// 200 on the same call.
				if (response != null && response.getStatus() == 201) {
					result = getThirdPartyByUri(response.getUri());
				} else {
					// The exception carries the response message and, when the body has one, the
					// "details" array as JSON text.
					throw new GestionaException(response.getStatus(),response.getMessage(),
					((response.getResult() != null
						&& response.getResult().get("details") instanceof JSONArray)
						? ((JSONArray) response.getResult().get("details")).toJSONString()
						: null));
					}
			} else {
				// Without a "thirdparties" link there is nowhere to post, so nothing is sent.
				throw new GestionaException(204, "errors.third.fileNotFound");
			}
		} catch (UnsupportedEncodingException exception) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		return result;
	}
	
	/**
	 * Set related Third Party to the Contract File. Update, if the ThirdParty previously
	 * exists into the system or Create, if the ThirdParty doesn't exists into the system.
	 * 
	 * @param thirdParty: ThirdParty object with field values
	 * @param contractFile: ContractFile object with relations
	 * @return returns the ThirdParty object updated or created
	 * @throws GestionaException
	 */
	public ThirdParty updateOrCreateThirdRelatedToContractFile(ThirdParty thirdParty, 
			ContractFile contractFile)
			throws GestionaException {
		// Applies the same defaults as createThirdRelatedToContractFile, then decides between PUT
		// and POST by looking for an existing party on the file with the same nif.
		ThirdParty result = null;
		if (thirdParty.getNotificationChannel() == null 
				|| "".equals(thirdParty.getNotificationChannel())) {
			thirdParty.setNotificationChannel("TELEMATIC");
		}
		if (thirdParty.getRelation() == null || "".equals(thirdParty.getRelation())) {
			thirdParty.setRelation("INVOLVED");
		}
		// Get related Thirds
		List<ThirdParty> thirdParties = new ArrayList<>();
		// Any failure while listing, such as a missing link or a 204, is swallowed and leaves the
		// list empty, which sends control down the create path. That path checks the link again
		// and raises the file-not-found error itself.
		try {
			thirdParties = getThirdsRelatedToContractFile(contractFile);
		} catch (GestionaException ge) {
			// last resort, we must ignore this exception
		}
		// Nif comparison ignores case, so "12345678z" matches an existing "12345678Z". The first
		// match in server order is the one updated.
		for (int i=0; i<thirdParties.size();i++) {
			ThirdParty tempThird = thirdParties.get(i);
			if (tempThird.getNif() != null && thirdParty != null 
					&& tempThird.getNif().equalsIgnoreCase(thirdParty.getNif())) {
				result = tempThird;
				break;
			}
		}
		// Create or Update third
		if (result == null) {
			// CREATE RELATION THIRD WITH FILE
			JSONObject thirdPartyJson = parseThirdPartyToJSONObject(thirdParty);
			// Create path: the defaulted party is posted to the file's "thirdparties" link.
			InnerResponse response = null;
			try {
				if (contractFile != null && contractFile.getLinks() != null 
						&& contractFile.getLinks().containsKey("thirdparties")) {
					response = localClient.createObject(contractFile.getLinks().get("thirdparties"),
							new StringRequestEntity(thirdPartyJson.toJSONString(),
							"application/vnd.gestiona.file-thirdparty+json", "UTF-8"),
							"application/vnd.gestiona.file-thirdparty+json", null);
					// Both 201 and 200 are treated as success here, and the result is read back
					// from the response URI.
					if (response != null && 
							(response.getStatus() == 201 || response.getStatus() == 200)) {
						result = getThirdPartyByUri(response.getUri());
					} else {
						// The exception carries the response message and the "details" array as
						// JSON text when present.
						throw new GestionaException(response.getStatus(),response.getMessage(),
						((response.getResult() != null 
							&& response.getResult().get("details") instanceof JSONArray)
							? ((JSONArray) response.getResult().get("details")).toJSONString()
							: null));
					}
				} else {
					// Reached when the file has no "thirdparties" link, including the case where
					// the earlier lookup failed for that reason.
					throw new GestionaException(204, "errors.third.fileNotFound");
				}
			} catch (UnsupportedEncodingException exception) {
				throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
			}
		} else {
			// UPDATE RELATION THIRD WITH FILE
			thirdParty.setVersion(result.getVersion());
			// Update path: the JSON uses the caller's field values but the version taken from the
			// stored relation just above, so the PUT refers to the server's current version.
			JSONObject thirdPartyJson = parseThirdPartyToJSONObject(thirdParty);
			InnerResponse response = null;
			try {
				// The PUT goes to the "self" link of the relation found on the server, not to any
				// link on the caller's object.
				response = localClient.putObject(result.getLinks().get("self"),
						new StringRequestEntity(thirdPartyJson.toJSONString(),
						"application/vnd.gestiona.file-thirdparty+json", "UTF-8"),
						"application/vnd.gestiona.file-thirdparty+json", null);
				// The update counts only on 200, after which the relation is read back from the
				// response URI.
				if (response != null && response.getStatus() == 200) {
					result = getThirdPartyByUri(response.getUri());
				} else {
					throw new GestionaException(response.getStatus(),response.getMessage(),
					((response.getResult() != null 
						&& response.getResult().get("details") instanceof JSONArray)
						? ((JSONArray) response.getResult().get("details")).toJSONString()
						: null));
				}
			} catch (UnsupportedEncodingException exception) {
				// Maps the charset exception from StringRequestEntity to the shared create-failed
				// exception, as the create path does.
				throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
			}			
		}
		return result;
	}
 	
	/**
	 * Fetches one file party by URI. Status 200 with a body yields the parsed object; anything
	 * else raises the server status and message.
	 */
	public ThirdParty getThirdPartyByUri(String uri) throws GestionaException {
		
		// Placeholder only; it is replaced on success, and every other path throws.
		ThirdParty thirdParty = new ThirdParty();
		
		InnerResponse response = localClient.getObjectFromUri(uri);
		if (response != null && response.getStatus() == 200 && response.getResult() != null) {
			thirdParty = parseThirdPartyFromJSONObject(response.getResult());	
		} else {
			// The exception carries the response status and message, plus the "details" array as
			// JSON text when the body has one.
			throw new GestionaException(response.getStatus(),response.getMessage(),
			((response.getResult() != null 
				&& response.getResult().get("details") instanceof JSONArray)
				? ((JSONArray) response.getResult().get("details")).toJSONString()
				: null));
		}
		return thirdParty;
	}
	
	/**
	 * Fetches one third by URI. Because parseThirdFromJSONObject loads addresses, a success can
	 * cost a second request.
	 */
	public Third getThirdByUri(String uri) throws GestionaException {
		Third third = new Third();
		// Success needs status 200 and a body; anything else raises the response status and
		// message.
		InnerResponse response = localClient.getObjectFromUri(uri);
		if (response != null && response.getStatus() == 200 && response.getResult() != null) {
			third = parseThirdFromJSONObject(response.getResult());
		} else {
			throw new GestionaException(response.getStatus(),response.getMessage(),
			((response.getResult() != null 
				&& response.getResult().get("details") instanceof JSONArray)
				? ((JSONArray) response.getResult().get("details")).toJSONString()
				: null));
		}
		return third;
	}

	/**
	 * PUTs the party's current fields to its own "self" link. The version it sends is whatever the
	 * object holds, typically the one read from the server.
	 */
	public ThirdParty updateThirdParty(ThirdParty thirdParty) throws GestionaException {
		// Built before the null check; parseThirdPartyToJSONObject returns an empty object for
		// null, and the null case then falls to the error branch.
		JSONObject thirdPartyJson = parseThirdPartyToJSONObject(thirdParty);
		InnerResponse response = null;
		ThirdParty result = null;
		try {
			if (thirdParty != null && thirdParty.getLinks() != null && 
					thirdParty.getLinks().containsKey("self")) {
				response = localClient.putObject(thirdParty.getLinks().get("self"),
						new StringRequestEntity(thirdPartyJson.toJSONString(),
						"application/vnd.gestiona.file-thirdparty+json", "UTF-8"),
						"application/vnd.gestiona.file-thirdparty+json", null);
				// Only 200 counts; the updated relation is then read back from the response URI.
				if (response != null && response.getStatus() == 200) {
					result = getThirdPartyByUri(response.getUri());
				} else {
					throw new GestionaException(response.getStatus(),response.getMessage(),
					((response.getResult() != null 
						&& response.getResult().get("details") instanceof JSONArray)
						? ((JSONArray) response.getResult().get("details")).toJSONString()
						: null));
					}
			} else {
				// A party with no "self" link cannot be addressed, and is reported with the
				// file-not-found key.
				throw new GestionaException(204, "errors.third.fileNotFound");
			}
		} catch (UnsupportedEncodingException exception) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		return result;
	}
	
	/**
	 * Copies the flat fields by casting each value to String, so absent keys become null. The JSON
	 * "type" goes into personType.
	 */
	protected Third parseThirdFromJSONObject(final JSONObject object) {
		Third third = new Third();
		third.setNif((String) object.get("nif"));
		third.setNotificationChannel((String) object.get("notification_channel"));
		third.setPhone((String) object.get("phone"));
		third.setMobile((String) object.get("mobile"));
		third.setEmail((String) object.get("email"));
		third.setFax((String) object.get("fax"));
		third.setNotes((String) object.get("notes"));
		third.setNifType((String) object.get("nif_type"));
		third.setBirthDate((String) object.get("birth_date"));
		third.setGender((String) object.get("gender"));
		third.setBankAccountNumber((String) object.get("bank_account_number"));
		third.setFullName((String) object.get("full_name"));
		third.setPersonType((String) object.get("type"));
		JSONArray links;
		Iterator<JSONObject> iterator;
		JSONObject link;
		// The "links" array is read without a presence check before its entries are walked.
		links = (JSONArray) object.get("links");
		iterator = links.iterator();
		List<Address> addressList = new ArrayList<>();
		while (iterator.hasNext()) {
			link = iterator.next();
			// Every link is stored by its rel; if two links share a rel, the later href replaces
			// the earlier.
			third.getLinks().put((String) link.get("rel"), (String) link.get("href"));
			// The "addresses" link triggers a request for the address list. Only a 200 reply is
			// read, and a GestionaException is ignored, so the third is still returned without
			// addresses.
			if ("addresses".equals(link.get("rel"))) {
					try {
						InnerResponse response = localClient.getObjectFromUri((String) link.get("href"));
						if (response != null && response.getStatus() == 200) {
							Address tempAddress;
							JSONArray addressArray;
							JSONObject tempJSONAddress;
							addressArray = (JSONArray) response.getResult().get("content");
							Iterator<JSONObject> addressIterator = addressArray.iterator();
							while (addressIterator.hasNext()) {
								tempJSONAddress = addressIterator.next();
								tempAddress = parseAddressFromJSONObject(tempJSONAddress);
								addressList.add(tempAddress);
							}
						}
					} catch (GestionaException exception) {
						// don't worry about this exception, addresses are optional
					}
			}
		}
		// The address list is always set, and is empty rather than null when nothing was loaded.
		third.setAddresses(addressList);
		return third;		
	}
	
	/**
	 * Maps a file-party JSON object with its address held as flat fields, unlike Third, whose
	 * addresses are separate records; no extra request is made.
	 */
	protected ThirdParty parseThirdPartyFromJSONObject(JSONObject object) {
		ThirdParty thirdParty = new ThirdParty();
		thirdParty.setEmail((String) object.get("email"));
		thirdParty.setFax((String) object.get("fax"));
		thirdParty.setName((String) object.get("name"));
		thirdParty.setNifType((String) object.get("nif_type"));
		thirdParty.setNif((String) object.get("nif"));
		thirdParty.setBirthDate((String) object.get("birth_date"));
		thirdParty.setGender((String) object.get("gender"));
		thirdParty.setBankAccountNumber((String) object.get("bank_account_number"));
		thirdParty.setNotes((String) object.get("notes"));
		thirdParty.setNotificationChannel((String) object.get("notification_channel"));
		thirdParty.setType((String) object.get("type"));
		thirdParty.setPhone((String) object.get("phone"));
		thirdParty.setRelation((String) object.get("relation"));
		thirdParty.setMobile((String) object.get("mobile"));
		thirdParty.setTypeOfRoad((String) object.get("type_of_road"));
		thirdParty.setAddress((String) object.get("address"));
		thirdParty.setNumber((String) object.get("number"));
		thirdParty.setExtension((String) object.get("extension"));
		thirdParty.setZone((String) object.get("zone"));
		thirdParty.setProvince((String) object.get("province"));
		thirdParty.setZip((String) object.get("zip"));
		thirdParty.setCountry((String) object.get("country"));
		thirdParty.setDeliveryPoint((String) object.get("delivery_point"));
		thirdParty.setGeographicalPoint((String) object.get("geographical_point"));
		// A missing "allowed_access" becomes false, so the flag is never left unset.
		if (object.get("allowed_access") != null) {
			thirdParty.setAllowedAccess((Boolean) object.get("allowed_access"));
		} else {
			thirdParty.setAllowedAccess(false);
		}
		// The version is kept so that an update can send it back in the PUT.
		thirdParty.setVersion((String) object.get("version"));
		JSONArray links;
		Iterator<JSONObject> iterator;
		JSONObject link;
		// As in parseThirdFromJSONObject, "links" is read without a presence check.
		links = (JSONArray) object.get("links");
		iterator = links.iterator();
		while (iterator.hasNext()) {
			link = iterator.next();
			thirdParty.getLinks().put((String) link.get("rel"), (String) link.get("href"));
		}
		return thirdParty;	
	}
	
	/**
	 * Copies only keys that are present, leaving the rest of the new Address untouched. A null
	 * object yields a blank Address.
	 */
	protected Address parseAddressFromJSONObject(JSONObject object) {
		Address tempAddress = new Address();
		if (object != null) {
			if (object.get("address") != null) {
				tempAddress.setAddress((String) object.get("address"));
			}
			if (object.get("country") != null) {
				tempAddress.setCountry((String) object.get("country"));
			}
			// A missing "default_address" becomes Boolean.FALSE.
			if (object.get("default_address") != null) {
				tempAddress.setDefaultAddress((Boolean) object.get("default_address"));
			} else {
				tempAddress.setDefaultAddress(Boolean.FALSE);
			}
			if (object.get("extension") != null) {
				tempAddress.setExtension((String) object.get("extension"));
			}
			if (object.get("number") != null) {
				tempAddress.setNumber((String) object.get("number"));
			}
			if (object.get("province") != null) {
				tempAddress.setProvince((String) object.get("province"));
			}
			if (object.get("type_of_road") != null) {
				tempAddress.setTypeOfRoad((String) object.get("type_of_road"));
			}
			if (object.get("version") != null) {
				tempAddress.setVersion((String) object.get("version"));
			}
			// Address JSON uses "zip_code", while file parties use "zip".
			if (object.get("zip_code") != null) {
				tempAddress.setZip_code((String) object.get("zip_code"));
			}
			if (object.get("zone") != null) {
				tempAddress.setZone((String) object.get("zone"));
			}
			// Unlike the other parsers, a missing "links" array is tolerated here.
			if (object.get("links") != null) {
				JSONArray links = (JSONArray) object.get("links");
				Iterator<JSONObject> iterator = links.iterator();
				while (iterator.hasNext()) {
					JSONObject link = iterator.next();
					tempAddress.getLinks().put((String) link.get("rel"),
							(String) link.get("href"));
				}
			}			
		}
		return tempAddress;
	}
	
	/**
	 * Mirrors parseAddressFromJSONObject for the writable fields; links are never written back.
	 */
	protected JSONObject parseAddressToJSONObject(Address tempAddress) {
		JSONObject object = new JSONObject();
		if (tempAddress != null) {
			if (tempAddress.getAddress() != null) {
				object.put("address", tempAddress.getAddress());
			}
			if (tempAddress.getCountry() != null) {
				object.put("country", tempAddress.getCountry());
			}
			// "default_address" is always written, even when no other field is set, so the server
			// receives an explicit true or false.
			object.put("default_address", tempAddress.isDefaultAddress());
			if (tempAddress.getExtension() != null) {
				object.put("extension", tempAddress.getExtension());
			}
			if (tempAddress.getNumber() != null) {
				object.put("number", tempAddress.getNumber());
			}
			if (tempAddress.getProvince() != null) {
				object.put("province", tempAddress.getProvince());
			}
			if (tempAddress.getTypeOfRoad() != null) {
				object.put("type_of_road", tempAddress.getTypeOfRoad());
			}
			if (tempAddress.getVersion() != null) {
				object.put("version", tempAddress.getVersion());
			}			
			if (tempAddress.getZip_code() != null) {
				object.put("zip_code", tempAddress.getZip_code());
			}
			if (tempAddress.getZone() != null) {
				object.put("zone", tempAddress.getZone());
			}
		}
		return object;
	}

	/**
	 * Serializes a Third for a POST, leaving out null fields; personType is written under "type".
	 */
	protected JSONObject parseToJSONObject(final Third third) {
		JSONObject object = new JSONObject();
		JSONArray array;
		JSONObject arrayElement;
		if (third != null) {
			if (third.getNif() != null) {
				object.put("nif", third.getNif());
			}
			if (third.getNotificationChannel() != null) {
				object.put("notification_channel", third.getNotificationChannel());
			}
			if (third.getPhone() != null) {
				object.put("phone", third.getPhone());
			}
			if (third.getMobile() != null) {
				object.put("mobile", third.getMobile());
			}
			if (third.getEmail() != null) {
				object.put("email", third.getEmail());
			}
			if (third.getFax() != null) {
				object.put("fax", third.getFax());
			}
			if (third.getNotes() != null) {
				object.put("notes", third.getNotes());
			}
			if (third.getNifType() != null) {
				object.put("nif_type", third.getNifType());
			}
			if (third.getBirthDate() != null) {
				object.put("birth_date", third.getBirthDate());
			}
			if (third.getGender() != null) {
				object.put("gender", third.getGender());
			}
			if (third.getBankAccountNumber() != null) {
				object.put("bank_account_number", third.getBankAccountNumber());
			}
			if (third.getFullName() != null) {
				object.put("full_name", third.getFullName());
			}
			if (third.getPersonType() != null) {
				object.put("type", third.getPersonType());
			}
			// Links come from a HashMap, so their order in the array is not fixed; the "links" key
			// is written only when at least one link exists.
			HashMap<String, String> links = third.getLinks();
			Iterator<Map.Entry<String, String>> iterator = links.entrySet().iterator();
			array = new JSONArray();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				arrayElement = new JSONObject();
				arrayElement.put("rel", entry.getKey());
				arrayElement.put("href", entry.getValue());
				array.add(arrayElement);
			}
			if (array.size() > 0) {
				object.put("links", array);
			}
			// Each address goes through parseAddressToJSONObject; "addresses" is added only when
			// the list is non-empty.
			if (third.getAddresses() != null) {
				array = new JSONArray();
				Address tempAddress;
				for (int index = 0; index < third.getAddresses().size(); index++) {
					tempAddress = third.getAddresses().get(index);
					arrayElement = parseAddressToJSONObject(tempAddress);
					array.add(arrayElement);
				}
				if (array.size() > 0) {
					object.put("addresses", array);
				}
			}
		}
		return object;
	}

	/**
	 * Mirror of parseThirdPartyFromJSONObject used for POST and PUT bodies; null fields are left
	 * out.
	 */
	protected JSONObject parseThirdPartyToJSONObject(final ThirdParty thirdParty) {
		JSONObject object = new JSONObject();
		if (thirdParty != null) {
			if (thirdParty.getEmail() != null) {
				object.put("email", thirdParty.getEmail());
			}
			if (thirdParty.getFax() != null) {
				object.put("fax", thirdParty.getFax());
			}
			if (thirdParty.getName() != null) {
				object.put("name", thirdParty.getName());
			}
			if (thirdParty.getNifType() != null) {
				object.put("nif_type", thirdParty.getNifType());
			}
			if (thirdParty.getNif() != null) {
				object.put("nif", thirdParty.getNif());
			}
			if (thirdParty.getBirthDate() != null) {
				object.put("birth_date", thirdParty.getBirthDate());
			}
			if (thirdParty.getGender() != null) {
				object.put("gender", thirdParty.getGender());
			}
			if (thirdParty.getBankAccountNumber() != null) {
				object.put("bank_account_number", thirdParty.getBankAccountNumber());
			}
			if (thirdParty.getNotes() != null) {
				object.put("notes", thirdParty.getNotes());
			}
			if (thirdParty.getNotificationChannel() != null) {
				object.put("notification_channel", thirdParty.getNotificationChannel());
			}
			if (thirdParty.getType() != null) {
				object.put("type", thirdParty.getType());
			}
			if (thirdParty.getPhone() != null) {
				object.put("phone", thirdParty.getPhone());
			}
			if (thirdParty.getRelation() != null) {
				object.put("relation", thirdParty.getRelation());
			}
			if (thirdParty.getMobile() != null) {
				object.put("mobile", thirdParty.getMobile());
			}
			if (thirdParty.getTypeOfRoad() != null) {
				object.put("type_of_road", thirdParty.getTypeOfRoad());
			}
			if (thirdParty.getAddress() != null) {
				object.put("address", thirdParty.getAddress());
			}
			if (thirdParty.getNumber() != null) {
				object.put("number", thirdParty.getNumber());
			}
			if (thirdParty.getExtension() != null) {
				object.put("extension", thirdParty.getExtension());
			}
			if (thirdParty.getZone() != null) {
				object.put("zone", thirdParty.getZone());
			}
			if (thirdParty.getProvince() != null) {
				object.put("province", thirdParty.getProvince());
			}
			if (thirdParty.getZip() != null) {
				object.put("zip", thirdParty.getZip());
			}
			if (thirdParty.getCountry() != null) {
				object.put("country", thirdParty.getCountry());
			}
			if (thirdParty.getDeliveryPoint() != null) {
				object.put("delivery_point", thirdParty.getDeliveryPoint());
			}
			if (thirdParty.getGeographicalPoint() != null) {
				object.put("geographical_point", thirdParty.getGeographicalPoint());
			}			
			// allowed_access is always sent, so an update can clear a previously granted flag.
			object.put("allowed_access", thirdParty.isAllowedAccess());
			// When present, the version goes into the PUT, which is how
			// updateOrCreateThirdRelatedToContractFile passes on the stored version.
			if (thirdParty.getVersion() != null) {
				object.put("version", thirdParty.getVersion());
			}
			// The link map is written back as rel/href pairs, and only when it is non-empty.
			HashMap<String, String> links = thirdParty.getLinks();
			Iterator<Map.Entry<String, String>> iterator = links.entrySet().iterator();
			JSONArray array = new JSONArray();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				JSONObject arrayElement = new JSONObject();
				arrayElement.put("rel", entry.getKey());
				arrayElement.put("href", entry.getValue());
				array.add(arrayElement);
			}
			if (array.size() > 0) {
				object.put("links", array);
			}
		}
		return object;
	}
}
