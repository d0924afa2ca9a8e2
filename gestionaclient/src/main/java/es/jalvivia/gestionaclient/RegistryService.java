/*
 * Looks up registry offices and input or output registry annotations through a
 * GestionaTokenClient, and copies an annotation's documents into a contract file folder. The
 * office and annotation queries send a filter object holding the code, with a media type, through
 * executeQueryFiltered. They then read pages by following the "next" entry of each page's "links"
 * array with getObjectFromUri until no such entry remains. On any page, 204 and 403 become
 * GestionaException; any other non-200 status becomes a generic failure.
 * copyRegistryInputDocsToFile chains the annotation lookup, getDocumentsByName and the contract
 * file service's addDocToFolder.
 */
package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.RegistryAnnotation;
import es.jalvivia.gestionaclient.domain.RegistryOffice;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The Class RegistryService.
 */
public class RegistryService {
	/**
	 * Shared by every method for requests; copyRegistryInputDocsToFile also reaches the contract
	 * file service through it.
	 */
	private final GestionaTokenClient localClient;

	/**
	 * Instantiates a new registry service.
	 *
	 * @param client
	 *            the client
	 */
	protected RegistryService(GestionaTokenClient client) {
		this.localClient = client;
	}

	/**
	 * Gets the registry office.
	 *
	 * @param code
	 *            the code
	 * @return the registry office
	 */
	@SuppressWarnings("unchecked")
	public List<RegistryOffice> getRegistryOffice(String code) throws GestionaException {
		List<RegistryOffice> offices = new ArrayList<RegistryOffice>();
		RegistryOffice office;
		JSONObject jsonObject = new JSONObject();
		// The code is the only filter key sent with the query.
		jsonObject.put("code", code);

		InnerResponse queryResponse = this.localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.registry.offices");
		JSONObject officeJson;

		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		Iterator<JSONObject> iterator = null;
		Iterator<JSONObject> itArrayLinks = null;
		JSONArray arrayLinks = null;
		JSONArray arrayOffices;
		JSONObject link;
		while (!allVisited) {
			// Each pass handles one page: the first comes from the filtered query, later ones from
			// getObjectFromUri.
			if (queryResponse != null && queryResponse.getStatus() == 200 && queryResponse.getResult() != null) {
				// A 200 page is expected to carry a "content" array; each element becomes one
				// RegistryOffice.
				arrayOffices = (JSONArray) queryResponse.getResult().get("content");
				iterator = arrayOffices.iterator();
				while (iterator.hasNext()) {
					office = new RegistryOffice();
					officeJson = iterator.next();
					office.setName((String) officeJson.get("name"));
					office.setType((String) officeJson.get("type"));
					// Recuperamos los links
					arrayLinks = (JSONArray) officeJson.get("links");
					// Each link of an office is stored under its "rel" value with its "href" as
					// the value.
					itArrayLinks = arrayLinks.iterator();
					while (itArrayLinks.hasNext()) {
						link = itArrayLinks.next();
						office.getLinks().put((String) link.get("rel"), (String) link.get("href"));
					}
					offices.add(office);
				}

				// mirar si tiene mas paginas
				if (queryResponse.getResult().get("links") != null) {
					arrayLinks = (JSONArray) queryResponse.getResult().get("links");
					itArrayLinks = arrayLinks.iterator();
					// Reset for every page, so a page whose links hold no "next" ends the loop.
					// For example, page 1 links to "next", so page 2 is fetched; page 2 holds only
					// other rels, so hasMore stays false and allVisited becomes true.
					hasMore = false;
					while (itArrayLinks.hasNext()) {
						link = itArrayLinks.next();
						if ("next".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							break;
						}
					}
					if (hasMore) {
						// The new page replaces the response, so its status is checked again on
						// the next pass. A 403 on page 2 therefore throws, and the offices from
						// page 1 are lost.
						queryResponse = this.localClient.getObjectFromUri(nextUri);
					} else
						allVisited = true;
				} else
					allVisited = true;
			} else if (queryResponse != null && queryResponse.getStatus() == 204) {
				// A 204 throws on any page, even when earlier pages already added offices.
				throw new GestionaException(204, "errors.registryOffice.notfound");
			} else if (queryResponse != null && queryResponse.getStatus() == 403) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else {
				// Reached for a null response or any status other than 200, 204 and 403.
				throw GestionaException.GENERIC_QUERY_FAILED;
			}
		}

		return offices;
	}

