package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Folder;
import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.Procedure;
import es.jalvivia.gestionaclient.domain.SearchList;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Constants;
import es.jalvivia.gestionaclient.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * ContractFileService provides services to handle contract files in Gestiona.
 */
public class ContractFileService {
	
	private final GestionaTokenClient localClient;
	
	/**
	 * It can only be used by the GestionaTokenClient class.
	 * 
	 * @param client GestionaTokenClient
	 */
	protected ContractFileService(GestionaTokenClient client) {
		localClient = client;
	}
	
	/**
	 * Gets files according to the parameters received of the next results from previous query. 
	 * @param uri String
	 * @return SearchList<ContractFile> List of contract files and next URI. 
	 * @throws GestionaException
	 */
	public SearchList getFilesSearchListByUri (String uri) throws GestionaException {
		return getFilesSearchList (null, uri, null);
	}
	
	/**
	 * Gets files according to the parameters received. 
	 * @param code String
	 * @return SearchList<ContractFile> List of contract files and next URI. 
	 * @throws GestionaException
	 */
	public SearchList getFilesSearchListByCode (String code) throws GestionaException {
		return getFilesSearchList (code, null, null);
	}
	
	/**
	 * Gets files according to the parameters received. 
	 * @param numResultPerPage Integer
	 * @return SearchList<ContractFile> List of contract files and next URI. 
	 * @throws GestionaException
	 */
	public SearchList getFilesSearchListByNumResults (Integer numResultPerPage) throws GestionaException {
		return getFilesSearchList (null, null, numResultPerPage);
	}
	
	/**
	 * Gets files according to the parameters received. 
	 * @return SearchList<ContractFile> List of contract files and next URI. 
	 * @throws GestionaException
	 */
	public SearchList getFilesSearchList () throws GestionaException {
		return getFilesSearchList (null, null, null);
	}
	
