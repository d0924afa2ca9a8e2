package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.Response;
import es.jalvivia.gestionaclient.exception.GestionaException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/****
 * Autoamatización extensibilidad - conectores
 *
 */
public class GestionaAddonClient extends GestionaClient {

    /**
     * Token de conexión Add-on - Proporcionado
     * en el momento de su publicación
     */
    private final String addonToken;

    /**
     * Constructor
     * @param sUrl Prefijo de url cliente a Gestiona
     * @param sAddonToken Token de conexión del Add-on
     * @param proxyUrl URL proxy de cliente para salida a Gestiona
     * @param proxyPort Puerto proxy de cliente para salida a Gestiona
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
    public GestionaAddonClient(String sUrl, String sAddonToken,String proxyUrl, int proxyPort) throws GestionaException{
        // The parent constructor fetches the resource map from the server URL before the token is
        // stored.
        super(sUrl,proxyUrl,proxyPort);
        addonToken=sAddonToken;
    }    

    /**
     * Constructor. Establece los recursos url '^/api/vnd.iorg.module' en lugar de
     * obtenerlos dinamicamente invocando a la url base.
     * @param sUrl Prefijo de url cliente a Gestiona
     * @param sAddonToken Token de conexión del Add-on
     * @param proxyUrl URL proxy de cliente para salida a Gestiona
     * @param proxyPort Puerto proxy de cliente para salida a Gestiona
     * @param resources Recursos api
     * @throws GestionaException
     */
    public GestionaAddonClient(String sUrl,String sAddonToken,String proxyUrl,int proxyPort,HashMap<String,String> resources) throws GestionaException{
        // The resources map is used as given, so no call is made to the base URL during
        // construction.
        super (sUrl,proxyUrl,proxyPort,resources);
        // The add-on token passed here is the one sent as the add-on token header on every
        // request.
        addonToken=sAddonToken;
    }

    /**
     * Get addon token
     * @return la cadena con el token del addon
     */
    public String getAddonToken() {
        return addonToken;
    }

