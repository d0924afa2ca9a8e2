package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.Province;
import es.jalvivia.gestionaclient.domain.RoadType;
import es.jalvivia.gestionaclient.exception.GestionaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 *         Client to interact with GESTIONA, sending an access token
 *         with every request.
 * 
 * 
 */
public class GestionaTokenClient extends GestionaClient {

	// Attributes
	private final String accessToken;

	// Services
	private RegistryService registryService = new RegistryService(this);
	/**
	 * Like the registry service above, these services get a reference to this client before its
	 * constructor body has run, so the access token is still null at that point.
	 */
	private ContractFileService contractFileService = new ContractFileService(this);
	private CircuitService circuitService = new CircuitService(this);
	private ThirdService thirdService = new ThirdService(this);
	private UserService userService = new UserService(this);
	private ProcedureService procedureService = new ProcedureService(this);
	private BusService busService = new BusService(this);
	
	/**
	 * Initializes a new instance of GestionaTokenClient.
	 * 
	 * @param sUrl
	 *            The url of the GESTIONA's REST server.
	 * @param sAccessToken
	 *            The access token that was previously obtained to work with
	 *            GESTIONA.
	 * @param proxyUrl The proxy url
	 * @param proxyPort The proxy port
	 * @throws GestionaException
	 *             Thrown when resources cannot be loaded from passed url.
	 */
	public GestionaTokenClient(String sUrl, String sAccessToken, String proxyUrl, int proxyPort) throws GestionaException {
		// Field initializers, including the services built with this, run after this super call
		// but before the token is assigned below. Service constructors must therefore not read
		// getAccessToken().
		super(sUrl, proxyUrl, proxyPort);
		accessToken = sAccessToken;
	}

	/**
	 * Initializes a new instance of GestionaTokenClient with custom resources.
	 * 
	 * @param sUrl
	 *            The url of the GESTIONA's REST server.
	 * @param sAccessToken
	 *            The access token that was previously obtained to work with
	 *            GESTIONA.
	 * @param customResources
	 *            Custom resources to override default ones.
	 * @param proxyUrl The proxy url
	 * @param proxyPort The proxy port
	 * @throws GestionaException
	 *             Thrown when resources cannot be loaded from passed url.
	 */
	public GestionaTokenClient(String sUrl, String sAccessToken, String proxyUrl, int proxyPort,
			HashMap<String, String> customResources) throws GestionaException {
		// Same order as the other constructor: the services already exist when the token is
		// stored.
		super(sUrl, proxyUrl, proxyPort, customResources);
		accessToken = sAccessToken;
	}

	/**
	 * @return The access token that was obtained before.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @return The circuit Service
	 */
	public CircuitService getCircuitService() {
		return circuitService;
	}
	
	/**
	 * Sets the CircuitService
	 * @param circuitService The circuit service
	 */
	public void setCircuitService(CircuitService circuitService){
		this.circuitService = circuitService;
	}

	
	/**
	 * @return the ContractFileService
	 */
	public ContractFileService getContractFileService() {
		return contractFileService;
	}

	/**
	 * Sets the ContractFileService
	 * @param contractFileService The contract file Service
	 */
	public void setContractFileService(ContractFileService contractFileService){
		this.contractFileService = contractFileService;
	}
	
	/**
	 * @return The RegistryService
	 */
	public RegistryService getRegistryService() {
		return registryService;
	}

	/**
	 * Sets the RegistryService
	 * @param registryService The Registry Service
	 */
	public void setRegistryService(RegistryService registryService){
		this.registryService = registryService;
	}
	
	/**
	 * @return The ThirdService
	 */
	public ThirdService getThirdService() {
		return thirdService;
	}

	/**
	 * Sets the ThirdService
	 * @param thirdService The Third Service
	 */
	public void setThirdService(ThirdService thirdService){
		this.thirdService = thirdService;
	}
	
	/**
	 * @return The userService
	 */
	public UserService getUserService() {
		return userService;
	}

	/**
	 * Sets the UserService
	 * @param userService The User Service
	 */
	public void setUserService(UserService userService){
		this.userService = userService;
	}

	/**
	 * @return The ProcedureService
	 */
	public ProcedureService getProcedureService() {
		return procedureService;
	}

