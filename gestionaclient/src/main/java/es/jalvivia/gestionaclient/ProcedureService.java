package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.Category;
import es.jalvivia.gestionaclient.domain.CategoryGroup;
import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.Procedure;
import es.jalvivia.gestionaclient.exception.GestionaException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The Class ProcedureService.
 */
public class ProcedureService {
	/**
	 * Every request in this service goes through this client; it is set once by the constructor
	 * and never replaced.
	 */
	private final GestionaTokenClient localClient;

	/**
	 * Instantiates a new procedure service.
	 *
	 * @param client
	 *            the client
	 */
	protected ProcedureService(GestionaTokenClient client) {
		this.localClient = client;
	}

	/**
	 * Gets the category groups.
	 *
	 * @return the category groups
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	public List<CategoryGroup> getCategoryGroups() throws GestionaException {

		// A null name disables the name filter, so every group on every page is returned.
		return this.getCategoryGroupByName(null);
	}

	/**
	 * Gets the category group by name.
	 *
	 * @param groupName
	 *            the group name
	 * @return the category group by name
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	@SuppressWarnings("unchecked")
	public List<CategoryGroup> getCategoryGroupByName(String groupName) throws GestionaException {
		List<CategoryGroup> groupList = new ArrayList<CategoryGroup>();
		JSONObject jsonObject = new JSONObject();
		// The query object is sent empty, so the catalog comes back unfiltered and any filtering
		// by name happens locally while paging.
		InnerResponse response = this.localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.catalog");
		// Si se reciben datos, se recorren
		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		Iterator<JSONObject> iterator = null;
		Iterator<JSONObject> itArrayLinks = null;
		JSONArray arrayLinks = null;
		JSONArray array;
		JSONObject link;
		// Pages are followed through the "next" link of each response until a page has no "links"
		// array or no "next" entry. A failing status on any page throws, and groups already
		// collected are discarded.
		while (!allVisited) {
			if (response != null && response.getStatus() == 200 && response.getResult() != null) {
				array = (JSONArray) response.getResult().get("content");
				iterator = array.iterator();
				while (iterator.hasNext()) {
					CategoryGroup tempCategoryGroup = parseCategoryGroupFromJSONObject(iterator.next());
					// A null groupName keeps every group; otherwise names are compared ignoring
					// case, so "Obras" matches "OBRAS". A page with no match yields an empty list
					// rather than an exception.
					if (groupName == null) {
						// Se aniade a la lista
						groupList.add(tempCategoryGroup);
					} else if (groupName != null && tempCategoryGroup.getName().equalsIgnoreCase(groupName))
						groupList.add(tempCategoryGroup);
				}
				// mirar si tiene mas paginas
				if (response.getResult().get("links") != null) {
					arrayLinks = (JSONArray) response.getResult().get("links");
					itArrayLinks = arrayLinks.iterator();
					// Reset on every page so that a "next" link from the previous page cannot
					// cause the same URI to be fetched again.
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
						response = this.localClient.getObjectFromUri(nextUri);
					} else
						allVisited = true;
				} else
					allVisited = true;
			} else if (response != null && response.getStatus() == 403) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else if (response != null && response.getStatus() == 204) {
				// A 204 only reaches here for a page without content; it is raised even when
				// earlier pages already returned groups.
				throw new GestionaException(204, "errors.procedures.CategoryGroupNotFound");
			} else {
				// Any status other than 200, 204 or 403 ends up here, as does a 200 with a null
				// result.
				throw new GestionaException(420, response.getMessage());
			}
		}
		return groupList;
	}

	/**
	 * Gets the procedures by category uri and procedure name.
	 *
	 * @param uri
	 *            the uri
	 * @param procedureName
	 *            the procedure name
	 * @return the procedures by category uri and procedure name
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	@SuppressWarnings("unchecked")
	private List<Procedure> getProceduresByCategoryUriAndProcedureName(String uri, String procedureName)
			throws GestionaException {
		// Same paging loop as getCategoryGroupByName, but it starts from a category URI and
		// filters by procedure name ignoring case.
		List<Procedure> procedureList = new ArrayList<Procedure>();
		InnerResponse response = this.localClient.getObjectFromUri(uri);
		// Si se reciben datos, se recorren
		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		Iterator<JSONObject> iterator = null;
		Iterator<JSONObject> itArrayLinks = null;
		JSONArray arrayLinks = null;
		JSONArray array;
		JSONObject link;
		while (!allVisited) {
			if (response != null && response.getStatus() == 200 && response.getResult() != null) {
				array = (JSONArray) response.getResult().get("content");
				iterator = array.iterator();
				while (iterator.hasNext()) {
					Procedure tempProcedure = parseProcedureFromJSONObject(iterator.next());
					// A null procedureName keeps every procedure on every page.
					if (procedureName == null) {
						// Se anide a la lista
						procedureList.add(tempProcedure);
					} else if (procedureName != null && tempProcedure.getName().equalsIgnoreCase(procedureName)) {
						procedureList.add(tempProcedure);
					}
				}
				// mirar si tiene mas paginas
				if (response.getResult().get("links") != null) {
					arrayLinks = (JSONArray) response.getResult().get("links");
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
						response = this.localClient.getObjectFromUri(nextUri);
					} else
						allVisited = true;
				} else
					allVisited = true;
			} else if (response != null && response.getStatus() == 403) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else if (response != null && response.getStatus() == 204) {
				throw new GestionaException(204, "errors.procedures.ProcedureNotFound");
			} else {
				throw new GestionaException(420, response.getMessage());
			}
		}
		return procedureList;
	}

	/**
	 * Gets the procedures by category uri.
	 *
	 * @param uri
	 *            the uri
	 * @return the procedures by category uri
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	@SuppressWarnings("unchecked")
	public List<Procedure> getProceduresByCategoryUri(String uri) throws GestionaException {

		// Same paging as the filtered variant but with no name filter, so every procedure of the
		// category is returned.
		List<Procedure> procedureList = new ArrayList<Procedure>();
		InnerResponse response = this.localClient.getObjectFromUri(uri);
		// Si se reciben datos, se recorren
		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		Iterator<JSONObject> iterator = null;
		Iterator<JSONObject> itArrayLinks = null;
		JSONArray arrayLinks = null;
		JSONArray array;
		JSONObject link;
		while (!allVisited) {
			if (response != null && response.getStatus() == 200 && response.getResult() != null) {
				array = (JSONArray) response.getResult().get("content");
				iterator = array.iterator();
				while (iterator.hasNext()) {
					Procedure tempProcedure = parseProcedureFromJSONObject(iterator.next());
					// Se anide a la lista
					procedureList.add(tempProcedure);
				}
				// mirar si tiene mas paginas
				if (response.getResult().get("links") != null) {
					arrayLinks = (JSONArray) response.getResult().get("links");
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
						response = this.localClient.getObjectFromUri(nextUri);
					} else
						allVisited = true;
				} else
					allVisited = true;
			} else if (response != null && response.getStatus() == 403) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else if (response != null && response.getStatus() == 204) {
				throw new GestionaException(204, "errors.procedures.ProcedureNotFound");
			} else {
				throw new GestionaException(420, response.getMessage());
			}
		}
		return procedureList;
	}

	/**
	 * Gets the procedure by name.
	 *
	 * @param groupName
	 *            the group name
	 * @param categoryName
	 *            the category name
	 * @param name
	 *            the name
	 * @return the procedure by name
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	public Procedure getProcedureByName(String groupName, String categoryName, String name) throws GestionaException {
		// Resolves group, then category, then procedure by name. Each step that finds nothing
		// throws a 204 with its own message key, so the returned procedure is always one found on
		// the server.
		Procedure procedure = new Procedure();
		boolean match = false;
		List<CategoryGroup> categoryGroupList = this.getCategoryGroupByName(groupName);
		List<Procedure> procedureList;
		if (categoryGroupList != null && categoryGroupList.size() > 0) {
			// recuperamos el link a las categorias
			int i = 0;
			String categoryUri = "";
			// Only the first group whose name matches is searched, even when several share that
			// name.
			while (!match && i < categoryGroupList.get(0).getCategoryList().size()) {
				if (categoryGroupList.get(0).getCategoryList().get(i).getName().equalsIgnoreCase(categoryName)) {
					match = true;
					// The category is reached through its "self" link, and procedures are then
					// read from that URI.
					categoryUri = categoryGroupList.get(0).getCategoryList().get(i).getLinks().get("self");
				}
				i++;
			}
			// This compares references, not contents. It detects that categoryUri was never
			// reassigned, but a "self" link that is an empty string parsed from JSON would pass.
			if (match && categoryUri != "") {
				procedureList = this.getProceduresByCategoryUriAndProcedureName(categoryUri, name);
				// When several procedures share the name, the first one in page order wins.
				if (procedureList != null && procedureList.size() > 0)
					procedure = procedureList.get(0);
				else
					throw new GestionaException(204,
							"errors.procedures.ProcedureNotFound");
			} else
				throw new GestionaException(204,
						"errors.procedures.CategoryNotFound");

		} else
			throw new GestionaException(204,
					"errors.procedures.CategoryGroupNotFound");

		return procedure;
	}

	/**
	 * Gets the procedure by uri.
	 *
	 * @param procedureUri
	 *            the procedure uri
	 * @return the procedure by uri
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	public Procedure getProcedureByUri(String procedureUri) throws GestionaException {
		Procedure procedure = new Procedure();
		// realizacion de la llamada
		InnerResponse response = this.localClient.getObjectFromUri(procedureUri);
		if (response != null && response.getStatus() == 200 && response.getResult() != null) {
			procedure = parseProcedureFromJSONObject(response.getResult());
		} else {
			// Every failure, including 403 and 204, is reported as 404 here, unlike the other
			// lookups in this service.
			throw new GestionaException(404, response.getMessage());
		}

		return procedure;
	}

	/**
	 * Gets the procedure data from uri.
	 *
	 * @param uri
	 *            the uri
	 * @return the procedure data
	 * @throws GestionaException
	 *             the gestiona exception
	 */
	public JSONObject getProcedureData(String uri) throws GestionaException {

		InnerResponse response = this.localClient.getObjectFromUri(uri);
		JSONObject jsonObjectData = null;
		// Analisis de respuesta
		if (response != null && response.getStatus() == 200 && response.getResult() != null) {
			// Returns the raw JSON body unparsed, so callers read the fields themselves.
			jsonObjectData = response.getResult();
		} else if (response != null && response.getStatus() == 403) {
			throw GestionaException.GENERIC_ACCESS_DENIED;
		} else if (response != null && response.getStatus() == 204) {
			// A 204 is reported with the file-not-found message key.
			throw new GestionaException(204, "errors.files.fileNotFound");
		} else {
			throw new GestionaException(420, response.getMessage());
		}
		return jsonObjectData;
	}

