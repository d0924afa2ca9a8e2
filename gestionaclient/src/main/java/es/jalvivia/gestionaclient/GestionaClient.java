package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.exception.GestionaException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/****
 * Cliente Gestiona.
 *
 */
public abstract class GestionaClient {

	/**
	 * Prefijo de url cliente a Gestiona
	 */
	private final String serverUrl;

	/**
	 * Cliente http (Apache Commons)
	 */
	private final HttpClient httpClient;

	/**
	 * Mapeo de url relativas de recursos obtenidas tras inicio cliente
	 */
	private HashMap<String,String> resources;

	/**
	 * Parseo de cadenas JSON (Biblioteca Json-simple)
	 */
	private final JSONParser parser;

   /**
    * Constructor
    *
    * @param sUrl Prefijo de url cliente a Gestiona
    * @param proxyUrl URL proxy de cliente para salida a Gestiona
    * @param proxyPort Puerto proxy de cliente para salida a Gestiona
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
	protected GestionaClient(String sUrl,String proxyUrl,int proxyPort) throws GestionaException {
      // Inicialización objetos http y parseo
      httpClient = new HttpClient();
      // The parser is shared by every request made through this client.
      parser = new JSONParser();
      resources = new HashMap<String,String>();

      // Almacenar indicadores
      serverUrl=sUrl;

      // Inicialiar host de proxy (opcional)
      if (proxyUrl!=null && !"".equals(proxyUrl) && proxyPort!=0){
          // A proxy is set only when both a host and a non-zero port are given; a null or empty
          // host, or port 0, means a direct connection.
          httpClient.getHostConfiguration().setProxy(proxyUrl, proxyPort);
      }

      // Buscar links e inicializar recursos
      initResources();
	}

    /**
     * Constructor
     *
     * @param sUrl Prefijo de url cliente a Gestiona
     * @param proxyUrl URL proxy de cliente para salida a Gestiona
     * @param proxyPort Puerto proxy de cliente para salida a Gestiona
     * @param resources
     * @throws GestionaException
     */
    protected GestionaClient(String sUrl,String proxyUrl, int proxyPort, HashMap<String, String> resources) throws GestionaException{
        // Inicialización objetos http y parseo
        httpClient = new HttpClient();
        parser = new JSONParser();

        // Almacenar indicadores
        serverUrl=sUrl;

        // Inicialiar host de proxy (opcional)
        if (proxyUrl!=null && !"".equals(proxyUrl) && proxyPort!=0){
            // The proxy applies only to the shared client; clients created elsewhere do not use
            // it.
            httpClient.getHostConfiguration().setProxy(proxyUrl, proxyPort);
        }

        // Establecer mapa de recursos para solicitar en cliente
        setResources(resources);
    }

    /**
     * Inicializa los recursos url '^/api/vnd.iorg.module' obtenidos enviando un
     * GET a la url principal de Gestiona
     * @return
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
	protected int initResources() throws GestionaException{

            // Código respuesta
            int statusCode = 0;
            // Solicitar recursos a la url principal
            GetMethod getRequest = new GetMethod(serverUrl);
            // Cabeceras
            getRequest.addRequestHeader("Content-Type","application/json; charset=UTF-8");

            // Any non-200 status is thrown with its status text and is not handled by the catches
            // below, which only turn transport and parse errors into the shared init-resources
            // exception.
            try {

                statusCode = httpClient.executeMethod(getRequest);
                //Si es distinto de 200, se produce error de estado cliente (inicialización)
                if (statusCode!=200){
                        throw new GestionaException(statusCode,getRequest.getStatusText());
                }

                // Lector
                // The response body is decoded as UTF-8 whatever charset the server declares.
                InputStreamReader reader=new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
                //Json
                Object readerContent = parser.parse( reader);

                // Su se ha leido info del 'readerContent' se procede a guardar en el
                // hashmap (Recursos url relativa).
                JSONObject jsonObject = (JSONObject) readerContent;

                // Obtener el array de la propiedad 'links'
                JSONArray links = (JSONArray) jsonObject.get("links");

                // Cada elemento del array es un objeto de la clave 'links'
                Iterator<JSONObject> iterator = links.iterator();
                // Each link adds a rel to href entry; when the same rel appears twice, the later
                // href wins. Links without a rel are stored under a null key.
                while (iterator.hasNext()){
                    // Por cada elemento del array se obtiene
                    JSONObject link = iterator.next();
                    // Cada objeto debe tener obligatoriamente la propiedad y
                    // valor 'rel' y 'href'.
                    resources.put((String)link.get("rel"), (String)link.get("href"));
                }

            } catch(HttpException exception) {
                throw GestionaException.GENERIC_INIT_RESOURCES;
            } catch (IOException exception) {
               throw GestionaException.GENERIC_INIT_RESOURCES;
            } catch (ParseException pe){
                throw GestionaException.GENERIC_INIT_RESOURCES;
            } finally {
                // Free the connection
                getRequest.releaseConnection();
            } // End try

            // Only 200 can be returned, because every other status throws first.
            return statusCode;

	} //End method



	/**
     * @return the serverUrl
     */
    protected String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * @return the httpClient
     */
    protected HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @return the parser
     */
    protected JSONParser getParser() {
        return parser;
    }
    
    
    
    /**
     * Get resources
     * @return the resources
     */
    public HashMap<String,String> getResources() {
        return resources;
    }

    /**
     * Set resources
     * @param resources the resources to set
     */
    public void setResources(HashMap<String,String> resources) {
        // The given map is kept by reference, so later changes made by the caller are seen by this
        // client, and a null leaves getResources() returning null.
        this.resources = resources;
    }
      
} //End class