	/**
	 * Sets the ProcedureService
	 * @param procedureService The procedure Service
	 */
	public void setProcedureService(ProcedureService procedureService){
		this.procedureService = procedureService;
	}

	/**
	 * @return The BusService
	 */
	public BusService getBusService() {
		return busService;
	}
	
	/**
	 * @param filter
	 *            The filter to be used in the query.
	 * @param resourceType
	 *            The resource type that is required.
	 * @return The response with the resulting data.
	 * @throws GestionaException
	 *             Thrown when any error has occurred.
	 */
	@SuppressWarnings("deprecation")
	protected InnerResponse executeQueryFiltered(JSONObject filter, String resourceType) throws GestionaException {

		GetMethod getRequest = null;
		int statusCode = 0;
		InnerResponse response = new InnerResponse();
		InputStreamReader reader = null;
		JSONObject jsonObject = null;
		byte[] encodedBytes = null;
		
		if (filter != null) {
			// The filter travels as Base64 of its JSON text in the filter-view query parameter.
			// getBytes() uses the platform default charset. A null filter sends the bare resource
			// URL with no query string.
			encodedBytes = Base64.encodeBase64(filter.toJSONString().getBytes());
		}
		if (encodedBytes != null) {
			// The resource URL is looked up by resource type in the resources map. The type must
			// be a key there, or the request URL starts with "null".
			getRequest = new GetMethod(this.getResources().get(resourceType) + "?filter-view=" + new String(encodedBytes));
		} else {
			getRequest = new GetMethod(this.getResources().get(resourceType));
		}

		// Every request in this class sends the token in this header. It is the only credential
		// attached.
		getRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);