	/**
	 * Parses the category group from JSON object.
	 *
	 * @param object
	 *            the object
	 * @return the category group
	 */
	@SuppressWarnings("unchecked")
	protected CategoryGroup parseCategoryGroupFromJSONObject(JSONObject object) {
		// Por cada elemento se parsea su category group
		CategoryGroup categoryGroup = new CategoryGroup();
		categoryGroup.setName((String) object.get("name"));
		// Each group is expected to have a "categories" array, and each category a "links" array.
		// These are iterated without null checks.
		JSONArray categories = (JSONArray) object.get("categories");
		Iterator<JSONObject> iterator = categories.iterator();
		JSONObject categoryJson;
		JSONObject categoryLink;
		Category category;
		JSONArray categoryLinks;
		Iterator<JSONObject> iteratorCategoryLinks;
		while (iterator.hasNext()) {
			categoryJson = iterator.next();
			category = new Category();
			category.setName((String) categoryJson.get("name"));
			categoryLinks = (JSONArray) categoryJson.get("links");
			iteratorCategoryLinks = categoryLinks.iterator();
			while (iteratorCategoryLinks.hasNext()) {
				categoryLink = iteratorCategoryLinks.next();
				// Links are keyed by "rel". If a rel repeats, the later href replaces the earlier
				// one.
				category.getLinks().put((String) categoryLink.get("rel"),
						(String) categoryLink.get("href"));
			}
			categoryGroup.getCategoryList().add(category);
		}
		return categoryGroup;
	}

	/**
	 * Parses the procedure from JSON object.
	 *
	 * @param object
	 *            the object
	 * @return the procedure
	 */
	@SuppressWarnings("unchecked")
	protected Procedure parseProcedureFromJSONObject(JSONObject object) {
		// Se parsea el procedimiento y sus links
		Procedure procedure = new Procedure();
		// Links are keyed by "rel", and a repeated rel keeps its last href. getProcedureByName
		// relies on this map only through category "self" links, not procedure links.
		procedure.setCategoryGroup((String) object.get("category_group"));
		procedure.setCategory((String) object.get("category"));
		procedure.setName((String) object.get("name"));
		JSONArray links = (JSONArray) object.get("links");
		Iterator<JSONObject> iterator = links.iterator();
		JSONObject link;

		while (iterator.hasNext()) {
			link = iterator.next();
			procedure.getLinks().put((String) link.get("rel"), (String) link.get("href"));
		}
		return procedure;
	}
}