	/**
	 * Gets files according to the parameters received. 
	 * @param code String Code to look for.
	 * @param uri String Search URI.
	 * @param numResultPerPage Integer Number of results per page.
	 * @return SearchList<ContractFile> List of contract files and next URI. 
	 * @throws GestionaException
	 */
	private SearchList getFilesSearchList (String code, String uri, Integer numResultPerPage) throws GestionaException {
		// Builds one page of a files query. A non-empty uri takes priority and the code and
		// page-size filters are ignored; otherwise the filters become the query body.
		SearchList searchList = new SearchList();
		InnerResponse response = null;
		List<ContractFile> fileList = new ArrayList<ContractFile>();
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectMaxResult = new JSONObject();
		// The page size is only sent when it is strictly between 0 and 100. For example, 50 is
		// sent as {"result":{"max_results":50}}, while 0, 100 or null leave the size to the
		// server.
		if (numResultPerPage != null && numResultPerPage > 0 && numResultPerPage < Constants.MAX_NUM_PER_PAGE) {
			jsonObjectMaxResult.put("max_results", numResultPerPage);
			jsonObject.put("result", jsonObjectMaxResult);
		}
		// An empty code is treated the same as no code, so the query is not filtered by code.
		if (code != null && !"".equalsIgnoreCase(code)) {
			jsonObject.put("code", code);	
		}
		if (uri != null && !"".equalsIgnoreCase(uri)) {
			response = localClient.getObjectFromUri(uri);
		} else {
			response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.files");
		}
		// 403 and 204 are mapped to specific exceptions before the generic one. Every other
		// failure, including an error reply without a body, reaches the status 420 exception.
		if (response == null || response.getStatus() != HttpServletResponse.SC_OK || response.getResult() == null){
			// 204 -> "errors.files.fileNotFound"
			if (response != null && response.getStatus() == HttpServletResponse.SC_FORBIDDEN) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			}
			if (response != null && response.getStatus() == HttpServletResponse.SC_NO_CONTENT) {
				throw new GestionaException(HttpServletResponse.SC_NO_CONTENT, "errors.files.fileNotFound");
			}
			throw new GestionaException(420, response.getMessage() + " - " + response.getResult());
		} else {
			// Each "content" entry is parsed as a ContractFile. Every "links" entry is copied by
			// rel, so the caller can use the "next" href with getFilesSearchListByUri to fetch the
			// following page.
			JSONArray content = (JSONArray) response.getResult().get("content");
			Iterator<JSONObject> iterator = content.iterator();
			while (iterator.hasNext()){
				fileList.add(parseContractFileFromJSONObject(iterator.next()));					
			}
			if (response.getResult().get("links") != null) {
				JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
				iterator = arrayLinks.iterator();
				while (iterator.hasNext()) {
					JSONObject link = iterator.next();
					searchList.getLinks().put((String) link.get("rel"), (String) link.get("href"));
				}
			}
			searchList.setObjectList(fileList);
			return searchList;
		} 
	}
	/**
	 * Gets files according to the code received from all the pages of the query. 
	 * @param code String
	 * @return List<ContractFile> List of contract files.
	 * @throws GestionaException
	 */
	public List<ContractFile> getFilesByCode(String code) throws GestionaException{
		// Follows the "next" links until none is left, so the list holds every page of results for
		// the code. A 204 on any page throws instead of returning an empty list.
		List<ContractFile> fileList = new ArrayList<ContractFile>();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("code", code);	
		InnerResponse response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.files");
		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		// Each pass processes the current response and then either fetches the page in the "next"
		// href or ends the loop. A page without a links array ends the loop.
		while (!allVisited) {
			if (response == null || response.getStatus() != HttpServletResponse.SC_OK || response.getResult() == null){
				if (response != null && response.getStatus() == HttpServletResponse.SC_FORBIDDEN) {
					throw GestionaException.GENERIC_ACCESS_DENIED;
				}
				if (response != null && response.getStatus() == HttpServletResponse.SC_NO_CONTENT) {
					throw new GestionaException(HttpServletResponse.SC_NO_CONTENT, "errors.files.fileNotFound");
				}
				throw new GestionaException(420, response.getMessage() + " - " + response.getResult());
				
			} else {
				JSONArray content = (JSONArray) response.getResult().get("content");
				Iterator<JSONObject> iterator = content.iterator();
				while (iterator.hasNext()){
					fileList.add(parseContractFileFromJSONObject(iterator.next()));					
				}
				// Check if there are more elements in the list.
				if (response.getResult().get("links") != null) {
					JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
					iterator = arrayLinks.iterator();
					// hasMore is reset for each page so that a "next" link seen on an earlier page
					// does not fetch the same URI again.
					hasMore = false;
					while (iterator.hasNext()) {
						JSONObject link = iterator.next();
						// If it has a 'next' rel, it means that this list has more elements in the query.
						if ("next".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							break;
						}
					}
					if (hasMore) {
						response = localClient.getObjectFromUri(nextUri);
					} else {
						allVisited = true;
					}
				} else {
					allVisited = true;
				}	
			} 
		}
		return fileList; 
	}
	/**
	 * Gets files according to the max results parameter received. 
	 * @param maxResult int
	 * @return List<ContractFile> List of contract files.
	 * @throws GestionaException
	 */
	public List<ContractFile> getFilesMaxResults(int maxResult) throws GestionaException{
		// Collects at most maxResult files across pages. Each request asks for at most 100 items,
		// so larger totals take several pages.
		List<ContractFile> fileList = new ArrayList<ContractFile>();
		// Example: maxResult 250 requests pages of 100, so the loop runs up to three times and
		// reads 300 items before trimming.
		int numResultsPerPage = maxResult;
		if (maxResult > Constants.MAX_NUM_PER_PAGE) {
			numResultsPerPage = Constants.MAX_NUM_PER_PAGE;
		}
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectMaxResult = new JSONObject();
		jsonObjectMaxResult.put("max_results", numResultsPerPage);
		jsonObject.put("result", jsonObjectMaxResult);
		InnerResponse response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.files");
		boolean allVisited = false;
		// The loop stops as soon as the collected count reaches maxResult, even if more pages
		// exist. For a maxResult of zero or below it never runs, and the list is returned empty
		// after only the first query.
		while (!allVisited &&  fileList.size() < maxResult){
			if (response == null || response.getStatus() != HttpServletResponse.SC_OK || response.getResult() == null){
				// 204 -> "errors.files.fileNotFound"
				if (response != null && response.getStatus() == HttpServletResponse.SC_FORBIDDEN) {
					throw GestionaException.GENERIC_ACCESS_DENIED;
				}
				if (response != null && response.getStatus() == HttpServletResponse.SC_NO_CONTENT) {
					throw new GestionaException(HttpServletResponse.SC_NO_CONTENT, "errors.files.fileNotFound");
				}
				throw new GestionaException(420, response.getMessage() + " - " + response.getResult());
			} else {
				JSONArray content = (JSONArray) response.getResult().get("content");
				Iterator<JSONObject> iterator = content.iterator();
				while (iterator.hasNext()){
					fileList.add(parseContractFileFromJSONObject(iterator.next()));					
				}
				String nextUri = null;
				// Check if there are more elements in the list.
				if (response.getResult().get("links") != null) {
					JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
					iterator = arrayLinks.iterator();
					boolean hasMore = false;
					while (iterator.hasNext()) {
						JSONObject link = iterator.next();
						// If it has a 'next' rel, it means that this list has more elements in the query.
						if ("next".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							break;
						}
					}
					if (hasMore) {
						response = localClient.getObjectFromUri(nextUri);
					} else {
						allVisited = true;
					}
				} else {
					allVisited = true;
				}	
			} 
		}
		// The last page can overshoot. With 250 requested and 300 collected, indexes 299 down to
		// 250 are removed from the end, so the server's order is kept.
		if (fileList.size() > maxResult) {
			for (int i = fileList.size() - 1; i > maxResult - 1; i--) {
				fileList.remove(i);
			}
		}
		return fileList; 
	}
	/**
	 * Gets the ContractFile object of the given URI.
	 * @param uri String
	 * @return ContractFile
	 * @throws GestionaException 
	 */
	public ContractFile getFileByUri(String uri) throws GestionaException {
		// Any failed lookup is reported as 404 with the response message, whatever status the
		// server returned.
		ContractFile file = new ContractFile();
		InnerResponse response = localClient.getObjectFromUri(uri);
		if (response == null || response.getStatus() != HttpServletResponse.SC_OK || response.getResult() == null){
			throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, response.getMessage());
		} else {
			file = parseContractFileFromJSONObject(response.getResult());
		}
		return file;
	}
	/**
	 * Creates a contract file.
	 * @param file ContractFile File to create.
	 * @return ContractFile Object created.
	 * @throws GestionaException 
	 */
	public ContractFile createFile(ContractFile file) throws GestionaException {
		ContractFile resultFile = null;
		JSONObject jsonFile = parseToJSONObject(file);
		InnerResponse response;
		try {
			// The target collection URI comes from the resources map under "vnd.gestiona.files".
			// The body is the ContractFile's basic fields as JSON.
			response = localClient.createObject(localClient.getResources().get("vnd.gestiona.files"), new StringRequestEntity(jsonFile.toJSONString(), "application/vnd.gestiona.file+json", "UTF-8"), "application/vnd.gestiona.file+json", null);
		} catch (UnsupportedEncodingException e) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		// Only 201 with a result body counts as success. The exception carries the server's
		// "details" array as a JSON string when there is one.
		if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED || response.getResult() == null){
			throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
		} else {
			resultFile = parseContractFileFromJSONObject(response.getResult());
		}
		return resultFile;
	}
	
	/**
	 * Creates a contract file from procedure.
	 * @param file ContractFile File to create.
	 * @param procedure Procedure to be related or linked.
	 * @return ContractFile Object created.
	 * @throws GestionaException 
	 */
	public ContractFile createFileProcedure(ContractFile file, Procedure procedure) throws GestionaException {
		ContractFile resultFile = null;
		InnerResponse response;
		try {
			// The procedure's "data" link is resolved first, so its field groups can be embedded
			// in the new file. Its "self" link is attached as the "procedure" relation.
			JSONObject procedureData =  localClient.getProcedureService().getProcedureData(procedure.getLinks().get("data"));
			JSONObject jsonFile = parseFileProcedureToJSONObject(file,procedureData, procedure.getLinks().get("self"));
			response = localClient.createObject(localClient.getResources().get("vnd.gestiona.files"), new StringRequestEntity(jsonFile.toJSONString(), "application/vnd.gestiona.file+json", "UTF-8"), "application/vnd.gestiona.file+json", null);
		} catch (UnsupportedEncodingException e) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED || response.getResult() == null){
			throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
		}else {
			resultFile = parseContractFileFromJSONObject(response.getResult());
		}
		return resultFile;
	}
	
	/**
	 * Adds a digital document to a file by string name. It will add it to the root folder of the contract file.
	 * @param file ContractFile Contract file.
	 * @param path String Physical path of the file.
	 * @param name String Name of the document.
	 * @return String Uri of the added document.
	 * @throws GestionaException 
	 */
	public String addDocToFile(ContractFile file, String path, String name) throws GestionaException {
		// Uploading happens in two steps: first an upload instance is created and the local file
		// is PUT to it, then the document is created with a "content" link pointing at that
		// upload. The PUT has to finish before the document refers to the upload.
		String finalResult = null;
		String uri = file.getLinks().get("documents-and-folders");

		String uriUpload = getUriUpload();
		this.putUpload(uriUpload, path);
		JSONObject jsonDocument = new JSONObject();
			if (name != null && !"".equals(name) ) {
				jsonDocument.put("name", name);
			} else {
				// With no name given, the document name is the text after the last separator in
				// the path. For example, "/docs/a.pdf" gives "a.pdf". A path without a
				// separator is used whole, since lastIndexOf returns -1 and the index becomes 0.
				Integer index = path.lastIndexOf(File.separator) + 1;
				String fileName = path.substring(index);
				jsonDocument.put("name", fileName);
			}
			JSONObject jsonContent = new JSONObject();
			jsonContent.put("rel", "content");
			jsonContent.put("href", uriUpload);
			JSONArray jsonArrayLinks = new JSONArray();
			jsonArrayLinks.add(jsonContent);
			jsonDocument.put("links", jsonArrayLinks);
		InnerResponse response;
		try {
			response = localClient.createObject(uri, new StringRequestEntity(jsonDocument.toJSONString(), "application/vnd.gestiona.file-document+json", "UTF-8"), "application/vnd.gestiona.file-document+json", null);
		} catch (UnsupportedEncodingException e) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED){
			throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
		} else {
			// The returned value is the URI reported by the create response, not a parsed
			// document.
			finalResult = response.getUri();
		}
		return finalResult;		
	}
	
	/**
	 * Adds a document to a file by Document Object. It will add it to the root folder of the contract file.
	 * @param file ContractFile Contract file.
	 * @param doc Document Document to be added.
	 * @return String Uri of the added document.
	 * @throws GestionaException 
	 */
	public String addDocToFile(ContractFile file, Document doc) throws GestionaException {
		return addDocToFolder(file, doc, null);
	}
	/**
	 * This method may be used to add any kind of file (any object in Gestiona) as a related file.
	 * @param file ContractFile Contract file.
	 * @param relatedFile ContractFile File to be related.
	 * @return String Uri of the related file.
	 * @throws GestionaException
	 */
	public String addRelatedFileToFile(ContractFile file, ContractFile relatedFile) throws GestionaException {
		// Links relatedFile to file by posting its "self" href under the "file" rel to the
		// "related-files" collection. The returned value is that same self href.
		String finalResult = null;
		String uri = file.getLinks().get("related-files");
		JSONObject jsonLinks = new JSONObject();
		JSONObject jsonFileLink = new JSONObject();
		jsonFileLink.put("rel", "file");
		jsonFileLink.put("href", relatedFile.getLinks().get("self"));
		JSONArray jsonArrayLinks = new JSONArray();
		jsonArrayLinks.add(jsonFileLink);
		jsonLinks.put("links", jsonArrayLinks);
		InnerResponse response;
		try {
			response = localClient.createObject(uri, new StringRequestEntity(jsonLinks.toJSONString(), "application/vnd.gestiona.links+json", "UTF-8"), "application/vnd.gestiona.links+json", null);
		} catch (UnsupportedEncodingException e) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		
		if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED){
			throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
		} else {
			finalResult = relatedFile.getLinks().get("self");
		}
		return finalResult;
	}
	/**
	 * Creates a folder in a contract file by string name. It will add it to the root folder of the contract file.
	 * @param file ContractFile Contract file.
	 * @param folderName String Name of the folder. If it already exists it will not create the folder and the uri returned will correspond to the existing folder.  
	 * @return String Uri of the added folder or the uri of the folder found with the given name.
	 * @throws GestionaException 
	 */
	public String addFolderToFile (ContractFile file, String folderName) throws GestionaException {
		// Looks for a top-level folder by exact name and creates it only when none is found, so
		// calling this twice with the same name returns the same folder URI.
		String finalUri = null;
		String uri = file.getLinks().get("documents-and-folders");
		InnerResponse response = localClient.getObjectFromUri(uri);
		boolean create = true;
		if (response != null) {
			switch(response.getStatus()) {
			// The lookup reads only the first page of the root listing, so a folder that appears
			// on a later page is not found here and gets created again.
			case HttpServletResponse.SC_OK:
				JSONArray docArray = (JSONArray) response.getResult().get("content");
				Iterator<JSONObject> iterator = docArray.iterator();
				JSONObject jsonFolder;
				while (iterator.hasNext()){
					jsonFolder = iterator.next();
					// In this listing the entry's "rel" holds the item's name, and "type" tells
					// folders from documents.
					String name = (String) jsonFolder.get("rel");
					String type = (String) jsonFolder.get("type");
					if (folderName != null && folderName.equals(name) && "FOLDER".equalsIgnoreCase(type)) {
						finalUri = (String) jsonFolder.get("href");
						create = false;
						break;
					}
				}
				break;
			// 204 means the root is empty, so create stays true and the folder is created.
			case HttpServletResponse.SC_NO_CONTENT:
				// No content: the folder does not exist.
				break;
			default:
				throw GestionaException.GENERIC_UNEXPECTED;
			}
			if (create) {
				JSONObject jsonFolder = new JSONObject();
				jsonFolder.put("name", folderName);
				try {
					response = localClient.createObject(uri, new StringRequestEntity(jsonFolder.toJSONString(), "application/vnd.gestiona.file-folder+json", "UTF-8"), "application/vnd.gestiona.file-folder+json", null);
				} catch (UnsupportedEncodingException e) {
					throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
				}
				if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED){
					throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
				} else {
					finalUri = response.getUri();
				}			
			}
		} else {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		return finalUri;		
	}
	/**
	 * Creates a subfolder inside a folder of the root folder of the contract file, both by string name.
	 * @param file ContractFile Contract file.
	 * @param folderName String Name of the folder. If it already exists it will not create the folder and the uri returned will correspond to the existing folder.  
	 * @param folderParent String Name of the folderParent. If it does not exist it will be created in the root folder.  
	 * @return String Uri of the added folder or the uri of the folder found with the given name.
	 * @throws GestionaException 
	 */
	public String addSubFolderToFile (ContractFile file, String folderName, String folderParent) throws GestionaException {
		// Resolves the parent by name at the top level, creating it if needed, and then finds or
		// creates folderName inside that parent. The URI returned is the subfolder's own "self"
		// link.
		String finalUri = null;
		InnerResponse response = new InnerResponse();
		String uri = file.getLinks().get("documents-and-folders");
		String parentUri = null;
		response = localClient.getObjectFromUri(uri);
		boolean create = true;
		if (response != null) {
			switch(response.getStatus()) {
			case HttpServletResponse.SC_OK:
				JSONArray docArray = (JSONArray) response.getResult().get("content");
				Iterator<JSONObject> iterator = docArray.iterator();
				JSONObject jsonFolder;
				while (iterator.hasNext()){
					jsonFolder = iterator.next();
					String name = (String) jsonFolder.get("rel");
					String type = (String) jsonFolder.get("type");
					if (folderParent != null && folderParent.equals(name) && "FOLDER".equalsIgnoreCase(type)) {
						parentUri = (String) jsonFolder.get("href");
						create = false;
						break;
					}
				}
				break;
			case HttpServletResponse.SC_NO_CONTENT:
				break;
			default:
				throw GestionaException.GENERIC_UNEXPECTED;
			}
			if (create) {
				// addFolderToFile repeats the lookup and returns the existing URI when the parent
				// already exists, so this call never duplicates the parent.
				parentUri = this.addFolderToFile(file, folderParent);
			}			
		}
		if (parentUri != null) {
			// The parent href points to the folder resource, not its listing, so the folder is
			// fetched first to get its "documents-and-folders" link.
			response = localClient.getObjectFromUri(parentUri);
			create = true;
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
				Folder folder = parseFolderFromJSONObject(response.getResult());
				String docsAndFolders = folder.getLinks().get("documents-and-folders");
				response = localClient.getObjectFromUri(docsAndFolders);
				if (response != null) {
					switch(response.getStatus()) {
					case HttpServletResponse.SC_OK:
						JSONArray docArray = (JSONArray) response.getResult().get("content");
						Iterator<JSONObject> iterator = docArray.iterator();
						JSONObject jsonFolder;
						while (iterator.hasNext()){
							jsonFolder = iterator.next();
							String name = (String) jsonFolder.get("rel");
							String type = (String) jsonFolder.get("type");
							if (folderName != null && folderName.equals(name) && "FOLDER".equalsIgnoreCase(type)) {
								// The listing href is dereferenced so the URI returned is the
								// folder's "self" link, in the same form as the one returned after
								// creating a folder.
								response = localClient.getObjectFromUri((String) jsonFolder.get("href"));
								if (response != null && response.getStatus() == HttpServletResponse.SC_OK) {
									Folder finalFolder = parseFolderFromJSONObject(response.getResult());
									if (finalFolder != null) {
										finalUri = finalFolder.getLinks().get("self");										
									}
								}
								create = false;
								break;
							}
						}
						break;
					case HttpServletResponse.SC_NO_CONTENT:
						break;
					default:
						throw GestionaException.GENERIC_UNEXPECTED;
					}
					if (create) {
						JSONObject jsonFolder = new JSONObject();
						jsonFolder.put("name", folderName);
						try {
							response = localClient.createObject(docsAndFolders, new StringRequestEntity(jsonFolder.toJSONString(), "application/vnd.gestiona.file-folder+json", "UTF-8"), "application/vnd.gestiona.file-folder+json", null);
						} catch (UnsupportedEncodingException e) {
							throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
						}
						if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED || response.getUri() == null){
							throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
						} else {
							// The created folder is read back so its "self" link can be returned
							// instead of the raw Location URI.
							response = localClient.getObjectFromUri(response.getUri());
							if (response == null || response.getStatus() != HttpServletResponse.SC_OK){
								throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
							} else {
								Folder finalFolder = parseFolderFromJSONObject(response.getResult());
								if (finalFolder != null) {
									finalUri = finalFolder.getLinks().get("self");										
								}
							}
						}			
					}
				}
			}
			
		}
		return finalUri;		
	}
	
	/**
	 * Creates a subfolder by string name inside the folder of the given URI.
	 * @param folderName String Name of the folder. If it already exists it will not create the folder and the uri returned will correspond to the existing folder.  
	 * @param folderParentUri String Uri of the parent folder.  
	 * @return String Uri of the added folder or the uri of the folder found with the given name.
	 * @throws GestionaException 
	 */
	public String addSubFolderToFileByUri (String folderName, String folderParentUri) throws GestionaException {
		
		// Same as the second stage of addSubFolderToFile, but the parent is given directly by URI.
		// A null parent URI throws instead of creating anything.
		String finalUri = null;
		InnerResponse response;
		
		boolean create = true;
		if (folderParentUri != null) {
			response = localClient.getObjectFromUri(folderParentUri);
			
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
				Folder folder = parseFolderFromJSONObject(response.getResult());
				String docsAndFolders = folder.getLinks().get("documents-and-folders");
				response = localClient.getObjectFromUri(docsAndFolders);
				if (response != null) {
					switch(response.getStatus()) {
					case HttpServletResponse.SC_OK:
						JSONArray docArray = (JSONArray) response.getResult().get("content");
						Iterator<JSONObject> iterator = docArray.iterator();
						JSONObject jsonFolder;
						while (iterator.hasNext()){
							jsonFolder = iterator.next();
							String name = (String) jsonFolder.get("rel");
							String type = (String) jsonFolder.get("type");
							if (folderName != null && folderName.equals(name) && "FOLDER".equalsIgnoreCase(type)) {
								response = localClient.getObjectFromUri((String) jsonFolder.get("href"));
								if (response != null && response.getStatus() == HttpServletResponse.SC_OK) {
									Folder finalFolder = parseFolderFromJSONObject(response.getResult());
									if (finalFolder != null) {
										finalUri = finalFolder.getLinks().get("self");										
									}
								}
								create = false;
								break;
							}
						}
						break;
					case HttpServletResponse.SC_NO_CONTENT:
						break;
					default:
						throw GestionaException.GENERIC_UNEXPECTED;
					}
					if (create) {
						JSONObject jsonFolder = new JSONObject();
						jsonFolder.put("name", folderName);
						try {
							response = localClient.createObject(docsAndFolders, new StringRequestEntity(jsonFolder.toJSONString(), "application/vnd.gestiona.file-folder+json", "UTF-8"), "application/vnd.gestiona.file-folder+json", null);
						} catch (UnsupportedEncodingException e) {
							throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
						}
						if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED || response.getUri() == null){
							throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
						} else {
							response = localClient.getObjectFromUri(response.getUri());
							if (response == null || response.getStatus() != HttpServletResponse.SC_OK){
								throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
							} else {
								Folder finalFolder = parseFolderFromJSONObject(response.getResult());
								if (finalFolder != null) {
									finalUri = finalFolder.getLinks().get("self");										
								}
							}
						}			
					}
				}
			}
		} else {
			throw GestionaException.GENERIC_UNEXPECTED;
		}
		
		return finalUri;		
	}
	
	/**
	 * Gets the folder Uri for a given name. 
	 * It is possible to search for folder inside parent folders specifying the folderParentUri parameter.
	 * @param file ContractFile Contract file.
	 * @param folderName String Name of the folder.
	 * @param folderParentUri String Uri of the parent folder. 
	 * @return String Uri of the folder with the given name or null if it does not exist.
	 * @throws GestionaException 
	 */
	public String getFolder (ContractFile file, String folderName, String folderParentUri) throws GestionaException {
		// Returns the href of the first FOLDER entry whose name matches folderName once all spaces
		// are removed. For example, "My Folder" matches "MyFolder". It returns null when nothing
		// matches.
		String folderUri = null;
		String nextUri = null;
		InnerResponse response;
		if (folderParentUri != null) {
			response = localClient.getObjectFromUri(folderParentUri);
		} else {
			// Without a parent URI the root listing of the file is searched. A parent URI given
			// here is fetched as a listing directly, not resolved through a folder resource.
			response = localClient.getObjectFromUri(file.getLinks().get("documents-and-folders"));
		}
		boolean allVisited = false;
		boolean found = false;
		while(!allVisited && !found) {
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
				JSONArray docArray = (JSONArray) response.getResult().get("content");
				if (docArray != null) {
					Iterator<JSONObject> iterator = docArray.iterator();
					JSONObject jsonFolder;
					while (iterator.hasNext()){
						jsonFolder = iterator.next();
						String name = (String) jsonFolder.get("rel");
						String type = (String) jsonFolder.get("type");
						if (folderName != null && folderName.replaceAll(" ", "").equals(name.replaceAll(" ", "")) && "FOLDER".equalsIgnoreCase(type)) {
							folderUri = (String) jsonFolder.get("href");
							found = true;
							break;
						}
					} 
				}
				// Check if there are more elements in the list. 
				if (!found && response.getResult().get("links") != null) {
					JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
					Iterator<JSONObject> iterator = arrayLinks.iterator();
					boolean hasMore = false;
					while (iterator.hasNext()) {
						JSONObject link = iterator.next();
						// If it has a 'documents-and-folders' rel, it means that this list has more elements in the query. 
						if ("documents-and-folders".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							break;
						}
					}
					if (hasMore) {
						response = localClient.getObjectFromUri(nextUri);
					} else {
						allVisited = true;
					}
				} else if (!found) {
					allVisited = true;
				}
			} else if (response != null && response.getStatus() == HttpServletResponse.SC_NO_CONTENT){
				allVisited = true;
			} else if (response != null && response.getStatus() == HttpServletResponse.SC_FORBIDDEN) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else {
				throw new GestionaException(420, response.getMessage());
			}
		}
		return folderUri;
	}
	
	/**
	 * Gets the Uri of the subfolder with the given name inside the folder of the given URI.
	 * @param folderName String Name of the folder.
	 * @param folderParentUri String Uri of the parent folder. 
	 * @return String Uri of the folder with the given name or null if it does not exist.
	 * @throws GestionaException 
	 */
	public String getSubfolderFromParentUri (String folderName, String folderParentUri) throws GestionaException {
		// The parent is resolved to its listing and only that first listing page is searched, with
		// the same space-insensitive name match as getFolder. A null parent URI returns null.
		String folderUri = null;
		String uri = null;
		InnerResponse response = null;
		if (folderParentUri != null) {
			response = localClient.getObjectFromUri(folderParentUri);
			Folder folder = parseFolderFromJSONObject(response.getResult());
			uri = folder.getLinks().get("documents-and-folders");
			response = localClient.getObjectFromUri(uri);
			boolean allVisited = false;
			boolean found = false;
			while(!allVisited && !found) {
				if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
					JSONArray docArray = (JSONArray) response.getResult().get("content");
					if (docArray != null) {
						Iterator<JSONObject> iterator = docArray.iterator();
						JSONObject jsonFolder;
						while (iterator.hasNext()){
							jsonFolder = iterator.next();
							String name = (String) jsonFolder.get("rel");
							String type = (String) jsonFolder.get("type");
							if (folderName != null && folderName.replaceAll(" ", "").equals(name.replaceAll(" ", "")) && "FOLDER".equalsIgnoreCase(type)) {
								folderUri = (String) jsonFolder.get("href");
								found = true;
								break;
							}
						} 
					}				
					// No pagination is followed here, so a search that finds nothing ends after
					// one page.
					if (!found) {
						allVisited = true;
					}
				} else if (response != null && response.getStatus() == HttpServletResponse.SC_NO_CONTENT){
					allVisited = true;
				} else if (response != null && response.getStatus() == HttpServletResponse.SC_FORBIDDEN) {
					throw GestionaException.GENERIC_ACCESS_DENIED;
				} else {
					throw new GestionaException(420, response.getMessage());
				}
			}
		}
		return folderUri;
	}
	
	/**
	 * Gets the folder of the given URI.
	 * @param folderUri String Uri of the folder.
	 * @return Folder Found folder or null.
	 * @throws GestionaException 
	 */
	public Folder getfolderByUri (String folderUri) throws GestionaException {
		// Returns null for any response other than 200 with a body, instead of throwing.
		Folder folder = null;
		InnerResponse innerResponse = localClient.getObjectFromUri(folderUri);
		if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
			folder = parseFolderFromJSONObject(innerResponse.getResult());
		}
		return folder;
	}
	
	/**
	 * Adds a digital document to a folder by string name. It will look for the folder in the first level. 
	 * If the folder is not found it will create it.
	 * @param file ContractFile Contract file.
	 * @param docName String Name of the document.
	 * @param folderName String Folder name.
	 * @param path String Physical path of the file.
	 * @return String Uri of the added document.
	 * @throws GestionaException 
	 */
	public String addDocToFolder (ContractFile file, String docName, String folderName, String path) throws GestionaException {
		// The folder is looked up at the top level with space-insensitive matching and created
		// when absent. The document is then posted to that folder's "documents-and-folders" link
		// as a DIGITAL document whose content is the uploaded file.
		String resultUri = null;
		String finalUri = null;
		String parentUri = this.getFolder(file, folderName, null);
		if (parentUri == null) {
			parentUri = this.addFolderToFile(file, folderName);
		}
		if (parentUri != null) {
			InnerResponse response = localClient.getObjectFromUri(parentUri);
			// The folder resource is fetched so its links can be searched for the listing URI that
			// accepts new documents.
			JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
			Iterator<JSONObject> iterator = arrayLinks.iterator();
			JSONObject link;
			while (iterator.hasNext()){
				link = iterator.next();
				String rel = (String) link.get("rel");
				if ("documents-and-folders".equals(rel)) {
					finalUri = (String) link.get("href");
					break;
				}
			}
			if (finalUri != null) {
				String uriUpload = getUriUpload();
				// The upload happens before the document is created, so a failed create can leave
				// an unused upload instance behind.
				this.putUpload(uriUpload, path);
				JSONObject jsonDocument = new JSONObject();
					if (docName != null && !"".equals(docName) ) {
						jsonDocument.put("name", docName);
					} else {
						Integer index = path.lastIndexOf(File.separator) + 1;
						String fileName = path.substring(index);
						jsonDocument.put("name", fileName);
					}
					jsonDocument.put("type", "DIGITAL");
					JSONObject jsonContent = new JSONObject();
					jsonContent.put("rel", "content");
					jsonContent.put("href", uriUpload);
					JSONArray jsonArrayLinks = new JSONArray();
					jsonArrayLinks.add(jsonContent);
					jsonDocument.put("links", jsonArrayLinks);
				try {
					response = localClient.createObject(finalUri, new StringRequestEntity(jsonDocument.toJSONString(), "application/vnd.gestiona.file-document+json", "UTF-8"), "application/vnd.gestiona.file-document+json", null);
					if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED){
						throw new GestionaException(response.getStatus(), response.getMessage(), null);
					} else {
						resultUri = response.getUri();
					}					
				} catch (UnsupportedEncodingException e) {
					throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
				}
			} else {
				throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
			}
		} else {
			throw GestionaException.GENERIC_UNEXPECTED;
		}
		return resultUri;		
	}
	
	/**
	 * Adds a document to a folder by Document domain object and folder name. It will look for the folder in the first level. 
	 * If the folder is not found it will create it.
	 * @param file ContractFile Contract file.
	 * @param doc Document object to be added to the contract file.
	 * @param folderName String Folder name.
	 * @return String Uri of the added document.
	 * @throws GestionaException 
	 */
	public String addDocToFolder (ContractFile file, Document doc, String folderName) throws GestionaException {
		// Adds doc only when no document of the same name exists at the target. When one exists,
		// its "self" link is returned and nothing is created. A null folderName targets the root
		// listing.
		String finalResult = null;
		File fileDocument = null;
		String parentUri  = null;
		String finalUri = null;
		List<Document> docList = null;
		if (folderName == null) {
			// For the root, the existing-name check uses getDocumentsByName, which follows
			// pagination. The folder path checks only the first page of the folder's listing.
			docList = this.getDocumentsByName(file, null, doc.getName());	
			finalUri = file.getLinks().get("documents-and-folders");
		} else {
			parentUri = this.getFolder(file, folderName, null);
			if (parentUri == null) {
				parentUri = this.addFolderToFile(file, folderName);
			}
			if (parentUri == null) {
				throw GestionaException.GENERIC_UNEXPECTED;
			} else {
				docList = this.getDocumentsByNameByFolderUri(parentUri, doc.getName());
				
				if (docList == null || docList.size()==0) {
					InnerResponse response = localClient.getObjectFromUri(parentUri);
					JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
					Iterator<JSONObject> iterator = arrayLinks.iterator();
					JSONObject link;
					while (iterator.hasNext()){
						link = iterator.next();
						String rel = (String) link.get("rel");
						if ("documents-and-folders".equals(rel)) {
							finalUri = (String) link.get("href");
							break;
						}
					}					
				} else {
					// An empty string marks "already present". It keeps finalUri non-null so that
					// the later branch returns the existing document instead of throwing.
					finalUri = "";
				}
			}			
		}
		if (finalUri != null) {
			if (docList == null || docList.size()==0) {
				JSONObject jsonDocument = new JSONObject();
					if (doc.getName() != null && !"".equals(doc.getName())) {
						jsonDocument.put("name", doc.getName());
					} else {
						jsonDocument.put("name", doc.getFileName());
					}
					jsonDocument.put("type", doc.getType());
					jsonDocument.put("physical_location", doc.getPhysicalLocation());
					// Only DIGITAL documents carry content. Their bytes are fetched from the
					// source "content" link to a local file and re-uploaded; other types are
					// created with name, type and physical location only.
					if (doc.getType().equalsIgnoreCase("DIGITAL")) {
						String uriUpload = getUriUpload();
						fileDocument = localClient.getFileFromUri(doc.getLinks().get("content"));
						this.putUpload(uriUpload, fileDocument.getAbsolutePath());
						JSONObject jsonContent = new JSONObject();
						jsonContent.put("rel", "content");
						jsonContent.put("href", uriUpload);
						JSONArray jsonArrayLinks = new JSONArray();
						jsonArrayLinks.add(jsonContent);
						jsonDocument.put("links", jsonArrayLinks);
					}
				InnerResponse response;
				try {
					response = localClient.createObject(finalUri, new StringRequestEntity(jsonDocument.toJSONString(), "application/vnd.gestiona.file-document+json", "UTF-8"), "application/vnd.gestiona.file-document+json", null);
				} catch (UnsupportedEncodingException e) {
					throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
				}  finally {
					if (fileDocument != null) {
						// The downloaded file is only scheduled for deletion when the JVM exits,
						// so it stays on disk for the rest of the run.
						fileDocument.deleteOnExit();
					}
				}
				if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED){
					throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
				} else {
					finalResult = response.getUri();
				}		
			}	else {
				finalResult = docList.get(0).getLinks().get("self");
			}
		} else {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		return finalResult;
	}
	
	/**
	 * Adds a digital document to the folder of the given URI.
	 * @param docName String Name of the document.
	 * @param folderUri String Folder URI.
	 * @param path String Physical path of the file.
	 * @return String Uri of the added document.
	 * @throws GestionaException 
	 */
	public String addDocToFolderUri (String docName, String folderUri, String path) throws GestionaException {
		// Uploads the file and creates a DIGITAL document directly in the folder given by URI,
		// with no duplicate-name check. A null folder URI throws before anything is uploaded.
		String resultUri = null;
		String docFolderUri = null;
		if (folderUri != null) {
			String uriUpload = getUriUpload();
			this.putUpload(uriUpload, path);
			JSONObject jsonDocument = new JSONObject();
				if (docName != null && !"".equals(docName) ) {
					jsonDocument.put("name", docName);
				} else {
					Integer index = path.lastIndexOf(File.separator) + 1;
					String fileName = path.substring(index);
					jsonDocument.put("name", fileName);
				}
				jsonDocument.put("type", "DIGITAL");
				JSONObject jsonContent = new JSONObject();
				jsonContent.put("rel", "content");
				jsonContent.put("href", uriUpload);
				JSONArray jsonArrayLinks = new JSONArray();
				jsonArrayLinks.add(jsonContent);
				jsonDocument.put("links", jsonArrayLinks);
				// The document JSON is built before the folder's listing link is resolved. If no
				// listing link is found the method throws, but the upload has already been done.
				InnerResponse response = localClient.getObjectFromUri(folderUri);
				JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
				Iterator<JSONObject> iterator = arrayLinks.iterator();
				JSONObject link;
				while (iterator.hasNext()){
					link = iterator.next();
					String rel = (String) link.get("rel");
					if ("documents-and-folders".equals(rel)) {
						docFolderUri = (String) link.get("href");
						break;
					}
				}					
				if (docFolderUri != null) {
					try {
						response = localClient.createObject(docFolderUri, new StringRequestEntity(jsonDocument.toJSONString(), "application/vnd.gestiona.file-document+json", "UTF-8"), "application/vnd.gestiona.file-document+json", null);
						if (response == null || response.getStatus() != HttpServletResponse.SC_CREATED){
							throw new GestionaException(response.getStatus(), response.getMessage(), null);
						} else {
							resultUri = response.getUri();
						}				
					} catch (UnsupportedEncodingException e) {
						throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
					}
				} else {
					throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
				}
		} else {
			throw GestionaException.GENERIC_UNEXPECTED;
		}
		return resultUri;		
	}
	
	/**
	 * Gets a list of documents by file and document name. It will look up in the given folder, or in the root folder if none is given.
	 * @param file ContractFile Contract file.
	 * @param folderName String Folder name.
	 * @param docName String Document name.
	 * @return List<Document> List of documents with the searched name.
	 * @throws GestionaException 
	 */
	public List<Document> getDocumentsByName (ContractFile file, String folderName, String docName) throws GestionaException {
		// Returns every document whose listing name equals docName exactly, following "next"
		// pages. A null file or null links gives an empty list.
		List<Document> docList = new ArrayList<Document>();
		if (file != null && file.getLinks() != null) {
			String uri = file.getLinks().get("documents-and-folders");
			String folderUri = null;
			InnerResponse response = localClient.getObjectFromUri(uri);
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK){
				// A non-empty folderName narrows the search to that top-level folder. Its name is
				// matched exactly, not space-insensitively as in getFolder.
				if (folderName != null && !"".equals(folderName)) {
					JSONArray docArray = (JSONArray) response.getResult().get("content");
					Iterator<JSONObject> iterator = docArray.iterator();
					JSONObject jsonFolder;
					while (iterator.hasNext()){
						jsonFolder = iterator.next();
						String name = (String) jsonFolder.get("rel");
						String type = (String) jsonFolder.get("type");
						if (folderName != null && folderName.equals(name) && "FOLDER".equalsIgnoreCase(type)) {
							folderUri = (String) jsonFolder.get("href");
							break;
						}
					} 
					if (folderUri != null) {
						response = localClient.getObjectFromUri(folderUri);
						if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
							Folder folder = parseFolderFromJSONObject(response.getResult());
							uri = folder.getLinks().get("documents-and-folders");
							response = localClient.getObjectFromUri(uri);							
						}
					} else {
						// A folder name that does not match throws, using the status of the root
						// listing, which is 200 at this point.
						throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
					}
				}
				boolean allVisited = false;
				boolean hasMore = false;
				String nextUri = "";
				while (!allVisited) {
					if (response != null) {
						switch(response.getStatus()) {
						case HttpServletResponse.SC_OK:
							JSONArray content = (JSONArray) response.getResult().get("content");
							Iterator<JSONObject> iterator = content.iterator();
							while (iterator.hasNext()) {
								JSONObject jsonObject = iterator.next();
								// Each match costs one more request to load the full document;
								// entries that fail to load are skipped silently.
								if (jsonObject != null && jsonObject.containsKey("rel")) {
									String rel = (String) jsonObject.get("rel");
									if (docName != null && docName.equals(rel)) {
										String href = (String) jsonObject.get("href");
										InnerResponse innerResponse = localClient.getObjectFromUri(href);
										if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
											docList.add(Util.parseDocFromJSONObject(innerResponse.getResult()));
										}
									}
								}
							}
							// Check if there are more elements in the list.
							if (response.getResult().get("links") != null) {
								JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
								iterator = arrayLinks.iterator();
								hasMore = false;
								while (iterator.hasNext()) {
									JSONObject link = iterator.next();
									// If it has a 'next' rel, it means that this list has more elements in the query.
									if ("next".equals(link.get("rel"))) {
										hasMore = true;
										nextUri = (String) link.get("href");
										break;
									}
								}
								if (hasMore) {
									response = localClient.getObjectFromUri(nextUri);
								} else {
									allVisited = true;
								}
							} else {
								allVisited = true;
							}						
							break;
						case HttpServletResponse.SC_NO_CONTENT:
							allVisited = true;
							break;
						default:
							throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
						}
					} else {
						throw GestionaException.GENERIC_QUERY_FAILED;
					}	
				}
			}
		}
		return docList;		
	}
	/**
	 * Gets a list of documents with the given name in the folder of the given URI.
	 * @param folderUri String Folder URI.
	 * @param docName String Document name.
	 * @return List<Document> List of documents with the searched name.
	 * @throws GestionaException 
	 */
	public List<Document> getDocumentsByNameByFolderUri (String folderUri, String docName) throws GestionaException {
		// Exact-name search in a single listing page of the folder given by URI. It does not
		// follow "next" links. A null or empty URI gives an empty list.
		List<Document> docList = new ArrayList<Document>();
		InnerResponse response = null;
		if (folderUri != null && !"".equalsIgnoreCase(folderUri)) {
			String uri = null;
			response = localClient.getObjectFromUri(folderUri);
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null) {
					Folder folder = parseFolderFromJSONObject(response.getResult());
					uri = folder.getLinks().get("documents-and-folders");
					response = localClient.getObjectFromUri(uri);
			} else {
				// A folder URI that does not resolve throws with the server's status and details,
				// instead of returning an empty list.
				throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
			}
			
			if (response != null) {
				switch(response.getStatus()) {
				case HttpServletResponse.SC_OK:
					JSONArray content = (JSONArray) response.getResult().get("content");
					Iterator<JSONObject> iterator = content.iterator();
					while (iterator.hasNext()) {
						JSONObject jsonObject = iterator.next();
						if (jsonObject != null && jsonObject.containsKey("rel")) {
							String rel = (String) jsonObject.get("rel");
							if (docName != null && docName.equals(rel)) {
								String href = (String) jsonObject.get("href");
								InnerResponse innerResponse = localClient.getObjectFromUri(href);
								if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
									docList.add(Util.parseDocFromJSONObject(innerResponse.getResult()));
								}
							}
						}
					}
					break;
				case HttpServletResponse.SC_NO_CONTENT:
					break;
				default:
					throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
				}
			} else {
				throw GestionaException.GENERIC_QUERY_FAILED;
			}	
		}
		return docList;		
	}
	/**
	 * Gets a list of documents whose name contains the given text in the folder of the given URI.
	 * @param folderUri String Folder URI.
	 * @param docName String Text contained in the document name.
	 * @return List<Document> List of documents with the searched name.
	 * @throws GestionaException 
	 */
	public List<Document> getDocumentsContainNameByFolderUri (String folderUri, String docName) throws GestionaException {
		// Same as getDocumentsByNameByFolderUri, but a match only needs the entry name to contain
		// docName, which is case-sensitive. An empty docName matches every entry that has a rel.
		List<Document> docList = new ArrayList<Document>();
		InnerResponse response = null;
		if (folderUri != null && !"".equalsIgnoreCase(folderUri)) {
			String uri = null;
			response = localClient.getObjectFromUri(folderUri);
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null) {
					Folder folder = parseFolderFromJSONObject(response.getResult());
					uri = folder.getLinks().get("documents-and-folders");
					response = localClient.getObjectFromUri(uri);
			} else {
				throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
			}
			
			if (response != null) {
				switch(response.getStatus()) {
				case HttpServletResponse.SC_OK:
					JSONArray content = (JSONArray) response.getResult().get("content");
					Iterator<JSONObject> iterator = content.iterator();
					while (iterator.hasNext()) {
						JSONObject jsonObject = iterator.next();
						if (jsonObject != null && jsonObject.containsKey("rel")) {
							String rel = (String) jsonObject.get("rel");
							if (docName != null && rel.contains(docName)) {
								String href = (String) jsonObject.get("href");
								InnerResponse innerResponse = localClient.getObjectFromUri(href);
								if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
									docList.add(Util.parseDocFromJSONObject(innerResponse.getResult()));
								}
							}
						}
					}
					break;
				case HttpServletResponse.SC_NO_CONTENT:
					break;
				default:
					throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
				}
			} else {
				throw GestionaException.GENERIC_QUERY_FAILED;
			}	
		}
		return docList;		
	}
	/**
	 * Gets all the documents of a folder of the contract file, or of its root folder if no folder name is given.
	 * @param file ContractFile Contract file.
	 * @param folderName String Folder name.
	 * @return List<Document> List of documents in the folder.
	 * @throws GestionaException 
	 */
	public List<Document> getAllDocumentsByFolder (ContractFile file, String folderName) throws GestionaException {
		// Loads every entry typed "DOC" from the chosen folder, or from the root when folderName
		// is empty, following "next" pages. Folders and other entry types are skipped.
		List<Document> docList = new ArrayList<Document>();
		if (file != null && file.getLinks() != null) {
			String uri = file.getLinks().get("documents-and-folders");
			String folderUri = null;
			InnerResponse response = localClient.getObjectFromUri(uri);
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK){
				if (folderName != null && !"".equals(folderName)) {
					JSONArray docArray = (JSONArray) response.getResult().get("content");
					Iterator<JSONObject> iterator = docArray.iterator();
					JSONObject jsonFolder;
					while (iterator.hasNext()){
						jsonFolder = iterator.next();
						String name = (String) jsonFolder.get("rel");
						String type = (String) jsonFolder.get("type");
						if (folderName != null && folderName.equals(name) && "FOLDER".equalsIgnoreCase(type)) {
							folderUri = (String) jsonFolder.get("href");
							break;
						}
					} 
					if (folderUri != null) {
						response = localClient.getObjectFromUri(folderUri);
						if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
							Folder folder = parseFolderFromJSONObject(response.getResult());
							uri = folder.getLinks().get("documents-and-folders");
							response = localClient.getObjectFromUri(uri);							
						}
					} else {
						throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
					}
				}
				boolean allVisited = false;
				boolean hasMore = false;
				String nextUri = "";
				while (!allVisited) {
					if (response != null) {
						switch(response.getStatus()) {
						case HttpServletResponse.SC_OK:
							JSONArray content = (JSONArray) response.getResult().get("content");
							Iterator<JSONObject> iterator = content.iterator();
							while (iterator.hasNext()) {
								JSONObject jsonObject = iterator.next();
								if (jsonObject != null && jsonObject.containsKey("type")) {
									String type = (String) jsonObject.get("type");
									if ("DOC".equalsIgnoreCase(type)) {
										String href = (String) jsonObject.get("href");
										InnerResponse innerResponse = localClient.getObjectFromUri(href);
										if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
											docList.add(Util.parseDocFromJSONObject(innerResponse.getResult()));
										}
									}
								}
							}
							// Check if there are more elements in the list.
							if (response.getResult().get("links") != null) {
								JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
								iterator = arrayLinks.iterator();
								hasMore = false;
								while (iterator.hasNext()) {
									JSONObject link = iterator.next();
									// If it has a 'next' rel, it means that this list has more elements in the query.
									if ("next".equals(link.get("rel"))) {
										hasMore = true;
										nextUri = (String) link.get("href");
										break;
									}
								}
								if (hasMore) {
									response = localClient.getObjectFromUri(nextUri);
								} else {
									allVisited = true;
								}
							} else {
								allVisited = true;
							}						
							break;
						case HttpServletResponse.SC_NO_CONTENT:
							allVisited = true;
							break;
						default:
							throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
						}
					} else {
						throw GestionaException.GENERIC_QUERY_FAILED;
					}	
				}
			}
		}
		return docList;		
	}
	/**
	 * Gets all the documents of the folder of the given URI.
	 * @param folderUri String Folder URI.
	 * @return List<Document> List of documents in the folder.
	 * @throws GestionaException 
	 */
	public List<Document> getAllDocumentsByFolderUri (String folderUri) throws GestionaException {
		// Lists all "DOC" entries under the folder given by URI, across pages. When the folder
		// itself cannot be fetched, its failing response is run through the same status switch as
		// a listing.
		List<Document> docList = new ArrayList<Document>();
		InnerResponse response = null;
		String uri = null;
		if (folderUri != null) {
			response = localClient.getObjectFromUri(folderUri);
			if (response != null && response.getStatus() == HttpServletResponse.SC_OK && response.getResult() != null){
				Folder folder = parseFolderFromJSONObject(response.getResult());
				uri = folder.getLinks().get("documents-and-folders");
				response = localClient.getObjectFromUri(uri);	
			}
			boolean allVisited = false;
			boolean hasMore = false;
			String nextUri = "";
			while (!allVisited) {
				if (response != null) {
					switch(response.getStatus()) {
					case HttpServletResponse.SC_OK:
						JSONArray content = (JSONArray) response.getResult().get("content");
						Iterator<JSONObject> iterator = content.iterator();
						while (iterator.hasNext()) {
							JSONObject jsonObject = iterator.next();
							if (jsonObject != null && jsonObject.containsKey("type")) {
								String type = (String) jsonObject.get("type");
								if ("DOC".equalsIgnoreCase(type)) {
									String href = (String) jsonObject.get("href");
									InnerResponse innerResponse = localClient.getObjectFromUri(href);
									if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
										docList.add(Util.parseDocFromJSONObject(innerResponse.getResult()));
									}
								}
							}
						}
						// Check if there are more elements in the list.
						if (response.getResult().get("links") != null) {
							JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
							iterator = arrayLinks.iterator();
							hasMore = false;
							while (iterator.hasNext()) {
								JSONObject link = iterator.next();
								// If it has a 'next' rel, it means that this list has more elements in the query.
								if ("next".equals(link.get("rel"))) {
									hasMore = true;
									nextUri = (String) link.get("href");
									break;
								}
							}
							if (hasMore) {
								response = localClient.getObjectFromUri(nextUri);
							} else {
								allVisited = true;
							}
						} else {
							allVisited = true;
						}						
						break;
					case HttpServletResponse.SC_NO_CONTENT:
						allVisited = true;
						break;
					default:
						throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
					}
				} else {
					throw GestionaException.GENERIC_QUERY_FAILED;
				}	
			}
		} else {
			// No folder URI: there is no response to build the exception from.
			throw GestionaException.GENERIC_QUERY_FAILED;
		}
		return docList;		
	}
	/**
	 * Gets a document by its URI. If none is found, it returns null.
	 * @param uri String Document URI.
	 * @return Document Found object or null.
	 * @throws GestionaException 
	 */
	public Document getDocumentByUri(String uri) throws GestionaException{
		// Returns null for any response other than 200 with a body.
		Document doc = null;
		InnerResponse innerResponse = localClient.getObjectFromUri(uri);
		if (innerResponse != null && innerResponse.getStatus() == HttpServletResponse.SC_OK && innerResponse.getResult() != null) {
			doc = Util.parseDocFromJSONObject(innerResponse.getResult());
		}
		return doc;
	}
	/**
	 * Downloads the content of a document.
	 * @param document Document which we want to extract the content.
	 * @return byte[] Content of the document.
	 * @throws GestionaException 
	 */
	public byte[] getDocumentContent(Document document) throws GestionaException {
		// Downloads the raw bytes from the document's "content" link with the access token header,
		// outside the JSON client wrapper, so binary bodies are not parsed.
		GetMethod getRequest = null;
		int statusCode = 0;
		byte[] bytes = null;
		if (document != null && document.getLinks() != null && document.getLinks().containsKey("content")) {
			getRequest = new GetMethod(document.getLinks().get("content"));
			getRequest.addRequestHeader("X-Gestiona-Access-Token", localClient.getAccessToken());
			try {
				statusCode = localClient.getHttpClient().executeMethod(getRequest);
				// A non-200 body is expected to be JSON with a "description", which becomes the
				// exception message. A body that is not JSON ends up as GENERIC_QUERY_FAILED
				// through the ParseException handler.
				if (statusCode != HttpServletResponse.SC_OK) {
					InputStreamReader reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
					JSONParser parser = new JSONParser();
					JSONObject jsonObject = (JSONObject) parser.parse(reader);
					throw new GestionaException(statusCode, (String) jsonObject.get("description"), null);
				}				
				bytes = IOUtils.toByteArray(getRequest.getResponseBodyAsStream());
			} catch (UnsupportedEncodingException e) {
				throw GestionaException.GENERIC_QUERY_FAILED;
			} catch (IOException e) {
				throw GestionaException.GENERIC_QUERY_FAILED;
			} catch (ParseException e) {
				throw GestionaException.GENERIC_QUERY_FAILED;
			} finally {
				// The connection is released on every path, including the thrown
				// GestionaException, so the pooled connection is returned to the client.
				getRequest.releaseConnection();
			}			
		} else {
			throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.document.notfound");
		}
		return bytes;
	}
	/**
	 * Creates an upload instance and returns the URI for that upload instance.
	 * @return Uri of the upload instance.
	 * @throws GestionaException 
	 */
	public String getUriUpload() throws GestionaException {
		String result = null;
		String uri = localClient.getResources().get("vnd.gestiona.uploads");
		JSONObject emptyBody = new JSONObject();
		InnerResponse response;
		try {
			// Posts an empty JSON object to the "vnd.gestiona.uploads" resource. Success is 201
			// with a Location URI, and that URI is the upload target for putUpload.
			response = localClient.createObject(uri, new StringRequestEntity(emptyBody.toJSONString(), null, "UTF-8"), null, null);
		} catch (UnsupportedEncodingException e) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		if (response != null && response.getStatus() == HttpServletResponse.SC_CREATED && response.getUri() != null) {
			result = response.getUri();
		} else if (response != null) {
			throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
		} else {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		}
		return result;
	}
	/**
	 * Performs a put on the provided URI with the content specified in the path parameter.
	 * The file should exist. 
	 * @param uriUpload String Uri of the upload instance.
	 * @param filePath String Absolute physical path of the file.
	 * @throws GestionaException 
	 */
	public void putUpload(String uriUpload, String filePath) throws GestionaException {
		InnerResponse response;
		HashMap<String,String> extraHeaders= new HashMap<String, String>();
		// The Slug header carries the file name after the last separator of the platform.
		Integer index = filePath.lastIndexOf(File.separator) + 1;
		String fileName = filePath.substring(index);
		File file = new File(filePath);
		extraHeaders.put("Slug", fileName);
		response = localClient.putObject(uriUpload, new FileRequestEntity(file, "application/octet-stream"), null, extraHeaders);
		if (response == null) {
			throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
		} else if (response.getStatus() != HttpServletResponse.SC_OK && response.getStatus() != HttpServletResponse.SC_NO_CONTENT) {
			throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
		} 
	}
	/**
	 * Assigns the users found by the given names to the contract file provided as parameter.
	 * @param userNames List<String> Names of the users.
	 * @param file ContractFile Contract file to be assigned to the users.
	 * @throws GestionaException 
	 */
	public void assignUsersToContractFile (List<String> userNames, ContractFile file) throws GestionaException{
		// Every user matching each name is collected, including several matches for one name, and
		// all are posted to the file's "assignees" link in a single request.
		JSONObject userLink = new JSONObject();
		JSONObject jsonLinksToAssign = new JSONObject();
		JSONArray jsonUsersArray = new JSONArray();
		InnerResponse response = null; 
		User user = null;
		List<User> assignees = null;
		if (userNames != null && userNames.size() > 0) {
			for (int index = 0; index < userNames.size(); index++) {
				try {
					assignees = this.getAssignedUsersByName(userNames.get(index));
					if (assignees != null && assignees.size() > 0) {
						for (int internalIndex = 0; internalIndex < assignees.size(); internalIndex++) {
							user = assignees.get(internalIndex);
							if (user != null && user.getLinks() != null && user.getLinks().get("self") != null) {
								userLink = new JSONObject();
								userLink.put("rel", "user");
								userLink.put("href", user.getLinks().get("self"));
								jsonUsersArray.add(userLink);						
							} 					
						}
					}
				} catch(GestionaException e) {
					/**
					 * GestionaException will be captured to avoid failure when a non-existing user is added in the list.
					 * Only the non-null ones will be added.
					 */
				}
			}
			jsonLinksToAssign.put("links", jsonUsersArray);
			// The request is sent only when at least one user was found and the file has an
			// "assignees" link. Otherwise it throws file-not-found when users were found, and
			// user-not-found when none were.
			if (file != null && file.getLinks() != null && file.getLinks().get("assignees") != null && jsonUsersArray.size() > 0) {
				try {
					response = localClient.createObject(file.getLinks().get("assignees"), new StringRequestEntity(jsonLinksToAssign.toJSONString(), "application/vnd.gestiona.links+json", "UTF-8"), "application/vnd.gestiona.links+json", null);
				} catch (UnsupportedEncodingException e) {
					throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
				}
				// Assignment expects 200, not the 201 used when other objects are created.
				if (response == null || response.getStatus() != HttpServletResponse.SC_OK){
					throw new GestionaException(response.getStatus(), response.getMessage());
				} 
			} else if (jsonUsersArray.size() > 0) {
				throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.files.fileNotFound");
			} else {
				throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.user.notfound");
			} 
		} else {
			throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.user.notfound");
		}
	}
	/**
	 * Updates a contract file field and value given by user.
	 * @param file ContractFile Contract file.
	 * @param fieldParent String Name of the parent field.
	 * @param objectField String Name of the field.
	 * @param objectValue String Value to be set.
	 * @return String Uri of the updated file.
	 * @throws GestionaException 
	 */
	public String updateContractFile (ContractFile file, String fieldParent, String objectField, String objectValue) throws GestionaException {
		// Reads the file's field groups, sets the value of the field in the group whose name
		// matches fieldParent, and posts the whole content back. Both names are matched ignoring
		// case.
		String finalUri = null;
		String uri = file.getLinks().get("data");
		InnerResponse response = localClient.getObjectFromUri(uri);
		JSONArray fieldArray = null;
		JSONArray dataArray = null;
		boolean found = false;
		if (response != null) {
			switch(response.getStatus()) {
			case HttpServletResponse.SC_OK:
				dataArray = (JSONArray) response.getResult().get("content");
				Iterator<JSONObject> iterator = dataArray.iterator();
				while (iterator.hasNext()) {
					JSONObject jsonArea = iterator.next();
					String areaName = (String) jsonArea.get("name");
					if (fieldParent != null && fieldParent.equalsIgnoreCase(areaName)) {
						fieldArray = (JSONArray) jsonArea.get("fields");
						break;
					}
				}
				
				if (fieldArray != null) {
					iterator = fieldArray.iterator();
					while (iterator.hasNext()) {
						JSONObject jsonField = iterator.next();
						String fieldName = (String) jsonField.get("name");
						if (objectField != null && objectField.equalsIgnoreCase(fieldName)) {
							// The parsed response tree is edited in place, so dataArray already
							// holds the new value when it is sent back.
							jsonField.put("value", objectValue);
							found = true;
							break;
						}
					}
					if (found) {
						JSONObject dataContent = new JSONObject();
						dataContent.put("content", dataArray);
						try {
							response = localClient.createObject(file.getLinks().get("data"), new StringRequestEntity(dataContent.toJSONString(), "application/vnd.gestiona.field-groups+json", "UTF-8"), "application/vnd.gestiona.field-groups+json", null);
						} catch (UnsupportedEncodingException e) {
							throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
						}
						if (response != null) {
							switch(response.getStatus()) {
							case HttpServletResponse.SC_OK:
								// Only 200 counts as success here, and the URI returned is
								// whatever the client reports for that response.
								finalUri = response.getUri();
								break;
							default:
								throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);
							}
						} else {
							throw GestionaException.GENERIC_UNEXPECTED;
						}
					} else {
						throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.files.fieldNotFound");
					}
				} else {
					throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.files.fieldNotFound");
				}
				break;
			// Any non-200 read of the data link, including 204, is reported as file-not-found.
			default:
				throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.files.fileNotFound");
			}
		} else {
			throw new GestionaException(HttpServletResponse.SC_NOT_FOUND, "errors.files.fileNotFound");
		}
		return finalUri;
	}
	/**
	 * Deletes the document of the given URI.
	 * @param uri String Document URI.
	 * @throws GestionaException
	 */
	public void deleteDocumentByUri (String uri) throws GestionaException {
		// A null response is ignored, so the method returns without error. Any status other than
		// 200 throws.
		InnerResponse response = localClient.deleteObjectFromUri(uri);
		if (response != null) {
			if (response.getStatus() != HttpServletResponse.SC_OK) {
				throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);				
			}
		}
	}
	/**
	 * Deletes the folder of the given URI.
	 * @param uri String Folder URI.
	 * @throws GestionaException
	 */
	public void deleteFolderByUri (String uri) throws GestionaException {
		InnerResponse response = localClient.deleteObjectFromUri(uri);
		if (response != null) {
			if (response.getStatus() != HttpServletResponse.SC_OK) {
				throw new GestionaException(response.getStatus(), response.getMessage(), response.getResult() != null && response.getResult().get("details") instanceof JSONArray ? ((JSONArray) response.getResult().get("details")).toJSONString() : null);				
			}
		}
	}
	/**
	 * Create and returns a user based on a JSON object.
	 * @param object JSONObject
	 * @return User
	 */
	protected User parseUserFromJSONObject(JSONObject object){	
		// Expects a "links" array on every user object. The links are stored by rel, and for
		// duplicate rels the last one wins.
		User user = new User();
		user.setName((String) object.get("name"));
		user.setUsername((String) object.get("username"));		
		JSONArray arrayLinks = (JSONArray) object.get("links");
		Iterator<JSONObject> iterator = arrayLinks.iterator();
		while(iterator.hasNext()){
			JSONObject link= iterator.next();
			user.getLinks().put((String) link.get("rel"), (String) link.get("href"));
		}
		return user;
	}
	/**
	 * Gets the assignable users matching the given name from all the pages of the query.
	 * @param userName String Name of the user.
	 * @return List<User> List of users found.
	 * @throws GestionaException
	 */
	protected List<User> getAssignedUsersByName(String userName) throws GestionaException{
		// Queries assignable users by name and follows "next" links until none remain. Any failed
		// page, including 204, throws GENERIC_QUERY_FAILED.
		List<User> userList = new ArrayList<User>();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", userName);	
		InnerResponse response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.files.assignees.users");
		boolean allVisited = false;
		boolean hasMore = false;
		String nextUri = "";
		while (!allVisited) {
			if (response == null || response.getStatus() != HttpServletResponse.SC_OK || response.getResult() == null){
				throw GestionaException.GENERIC_QUERY_FAILED;
			} else {
				JSONArray content = (JSONArray) response.getResult().get("content");
				Iterator<JSONObject> iterator = content.iterator();
				while (iterator.hasNext()){
					userList.add(parseUserFromJSONObject(iterator.next()));	
				}
				// Check if there are more elements in the list.
				if (response.getResult().get("links") != null) {
					JSONArray arrayLinks = (JSONArray) response.getResult().get("links");
					iterator = arrayLinks.iterator();
					hasMore = false;
					while (iterator.hasNext()) {
						JSONObject link = iterator.next();
						// If it has a 'next' rel, it means that this list has more elements in the query.
						if ("next".equals(link.get("rel"))) {
							hasMore = true;
							nextUri = (String) link.get("href");
							break;
						}
					}
					if (hasMore) {
						response = localClient.getObjectFromUri(nextUri);
					} else {
						allVisited = true;
					}
				} else {
					allVisited = true;
				}					
			} 
		}
		return userList;
	}
	/**
	 * Create a JSON array based on a list<User> object.
	 * @param users List<User> object
	 * @return JSONArray 
	 */
	protected JSONArray parseUserListToJSONArray(List<User> users){
		// A null list gives an empty array. Each user becomes a {"rel":"user","href":self} link.
		JSONArray array = new JSONArray();
		if (users != null) { 
			for (int index = 0; index < users.size(); index++) {
				User user = users.get(index);
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("rel", "user");
				jsonUser.put("href", user.getLinks().get("self"));
				array.add(jsonUser);
			}
		}		
		return array;
	}
	/**
	 * Create and returns a contract file based on a JSON object.
	 * @param object JSONObject
	 * @return ContractFile
	 */
	protected ContractFile parseContractFileFromJSONObject(JSONObject object) {
		// Copies the basic fields and maps every link by rel. The object must carry a "links"
		// array.
		ContractFile file = new ContractFile();
		file.setName((String) object.get("name"));
		file.setCode((String) object.get("code"));
		file.setEntryDate((String) object.get("entry_date"));
		file.setLanguage((String) object.get("language"));
		file.setSubject((String) object.get("subject"));
		JSONArray arrayLinks = (JSONArray) object.get("links");
		Iterator<JSONObject> iterator = arrayLinks.iterator();
		while(iterator.hasNext()){
			JSONObject link= iterator.next();
			file.getLinks().put((String) link.get("rel"), (String) link.get("href"));
		}
		return file;
	}
	
	/**
	 * Create and returns a folder based on a JSON object.
	 * @param object JSONObject
	 * @return Folder
	 */
	protected Folder parseFolderFromJSONObject(JSONObject object) {
		// A null object gives an empty Folder. "line" is converted with String.valueOf, so a
		// number becomes its text and a missing value becomes "null".
		Folder folder = new Folder();
		if (object != null) {
			folder.setName((String) object.get("name"));
			folder.setLine(String.valueOf(object.get("line")));
			folder.setCreationDate((String) object.get("creation_date"));
			folder.setLanguage((String) object.get("language"));
			folder.setModificationDate((String) object.get("modification_date"));
			folder.setVersion((String) object.get("version"));
			JSONArray arrayLinks = (JSONArray) object.get("links");
			Iterator<JSONObject> iterator = arrayLinks.iterator();
			while(iterator.hasNext()){
				JSONObject link= iterator.next();
				folder.getLinks().put((String) link.get("rel"), (String) link.get("href"));
			}
		}		
		return folder;
	}
	/**
	 * Creates a JSON object based on a contract file.
	 * @param file ContractFile
	 * @return JSONObject
	 */
	protected JSONObject parseToJSONObject(ContractFile file) {
		// A null file gives an empty JSON object, and null fields are sent as JSON nulls.
		JSONObject object = new JSONObject();
		if (file != null) {
			object.put("name", file.getName());
			object.put("code", file.getCode());
			object.put("entry_date", file.getEntryDate());
			object.put("language", file.getLanguage());
			object.put("subject", file.getSubject());
		}
		return object;
	}
	
	/**
	 * Creates a JSON object based on a contract file, its procedure data and the procedure URI.
	 * @param file ContractFile
	 * @param procedureData JSONObject Procedure data.
	 * @param procedureUri String Procedure URI.
	 * @return JSONObject
	 */
	protected JSONObject parseFileProcedureToJSONObject(ContractFile file, JSONObject procedureData, String procedureUri) {
		// Like parseToJSONObject, but also embeds the procedure data as "field_groups" and links
		// the procedure under the "procedure" rel.
		JSONObject object = new JSONObject();
		if (file != null) {
			object.put("name", file.getName());
			object.put("code", file.getCode());
			object.put("entry_date", file.getEntryDate());
			object.put("language", file.getLanguage());
			object.put("subject", file.getSubject());
			object.put("field_groups", procedureData);
			JSONArray  arrayLinks = new JSONArray();
			JSONObject objectLink = new JSONObject();
			objectLink.put("rel", "procedure");
			objectLink.put("href", procedureUri);
			arrayLinks.add(objectLink);
			object.put("links", arrayLinks);
		}
		return object;
	}
}