	/**
	 * Gets the registry input annotations.
	 *
	 * @param code
	 *            the annotation code
	 * @return the registry input annotations
	 */
	public List<RegistryAnnotation> getRegistryInputAnnotations(String code) throws GestionaException {
		// The media type passed here selects the input registry; the output variant differs only
		// in this string.
		return getRegistryAnnotations(code, "vnd.gestiona.registry.input");
		
	}

	/**
	 * Gets the registry output annotations.
	 *
	 * @param code
	 *            the annotation code
	 * @return the registry output annotations
	 */
	public List<RegistryAnnotation> getRegistryOutputAnnotations(String code) throws GestionaException {
		return getRegistryAnnotations(code, "vnd.gestiona.registry.output");
		
	}

	/**
	 * Gets the registry annotations of the given registry type.
	 *
	 * @param code
	 *            the annotation code
	 * @param registryType
	 *            the registry type
	 * @return the registry annotations
	 */
	@SuppressWarnings("unchecked")
	private List<RegistryAnnotation> getRegistryAnnotations(String code, String registryType) throws GestionaException {
		// Uses the same paging and status handling as getRegistryOffice, with its own 204 message
		// key.
		List<RegistryAnnotation> annotationList = new ArrayList<RegistryAnnotation>();
		RegistryAnnotation annotation;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("code", code);

		InnerResponse queryResponse = this.localClient.executeQueryFiltered(jsonObject, registryType);
		JSONObject annotationJson;

		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		Iterator<JSONObject> iterator = null;
		Iterator<JSONObject> itArrayLinks = null;
		JSONArray arrayLinks = null;
		JSONArray array;
		JSONObject link;
		while (!allVisited) {
			if (queryResponse != null && queryResponse.getStatus() == 200 && queryResponse.getResult() != null) {
				array = (JSONArray) queryResponse.getResult().get("content");
				iterator = array.iterator();
				while (iterator.hasNext()) {
					annotation = new RegistryAnnotation();
					annotationJson = iterator.next();
					// Rellenamos los atributos
					annotation.setCode((String) annotationJson.get("code"));
					// Each attribute is cast to String, so every one of these JSON fields must be
					// a string or absent.
					annotation.setType((String) annotationJson.get("type"));
					annotation.setState((String) annotationJson.get("state"));
					annotation.setUserEntryDate((String) annotationJson.get("userEntryDate"));
					annotation.setOriginCode((String) annotationJson.get("originCode"));
					annotation.setOriginOrganization((String) annotationJson.get("originOrganization"));
					annotation.setOriginRegistryOffice((String) annotationJson.get("originRegistryOffice"));
					annotation.setClassification((String) annotationJson.get("classification"));
					annotation.setIncomeType((String) annotationJson.get("incomeType"));
					annotation.setVersion((String) annotationJson.get("version"));
					// Recuperamos los links
					arrayLinks = (JSONArray) annotationJson.get("links");
					// Links are keyed by "rel". getDocumentsByName later reads the "documents"
					// entry of this map.
					itArrayLinks = arrayLinks.iterator();
					while (itArrayLinks.hasNext()) {
						link = itArrayLinks.next();
						annotation.getLinks().put((String) link.get("rel"), (String) link.get("href"));
					}
					annotationList.add(annotation);
				}

				// mirar si tiene mas paginas
				if (queryResponse.getResult().get("links") != null) {
					arrayLinks = (JSONArray) queryResponse.getResult().get("links");
					itArrayLinks = arrayLinks.iterator();
					hasMore = false;
					while (itArrayLinks.hasNext()) {
						link = itArrayLinks.next();
						if ("next".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							break;
						}
					}
					if (hasMore) {
						queryResponse = this.localClient.getObjectFromUri(nextUri);
					} else
						allVisited = true;
				} else
					allVisited = true;
			} else if (queryResponse != null && queryResponse.getStatus() == 204) {
				throw new GestionaException(204, "errors.registryAnnotation.notfound");
			} else if (queryResponse != null && queryResponse.getStatus() == 403) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else {
				throw GestionaException.GENERIC_QUERY_FAILED;
			}
		}

		return annotationList;
	}