    /**
     * Crea (si corresponde) nueva autorización para un Adddon. Retorna la url y el estado
     *
     * @return
     */
    public Response createAuthorization(){

        int statusCode = 0;
        InnerResponse response = new InnerResponse();
        HttpClient client = getHttpClient();
        // The URL is looked up under "vnd.gestiona.addon.authorizations" in the resource map
        // loaded at construction.
        PostMethod postRequest = new PostMethod(getResources().get("vnd.gestiona.addon.authorizations"));
        InputStreamReader reader = null;
        JSONObject jsonObject = null;

        // Cabeceras
        postRequest.addRequestHeader("X-Gestiona-Addon-Token",this.addonToken);

        try {

            // Status codes outside the switch keep only the status; the message, URI and result
            // are left empty.
            statusCode = client.executeMethod(postRequest);
            response.setStatus(statusCode);

            //Switch code
            switch(statusCode){

                case 201: response.setMessage(postRequest.getStatusText());
                    if (postRequest.getResponseHeader("Location")!=null){
                        // When the server returns a Location header, the response carries that URI
                        // instead of a parsed body.
                        response.setUri(postRequest.getResponseHeader("Location").getValue());
                    }else{
                        // Only show when header location is not provided
                        reader=new InputStreamReader(postRequest.getResponseBodyAsStream(), "UTF-8");
                        // The body must be a JSON object; a parse failure becomes status 500 with
                        // the parser message.
                        jsonObject = (JSONObject)getParser().parse(reader);
                        response.setResult(jsonObject);
                    }
                    break;
                case 400: // BAD REQUEST
                case 405: // NOT ALLOWED
                case 412: // PRECONDITION FAILED
                // For these client errors the raw body text becomes the message, and no JSON
                // parsing is done.
                case 403: response.setMessage(postRequest.getResponseBodyAsString()); break;
                case 500: response.setMessage(postRequest.getStatusText());
                    reader=new InputStreamReader(postRequest.getResponseBodyAsStream(), "UTF-8");
                    jsonObject = (JSONObject)getParser().parse(reader);
                    response.setResult(jsonObject);
                    break;
            } // End switch case

        } catch (UnsupportedEncodingException exception){
            // Every transport or parse failure is folded into status 500 with the exception
            // message instead of being thrown, so callers only need to check the Response.
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (HttpException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (IOException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (ParseException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        }  finally {
            // Free the connection
            postRequest.releaseConnection();
        } //End try

        // A Response is always returned, even after a failure.
        return new Response (response);


    } // End method

    /**
     * Consulta el estado de la activaciónn/autorización de un Addon
     *
     * @return
     */
    public Response getAuthorizationStatus(String uri){

        int statusCode = 0;
        InnerResponse response = new InnerResponse();
        HttpClient client = getHttpClient();
        // The caller supplies the full URI, usually the Location returned by createAuthorization.
        GetMethod getRequest = new GetMethod(uri);
        InputStreamReader reader = null;
        JSONObject jsonObject = null;

        // Cabeceras
        getRequest.addRequestHeader("X-Gestiona-Addon-Token",this.addonToken);

        try {

            statusCode = client.executeMethod(getRequest);
            response.setStatus(statusCode);

            //Switch code
            switch(statusCode){

                case 200:  response.setMessage(getRequest.getStatusText());
                    if (getRequest.getResponseHeader("Location")!=null){
                        response.setUri(getRequest.getResponseHeader("Location").getValue());
                    } else{
                        reader=new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
                        jsonObject = (JSONObject)getParser().parse(reader);
                        response.setResult(jsonObject);
                    }
                    break;
                case 400: // BAD REQUEST
                case 405: // NOT ALLOWED
                case 403: // ACCESS DENIED
                case 404: // NOT FOUND
                    response.setMessage(getRequest.getStatusText()); break;
                case 401:  // No autorizado (Esta Activación recursos?)
                    response.setMessage(getRequest.getStatusText());
                    // A 401 may still carry a Location header, which is kept so the caller can
                    // follow it.
                    if (getRequest.getResponseHeader("Location")!=null){
                        response.setUri(getRequest.getResponseHeader("Location").getValue());
                    }
                    break;
                case 500: response.setMessage(getRequest.getStatusText());
                    reader=new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
                    jsonObject = (JSONObject)getParser().parse(reader);
                    response.setResult(jsonObject);
                    break;
            } // End switch case

        } catch (UnsupportedEncodingException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (HttpException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (IOException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (ParseException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        }  finally {
            // Free the connection
            getRequest.releaseConnection();
        } //End try

        return new Response (response);

    } // End methods

    /**
     * Devuelve la lista de dominios o nodos de uno o más orígenes de un Addon
     *
     * @return
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
    public List<String> getAddonPools() throws GestionaException{

        // List of pools
        List<String> pools = new ArrayList<String>();
        // Http status code
        int statusCode = 0;
        InnerResponse response = new InnerResponse();
        HttpClient client = getHttpClient();
        // The add-on document is found under the "vnd.gestiona.addon" resource; its links point to
        // the pools endpoint.
        GetMethod getRequest = new GetMethod(getResources().get("vnd.gestiona.addon"));
        InputStreamReader reader = null;
        JSONObject jsonObject = null;
        JSONParser parser = new JSONParser();
        String poolsUri=null;

        // Cabeceras
        getRequest.addRequestHeader("X-Gestiona-Addon-Token",this.addonToken);

        try {

            statusCode = client.executeMethod(getRequest);
            response.setStatus(statusCode);

            if (statusCode==200){

                reader=new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
                jsonObject = (JSONObject) parser.parse(reader);

                // Obtener el array de la propiedad 'links'
                JSONArray links = (JSONArray) jsonObject.get("links");

                // Cada elemento del array es un objeto de la clave 'links'
                Iterator<JSONObject> iterator = links.iterator();
                while (iterator.hasNext()){
                    // Por cada elemento del array se obtiene
                    JSONObject link = iterator.next();
                    // Se busca el enlace con 'rel' igual a 'pools'
                    if ("pools".equals((String)link.get("rel"))){
                        poolsUri=(String)link.get("href");
                        // Only the first link whose rel is "pools" is used.
                        break;
                    }
                }

                // When no pools link exists the method returns an empty list instead of failing.
                if (poolsUri!=null){

                    // The first request is released before its reference is replaced by the second,
                    // which the finally block releases.
                    getRequest.releaseConnection();
                    getRequest = new GetMethod(poolsUri);
                    // Cabecera x-gestiona-addon-token
                    getRequest.addRequestHeader("X-Gestiona-Addon-Token",this.addonToken);

                    statusCode = client.executeMethod(getRequest);
                    if (statusCode==200){

                        JSONArray jsonArray=null;

                        if (getRequest.getResponseBodyAsStream()!=null){
                            reader=new InputStreamReader(getRequest.getResponseBodyAsStream(), "UTF-8");
                            // The pools body must be a JSON array of objects, and only each
                            // object's "href" is collected.
                            jsonArray = (JSONArray) getParser().parse(reader);
                        }

                        if (jsonArray!=null){
                            for (int index=0;index<jsonArray.size();index++){
                                jsonObject = (JSONObject)jsonArray.get(index);
                                pools.add((String) jsonObject.get("href"));
                            }
                        }
                    }

                }

            } else {
                // A non-200 on the first request is thrown to the caller. Transport and parse
                // errors below are caught instead, and whatever pools were gathered are returned.
                throw new GestionaException (statusCode,"errors.addon.notfound");
            }

        } catch (UnsupportedEncodingException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (HttpException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (IOException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        } catch (ParseException exception){
            response.setStatus(500);
            response.setMessage(exception.getMessage());

        }  finally {
            // Free the connection
            getRequest.releaseConnection();
        } //End try

        return pools;

    } //End addon

    /**
     * Test addon by url. If http code is not 200, throws GestionaException
     * exception, otherwise returns true.
     * @param url Url de prueba
     * @return True si responde correctamente.
     * @throws GestionaException
     */
    public boolean testAddon(String url) throws GestionaException{

        // The client's own HttpClient, so that the proxy set up in the constructor applies.
        HttpClient httpClient = getHttpClient();
        GetMethod getRequest = new GetMethod(url+"support/hello/addon");
        getRequest.addRequestHeader("X-Gestiona-Addon-Token",this.addonToken);
        int statusCode = 0;
        boolean test = false;

        try {
            statusCode = httpClient.executeMethod(getRequest);
        } catch (HttpException exception){
           // Network failures are reported as the shared init-resources exception, not with the
           // status code.
           throw GestionaException.GENERIC_INIT_RESOURCES;
        } catch (IOException exception){
            throw GestionaException.GENERIC_INIT_RESOURCES;
        } finally {
            // Free the connection
            getRequest.releaseConnection();
        }

        if (statusCode==200){
            test=true;
        }else{
            throw new GestionaException(statusCode,"errors.generic.unexpected");
        }

        return test;
    }

} //End class