		try {
			statusCode = this.getHttpClient().executeMethod(getRequest);
			response.setStatus(statusCode);
			// The status is not checked here, so an error body is parsed too and stored as the
			// result. The caller has to inspect getStatus().
			if (getRequest.getResponseBodyAsStream() != null) {
				reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
				jsonObject = (JSONObject) this.getParser().parse(reader);
				response.setResult(jsonObject);
			}
		} catch (HttpException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (IOException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (ParseException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} finally {
			// Runs on success and on failure, handing the connection back to the HttpClient before
			// the response or exception leaves.
			getRequest.releaseConnection();
		}

		return response;
	}

	/**
	 * Obtains the JSON Data from the specified URI.
	 * 
	 * @param uri
	 *            The URI to get the data.
	 * @return The response that contains the data.
	 * @throws GestionaException
	 */
	@SuppressWarnings("deprecation")
	protected InnerResponse getObjectFromUri(String uri) throws GestionaException {

		GetMethod getRequest = null;         // The get request to obtain the data
		int statusCode = 0;                  // Http Status Code
		InnerResponse response = new InnerResponse();   // The response to return
		InputStreamReader reader = null;     // The stream reader
		JSONObject jsonObject = null;        // The JSON response
	

		getRequest = new GetMethod(uri);
		getRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
		try {
			// Execute the request
			statusCode = this.getHttpClient().executeMethod(getRequest);
			response.setStatus(statusCode);
			
			// A 403 also carries a JSON body, which is parsed so the caller can read the server's
			// error. For other statuses the result stays null.
			if ((statusCode == HttpServletResponse.SC_OK) || (statusCode == HttpServletResponse.SC_FORBIDDEN)) {
				reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
				jsonObject = (JSONObject) this.getParser().parse(reader);
				response.setResult(jsonObject);
			}
		} catch (UnsupportedEncodingException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (IOException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (ParseException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} finally {
			getRequest.releaseConnection();
		}

		return response;
	}

	/**
	 * Obtains the file from the specified URI.
	 * 
	 * @param uri
	 *            The URI to get the data.
	 * @return The downloaded file.
	 * @throws GestionaException
	 */
	@SuppressWarnings("deprecation")
	protected File getFileFromUri(String uri) throws GestionaException {

		GetMethod getRequest = null;         // The get request to obtain the data
		String extension = null;             // The extension to include the file name
		File file = null;                    // The file to return
		int statusCode = 0;                  // Http Status Code
		InnerResponse response = new InnerResponse();   // The response containing status and error messages
		String mimeType = null;              // The document mime type   
		String name = "document";            // The file name to use
		
		// The token header goes on the download as well. Without it the file request is sent
		// unauthenticated.
		getRequest = new GetMethod(uri);
		getRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
		/* Well known mime-type list. */
		final Map<String, String> mimeTypeExtension = new HashMap<String, String>();

		mimeTypeExtension.put("application/vnd.oasis.opendocument.text", "odt");
		mimeTypeExtension.put("application/msword", "doc");
		mimeTypeExtension.put("application/pdf", "pdf");
		mimeTypeExtension.put("application/vnd.ms-excel", "xls");

		try {
			// Obtains the file
			statusCode = this.getHttpClient().executeMethod(getRequest);
			response.setStatus(statusCode);
			
			// Try to create a file with the downloaded file
			if (statusCode == HttpServletResponse.SC_OK) {
				Header[] headers = getRequest.getResponseHeaders();

				for (Header header : headers) {
					if (header.getName().equalsIgnoreCase("Content-Type")) {
						mimeType = header.getValue();
					} else if (header.getName().equalsIgnoreCase("Content-Disposition")) {
						// Everything after the first '=' of Content-Disposition is taken as the
						// name and reduced to its last path segment. If several such headers
						// arrive, the last one wins. Without the header the name stays "document".
						name = fileBaseName(header.getValue().substring(header.getValue().indexOf("=") + 1));
					}
				}

				// A missing Content-Type leaves mimeType null, and an unlisted type is not a key
				// either. Both fall back to "doc". For example, "application/pdf" with the name
				// "act" gives "act.pdf".
				if (mimeTypeExtension.containsKey(mimeType)) {
					extension = mimeTypeExtension.get(mimeType);
				} else {
					extension = "doc";
				}

				// The path is relative, so the file lands in the process working directory. An
				// existing file with the same name is overwritten.
				file = new File(name + "." + extension);
				InputStream is = getRequest.getResponseBodyAsStream();
				try (FileOutputStream fos = new FileOutputStream(file)) {
					int read = 0;
					byte[] bytes = new byte[1024];

					// Copies in 1024-byte chunks until read() returns -1, writing only the bytes
					// actually read in each pass.
					while ((read = is.read(bytes)) != -1) {
						fos.write(bytes, 0, read);
					}
				}
				is.close();
			} else {
				// A refused or failed download is thrown, so that no error body is kept as the file.
				throw new GestionaException(statusCode, getRequest.getStatusText(), null);
			}

		} catch (UnsupportedEncodingException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (IOException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} finally {
			getRequest.releaseConnection();
		}

		// Only a 200 gets here, with the file written.
		return file;
	}

	/**
	 * Returns the last path segment of the given name, so that the file is
	 * always created in the working directory.
	 * 
	 * @param value
	 *            The name received from the server.
	 * @return The name without any directory part.
	 */
	private static String fileBaseName(String value) {
		// Cuts after the last '/' or '\\', whichever comes later. For example, "a/b\\c.pdf" gives
		// "c.pdf". With neither character present, both indexes are -1 and the whole value is
		// kept.
		String base = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
		// An empty, "." or ".." segment would name a directory rather than a file, so the fixed
		// name is used instead.
		if (base.length() == 0 || ".".equals(base) || "..".equals(base)) {
			return "document";
		}
		return base;
	}

	
	/**
	 * Creates the specified resource.
	 * 
	 * @param uri
	 *            The resource URI
	 * @param entity
	 *            The entity to send.
	 * @param resourceType
	 *            The resource to create.
	 * @param extraHeaders The extra headers required for the request
	 * @return The response with the status, message, location and data.
	 */
	protected InnerResponse createObject(String uri, RequestEntity entity, String resourceType, HashMap<String, String> extraHeaders) {
		   
		int statusCode = 0;
		InnerResponse response = new InnerResponse();
		PostMethod postRequest = new PostMethod(uri);
		InputStreamReader reader = null;
		JSONObject jsonObject = null;

		postRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
		// An empty resourceType means no Content-Type header is added, leaving the entity's own
		// type to apply.
		if (!"".equals(resourceType)) {
			postRequest.addRequestHeader("Content-Type", resourceType);
		}
		
		// Add extra headers if any
		if (extraHeaders != null) {
			// Extra headers are added, not replaced, so a key that is already set is sent twice.
			for(Map.Entry<String, String> entry : extraHeaders.entrySet()) {
				postRequest.addRequestHeader(entry.getKey(), entry.getValue());
			}
		}

		try {
			// This method never throws. Transport, encoding and parse errors come back as status
			// 500 with the exception message.
			postRequest.setRequestEntity(entity);
			statusCode = this.getHttpClient().executeMethod(postRequest);
			response.setStatus(statusCode);
			
			switch (statusCode) {
			// On 201 the Location header is preferred. The body is parsed only when it is absent,
			// and in that case it must be a JSON object.
			case HttpServletResponse.SC_CREATED:
				response.setMessage(postRequest.getStatusText());
				if (postRequest.getResponseHeader("Location") != null) {
					response.setUri(postRequest.getResponseHeader("Location").getValue());
				} else {
					reader = new InputStreamReader(postRequest.getResponseBodyAsStream(), "UTF-8");
					jsonObject = (JSONObject) this.getParser().parse(reader);
					response.setResult(jsonObject);
				}
				break;
			case HttpServletResponse.SC_OK:
				response.setMessage(postRequest.getStatusText());
				if (postRequest.getResponseBodyAsStream() != null) {
					// On 200 a missing or non-JSON body is tolerated and leaves the result null.
					// Any exception from the parse or the cast is swallowed here.
					try {
						reader = new InputStreamReader(postRequest.getResponseBodyAsStream(), "UTF-8");
						jsonObject = (JSONObject) this.getParser().parse(reader);
						response.setResult(jsonObject);
					} catch (Exception exception) {
						// No data was sent
					}
				}
				if (postRequest.getResponseHeader("Location") != null) {
					response.setUri(postRequest.getResponseHeader("Location").getValue());
				}
				break;
			// For 403 the body must be a JSON object. Its "description" becomes the message.
			case HttpServletResponse.SC_FORBIDDEN:
				reader = new InputStreamReader(postRequest.getResponseBodyAsStream(), "UTF-8");
				jsonObject = (JSONObject) this.getParser().parse(reader);
				response.setResult(jsonObject);
				response.setMessage((String)jsonObject.get("description"));
				break;
			case HttpServletResponse.SC_BAD_REQUEST:
			case HttpServletResponse.SC_NOT_FOUND:
			case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
			case HttpServletResponse.SC_PRECONDITION_FAILED:
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				reader = new InputStreamReader(postRequest.getResponseBodyAsStream(), "UTF-8");
				jsonObject = (JSONObject) this.getParser().parse(reader);
				response.setResult(jsonObject);
				response.setMessage((String)jsonObject.get("description"));
				break;
			// Any other status keeps only the status code, with no message and no result.
			default:
				break;
			}
		} catch (UnsupportedEncodingException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (HttpException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (IOException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (ParseException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} finally {
			postRequest.releaseConnection();
		}
		return response;
	}
	
	
	/**
	 * Puts the specified resource.
	 * 
	 * @param uri
	 *            The resource URI
	 * @param entity
	 *            The entity to send.
	 * @param resourceType
	 *            The resource to put.
	 * @param extraHeaders The extra headers required for the request
	 * @return The response with the status, message, location and data.
	 */
	protected InnerResponse putObject(String uri, RequestEntity entity, String resourceType, HashMap<String, String> extraHeaders) {
		int statusCode = 0;
		InnerResponse response = new InnerResponse();
		PutMethod putRequest = new PutMethod(uri);
		InputStreamReader reader = null;
		JSONObject jsonObject = null;

		putRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
		if (!"".equals(resourceType)) {
			putRequest.addRequestHeader("Content-Type", resourceType);
		}

		// Add extra headers if any
		if (extraHeaders != null) {
			for(Map.Entry<String, String> entry : extraHeaders.entrySet()) {
				putRequest.addRequestHeader(entry.getKey(), entry.getValue());
			}
		}

		try {
			// Same contract as createObject: failures are reported as status 500 inside the
			// response, never thrown.
			putRequest.setRequestEntity(entity);
			statusCode = this.getHttpClient().executeMethod(putRequest);
			response.setStatus(statusCode);
		
			switch (statusCode) {
			// On 200 a Location header takes the place of the body. Without one, the body must
			// parse as a JSON object.
			case HttpServletResponse.SC_OK:
				if (putRequest.getResponseHeader("Location") != null) {
					response.setUri(putRequest.getResponseHeader("Location").getValue());
				} else {
					reader = new InputStreamReader(putRequest.getResponseBodyAsStream(), "UTF-8");
					jsonObject = (JSONObject) this.getParser().parse(reader);
					response.setResult(jsonObject);
				}
				break;
			case HttpServletResponse.SC_BAD_REQUEST:
			case HttpServletResponse.SC_FORBIDDEN:
			case HttpServletResponse.SC_NOT_FOUND:
			case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
			case HttpServletResponse.SC_PRECONDITION_FAILED:
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				// For error statuses the message is the HTTP reason phrase, unlike createObject,
				// which uses the body's "description".
				response.setMessage(putRequest.getStatusText());
				reader = new InputStreamReader(putRequest.getResponseBodyAsStream(), "UTF-8");
				jsonObject = (JSONObject) this.getParser().parse(reader);
				response.setResult(jsonObject);
				break;
			// 204 has no body, so nothing beyond the status is recorded.
			case HttpServletResponse.SC_NO_CONTENT:
				break;
			default:
				// Any status not listed above, for example 201, keeps the raw body text as the
				// message.
				response.setMessage(putRequest.getResponseBodyAsString());
				break;
			}
		} catch (UnsupportedEncodingException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (HttpException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (IOException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (ParseException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} finally {
			putRequest.releaseConnection();
		}
		
		return response;
	}
	
	/**
	 * Deletes the resource at the specified URI.
	 * 
	 * @param uri
	 *            The resource URI
	 * @return The response with the status and message.
	 * @throws GestionaException
	 */
	protected InnerResponse deleteObjectFromUri(String uri) throws GestionaException {

		DeleteMethod deleteRequest = new DeleteMethod(uri);   // The request to execute
		int statusCode = 0;                                   // The http response code
		InputStreamReader reader = null;                      // The stream reader
		JSONObject jsonObject = null;                         // The json object data
		InnerResponse response = new InnerResponse();                // The response to return
		
		deleteRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
		
		
		try {
			statusCode = this.getHttpClient().executeMethod(deleteRequest);
			response.setStatus(statusCode);
			
			// Success codes such as 200 or 204 go to the default branch, where the raw body text
			// becomes the message.
			switch (statusCode) {
			case HttpServletResponse.SC_BAD_REQUEST:
			case HttpServletResponse.SC_FORBIDDEN:
			case HttpServletResponse.SC_NOT_FOUND:
			case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
			case HttpServletResponse.SC_PRECONDITION_FAILED:
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				response.setMessage(deleteRequest.getStatusText());
				reader = new InputStreamReader(deleteRequest.getResponseBodyAsStream(), "UTF-8");
				jsonObject = (JSONObject) this.getParser().parse(reader);
				response.setResult(jsonObject);
				break;
			default:
				response.setMessage(deleteRequest.getResponseBodyAsString());
				break;
			}
		
		} catch (UnsupportedEncodingException exception) {
			// Unlike create and put, failures here are thrown as the shared GENERIC_QUERY_FAILED
			// exception.
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (IOException exception) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} catch (ParseException e) {
			throw GestionaException.GENERIC_QUERY_FAILED;
		} finally {
			deleteRequest.releaseConnection();
		}

		return response;
	}
			

	/**
	 * @return The roles of the current account.
	 * @throws GestionaException
	 *             Thrown when any error has occurred.
	 */
	@SuppressWarnings("deprecation")
	public List<String> getMyRoles() throws GestionaException {

		List<String> roles = new ArrayList<String>();
		GetMethod getRequest = null;
		int statusCode = 0;
		InnerResponse response = new InnerResponse();
		InputStreamReader reader = null;
		JSONArray jsonArray = null;
		JSONObject jsonObject = null;
		
		try {
			getRequest = new GetMethod(this.getResources().get("vnd.gestiona.myaccount.roles"));
			getRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
			statusCode = this.getHttpClient().executeMethod(getRequest);
			response.setStatus(statusCode);
			
			// Only 200 fills the list. The body must be a JSON array of strings, and a non-string
			// element fails the cast.
			if (statusCode == HttpServletResponse.SC_OK) { 
				if (getRequest.getResponseBodyAsStream() != null) {
					reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
					jsonArray = (JSONArray) this.getParser().parse(reader);
					
					if (jsonArray != null) {
						for (int index = 0; index < jsonArray.size(); index++) {
							roles.add((String) jsonArray.get(index));
						}
					}
				}
			} else {
				switch (statusCode) {
					case HttpServletResponse.SC_BAD_REQUEST:
					case HttpServletResponse.SC_FORBIDDEN:
					case HttpServletResponse.SC_NOT_FOUND:
					case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
					case HttpServletResponse.SC_PRECONDITION_FAILED:
					case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
						response.setMessage(getRequest.getStatusText());
						reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
						jsonObject = (JSONObject) this.getParser().parse(reader);
						response.setResult(jsonObject);
						break;
					default:
						response.setMessage(getRequest.getResponseBodyAsString());
						break;
				}

				// Any non-200 status ends in a GestionaException carrying the status, the message
				// and, when present, the "details" array as JSON text.
				throw new GestionaException(
						response.getStatus(),
						response.getMessage(),
						(response.getResult() != null && response.getResult().get("details") instanceof JSONArray) ? ((JSONArray) response
								.getResult().get("details")).toJSONString() : null);
			}
		} catch (HttpException exception) {
			// Transport, encoding and parse errors are not thrown. The method then returns
			// whatever roles were collected so far, possibly none.
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (UnsupportedEncodingException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (IOException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (ParseException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} finally {
			if (getRequest != null) {
				getRequest.releaseConnection();
			}
		}
		
		return roles;
	}

	/**
	 * @return The provinces.
	 */
	@SuppressWarnings("deprecation")
	public List<Province> getProvinces() {

		List<Province> provinces = new ArrayList<Province>();
		GetMethod getRequest = null;
		int statusCode = 0;
		InnerResponse response = new InnerResponse();
		InputStreamReader reader = null;
		JSONArray jsonArray = null;
		
		try {
			// The body is parsed whatever the status, and must be a JSON object holding a
			// "content" array.
			getRequest = new GetMethod(this.getResources().get("vnd.gestiona.provinces"));
			getRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
			
			statusCode = this.getHttpClient().executeMethod(getRequest);
			response.setStatus(statusCode);
			
			if (getRequest.getResponseBodyAsStream() != null) {
				reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
				JSONObject content = (JSONObject) this.getParser().parse(reader);
				jsonArray = (JSONArray) content.get("content");
			}
			
			// Provinces are built only on 200 with a "content" array. Otherwise the list comes
			// back empty.
			if (statusCode == HttpServletResponse.SC_OK && jsonArray != null) {
				for(int index = 0 ; index < jsonArray.size() ; index++) {
					Province province = parseProvinceFromJSONObject((JSONObject)jsonArray.get(index));
					provinces.add(province);
				}
			}
		} catch (HttpException exception) {
			// Errors are absorbed here, so the caller gets an empty list rather than an exception.
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (UnsupportedEncodingException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (IOException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (ParseException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} finally {
			if (getRequest != null) {
				getRequest.releaseConnection();
			}
		}
		
		return provinces;
	}
	

	/**
	 * @return The road types.
	 * @throws GestionaException
	 *             Thrown when any error has occurred.
	 */
	@SuppressWarnings("deprecation")
	public List<RoadType> getRoadTypes() throws GestionaException {

		List<RoadType> roadTypes = new ArrayList<RoadType>();
		GetMethod getRequest = null;
		int statusCode = 0;
		InnerResponse response = new InnerResponse();
		InputStreamReader reader = null;
		JSONArray jsonArray = null;
		
		try {
			// The URL is built from the server URL rather than the resources map, so the server
			// URL must end with '/'.
			getRequest = new GetMethod(this.getServerUrl() + "thirds/address/types-road");
			getRequest.addRequestHeader("X-Gestiona-Access-Token", this.accessToken);
			
			statusCode = this.getHttpClient().executeMethod(getRequest);
			response.setStatus(statusCode);
			
			if (getRequest.getResponseBodyAsStream() != null) {
				reader = new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
				JSONObject content = (JSONObject) this.getParser().parse(reader);
				response.setResult(content);
				// The body is kept as the result so that its "name", "details" and "description"
				// can feed the exception below.
				jsonArray = (JSONArray) content.get("content");
			}
			
			// The message falls back from the response message, to the body's "name", to
			// "Undefined". The details fall back from the "details" array as JSON text, to
			// "description", to null.
			if (statusCode != HttpServletResponse.SC_OK || jsonArray == null) {
		
				// Throws the gestiona exception
				throw new GestionaException(
						response.getStatus(),
						response.getMessage() != null ? response.getMessage() : 
							(response.getResult() != null && response.getResult().get("name") instanceof String) ? (String)response.getResult().get("name") : "Undefined",
						(response.getResult() != null && response.getResult().get("details") instanceof JSONArray) ? ((JSONArray) response
								.getResult().get("details")).toJSONString() :
									(response.getResult() != null && response.getResult().get("description") instanceof String) ? (String) response.getResult().get("description") : null);
			}
			
			for(int index = 0 ; index < jsonArray.size() ; index++) {
				RoadType roadType = parseRoadTypeFromJSONObject((JSONObject)jsonArray.get(index));
				roadTypes.add(roadType);
			}
		} catch (HttpException exception) {
			// Only transport and parse errors are absorbed here and give an empty or partial list.
			// The status check above still throws.
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (UnsupportedEncodingException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (IOException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} catch (ParseException exception) {
			response.setStatus(500);
			response.setMessage(exception.getMessage());
		} finally {
			if (getRequest != null) {
				getRequest.releaseConnection();
			}
		}
		
		return roadTypes;
	}

	/**
	 * @param jsonParsed
	 *            The jsonObject containing the province data.
	 * @return The province.
	 */
	protected Province parseProvinceFromJSONObject(JSONObject jsonParsed) {

		Province province = new Province();

		if (jsonParsed != null) {
			if (jsonParsed.get("code") != null) {
				// Each field is copied only when present, and must be a JSON string. A numeric
				// "version" would fail the cast.
				province.setCode((String) jsonParsed.get("code"));
			}
			if (jsonParsed.get("name") != null) {
				province.setName((String) jsonParsed.get("name"));
			}
			if (jsonParsed.get("version") != null) {
				province.setVersion((String) jsonParsed.get("version"));
			}
			if (jsonParsed.get("links") != null) {

				JSONArray links = (JSONArray) jsonParsed.get("links");
				JSONObject link;

				for (@SuppressWarnings("unchecked")
				Iterator<JSONObject> iterator = links.iterator(); iterator.hasNext();) {
					link = iterator.next();
					// Links are keyed by "rel". If a rel repeats, the later href replaces the
					// earlier one.
					province.getLinks().put((String) link.get("rel"), (String) link.get("href"));
				}
			}
		}

		return province;
	}
	
	/**
	 * @param jsonParsed
	 *            The jsonObject containing the roadType data.
	 * @return The road type.
	 */
	protected RoadType parseRoadTypeFromJSONObject(JSONObject jsonParsed) {

		RoadType roadType = new RoadType();

		if (jsonParsed != null) {
			if (jsonParsed.get("code") != null) {
				roadType.setCode((String) jsonParsed.get("code"));
			}
			if (jsonParsed.get("description") != null) {
				roadType.setDescription((String) jsonParsed.get("description"));
			}
		}

		return roadType;
	}

	/**
	 * Checks if there is a service in the specified uri.
	 * 
	 * @return True if the server is actually running in the specified uri,
	 *         otherwise false.
	 */
	public static boolean testServerUrl(String url) throws GestionaException {

		// A fresh HttpClient is used here, with none of this client's proxy settings, because the
		// method is static.
		HttpClient httpClient = new HttpClient();
		// The URL is concatenated directly, so it must end with '/', or the path runs into the
		// last segment.
		GetMethod getRequest = new GetMethod(url + "support/hello");
		int statusCode = 0;
		boolean test = false;

		try {
			statusCode = httpClient.executeMethod(getRequest);
		} catch (HttpException exception) {
			throw GestionaException.GENERIC_INIT_RESOURCES;
		} catch (IOException exception) {
			throw GestionaException.GENERIC_INIT_RESOURCES;
		}

		// Only an exact 200 counts as a running server. Any other status returns false, while I/O
		// failures throw.
		if (statusCode == HttpServletResponse.SC_OK) {
			test = true;
		}

		return test;
	}
}