	/**
	 * Copy the documents of a registry input annotation to a folder of a file.
	 *
	 * @param annotationCode
	 *            the annotation code
	 * @param fileCode
	 *            the file code
	 * @param folderName
	 *            the folder name
	 */
	public void copyRegistryInputDocsToFile(String annotationCode, String fileCode, String folderName)
			throws GestionaException {
		// Only the first annotation and the first matching file are used. An empty annotation list
		// after a 200 fails at get(0).
		List<RegistryAnnotation> annotationList = this.getRegistryInputAnnotations(annotationCode);
		List<ContractFile> fileList = this.localClient.getContractFileService().getFilesByCode(fileCode);
		if (fileList != null && fileList.size() >= 1) {
			// A null name takes every document of the annotation.
			List<Document> registryDocList = this.getDocumentsByName(annotationList.get(0), null);
			for (Document doc : registryDocList) {
				this.localClient.getContractFileService().addDocToFolder(fileList.get(0), doc, folderName);
			}
		} else {
			// Thrown when the file lookup returns null or an empty list.
			throw new GestionaException(204, "errors.files.fileNotFound");
		}
	}

	/**
	 * Gets the documents by name.
	 *
	 * @param annotation
	 *            the registry annotation
	 * @return the documents by name
	 */
	public List<Document> getDocumentsByName(RegistryAnnotation annotation) throws GestionaException {
		// A null name disables filtering, so every document is returned.
		return getDocumentsByName(annotation, null);
	}

	/**
	 * Gets the documents by name.
	 *
	 * @param annotation
	 *            the annotation
	 * @param docName
	 *            the doc name
	 * @return the documents by name
	 */
	@SuppressWarnings("unchecked")
	public List<Document> getDocumentsByName(RegistryAnnotation annotation, String docName) throws GestionaException {
		List<Document> docList = new ArrayList<Document>();
		// A null annotation or null link map returns an empty list without sending any request.
		if (annotation != null && annotation.getLinks() != null) {
			String uri = annotation.getLinks().get("documents");
			InnerResponse response = this.localClient.getObjectFromUri(uri);
			// A null first response also gives an empty list. A null response on a later page
			// instead throws below.
			if (response != null) {
				Document tempDoc;
				Iterator<JSONObject> iterator = null;
				JSONArray array;
				boolean allVisited = false;
				boolean addDoc;
				// Pages are read through their "next" links until a page has none, or a 204.
				while (!allVisited) {
					if (response != null) {
						// Statuses are handled per page. Unlike the query methods, a 204 does not
						// throw here.
						switch (response.getStatus()) {
							case 200 :
								array = (JSONArray) response.getResult().get("content");
								iterator = array.iterator();
								while (iterator.hasNext()) {
									JSONObject documentJson = iterator.next();
									tempDoc = Util.parseDocFromJSONObject(documentJson);
									addDoc = false;
									// se compruenba el nombre
									if (docName == null) {
										addDoc = true;
									} else if (docName != null && docName.equals(tempDoc.getFileName())) {
										addDoc = true;
									}
									if (addDoc) {
										docList.add(tempDoc);
									}
								}
								// The loop is marked finished first and reopened only when a
								// "next" link is found. For example, links holding only "self"
								// leave allVisited true, while a "next" link fetches that href and
								// loops again.
								allVisited = true;
								JSONArray pageLinks = (JSONArray) response.getResult().get("links");
								for (int index = 0; pageLinks != null && index < pageLinks.size(); index++) {
									JSONObject link = (JSONObject) pageLinks.get(index);
									if ("next".equals(link.get("rel"))) {
										allVisited = false;
										response = this.localClient.getObjectFromUri((String) link.get("href"));
										break;
									}
								}
								break;
							case 204 :
								// Ends the paging and keeps the documents gathered from earlier
								// pages.
								allVisited = true;
								break;
							default:
								// Carries the page's status and message, plus the "details" array
								// as JSON text when the result has one, otherwise null.
								throw new GestionaException(
										response.getStatus(), response.getMessage(),
										response
												.getResult() != null && response
												.getResult().get("details") instanceof JSONArray
														? ((JSONArray) response.getResult().get("details"))
																.toJSONString()
														: null);
						}
					} else {
						// Reached when following a "next" link returns no response.
						throw GestionaException.GENERIC_QUERY_FAILED;
					}
				}
			}
		}
		return docList;
	}

}
