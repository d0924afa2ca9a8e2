/*
 * Deploys signature circuits on documents through the platform's REST API, and reads the signers,
 * validators, alert users, groups, circuit templates and official books those circuits refer to.
 * The lookup methods send a filtered query and then follow each reply's "next" link until no
 * further page remains. A 204 reply ends a lookup with what has been collected, and a 403 or any
 * other status becomes a GestionaException. The create*List builders turn those lookups into
 * rel/href/title maps, which are stored on a Circuit. parseToJSONObject (after
 * getJSONWithMandatoryFields for processed templates) serializes that Circuit, and it is sent
 * through createObject to the document's "circuit" link, where 201 yields the new circuit URI.
 * createAndAssignCustomCircuitToDocument chains upload, circuit setup and deployment, and deletes
 * the uploaded document if a GestionaException interrupts it.
 */
package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.Address;
import es.jalvivia.gestionaclient.domain.Circuit;
import es.jalvivia.gestionaclient.domain.ContractFile;
import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.Group;
import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.OfficialBook;
import es.jalvivia.gestionaclient.domain.Third;
import es.jalvivia.gestionaclient.domain.ThirdParty;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servicio implementado para Circuitos
 */
public class CircuitService {

    /**
     * Every REST call in this class goes through this one client, including the contract file and
     * third services reached through it, so all calls share its connection and credentials.
     */
    private final GestionaTokenClient localClient;
    
    /**
     * Binds the service to the client whose connection every later call uses; nothing else is
     * initialised, so the service holds no state besides this reference.
     */
    protected CircuitService(GestionaTokenClient client) {
        localClient = client;
    }
        
    /**
    * Genera una lista json para el paso de Firmantes al desplegar un circuito libre o personalizado
    * @param nifs es la lista de nifs de los que se recogera la lista de firmantes
    * @return Lista para desplegar el circuito
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<HashMap<String, String>> createCircuitSignerList(List <String> nifs) throws GestionaException {
        // Calls getAllowedSignersByNif once per NIF and keeps only the signers whose username
        // equals that NIF, ignoring case. For example, nifs ["12345678A"] with a reply holding
        // usernames "12345678A" and "112345678A" yields exactly one map. A null list gives an
        // empty list rather than null, and a NIF repeated in the input adds the same signer twice.
        List<User> signers = null;
        List<HashMap<String, String>> signersList = new ArrayList<>();
        if (nifs != null) {
            for (int i = 0; i < nifs.size(); i++) {
                // Each NIF runs a complete paginated query of its own, so the number of requests
                // grows with the number of NIFs and the number of pages each one returns.
                signers = getAllowedSignersByNif(nifs.get(i));
                
                if (signers != null) {
                    for (int index = 0;index < signers.size(); index++) {
                        // Only exact username matches pass. Each passing signer becomes {rel:
                        // signer-user, href: self link, title: username}, the same rel that
                        // assignFreeSignCircuitToDocumentWithSigners writes for its signers.
                        if (nifs.get(i).equalsIgnoreCase(signers.get(index).getUsername())) {
                            User signer = signers.get(index);
                            HashMap<String, String> signerMap = new HashMap<>();
                            signerMap.put("rel", "signer-user");
                            signerMap.put("href", signer.getLinks().get("self"));
                            signerMap.put("title", signer.getUsername());
                            signersList.add(signerMap);
                        }
                    }
                }
            }
        }
        return signersList;
    }
    
    /**
    * Genera una lista json para el paso de Validadores al desplegar un circuito libre o personalizado
    * @param nifs es la lista de nifs de los que se recogera la lista de validadores
    * @return Lista para desplegar el circuito
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<HashMap<String, String>> createCircuitValidatorList(List<String> nifs) throws GestionaException {
        // Follows the same steps as createCircuitSignerList, but queries getAllowedValidatorsByNif
        // and tags each map with rel "validator". createAndAssignCustomCircuitToDocument stores
        // the result through setValidators only when it is non-empty.
        List<User> validators = null;
        List<HashMap<String, String>> validatorsList = new ArrayList<>();
        if (nifs != null) {
            for (int i = 0; i < nifs.size(); i++) {
                validators = getAllowedValidatorsByNif(nifs.get(i));
                if (validators != null) {
                    for (int index = 0; index < validators.size(); index++) {
                        // As in the signer list, only exact matches on username are kept, ignoring
                        // case: the "username" filter also returns usernames that contain the NIF.
                        if (nifs.get(i).equalsIgnoreCase(validators.get(index).getUsername())) {
                            User validator = validators.get(index);
                            HashMap<String, String> validatorMap = new HashMap<>();
                            validatorMap.put("rel", "validator");
                            // href comes from the validator's "self" link. A User parsed without
                            // that link would put a null href into the map.
                            validatorMap.put("href", validator.getLinks().get("self"));
                            validatorMap.put("title", validator.getUsername());
                            validatorsList.add(validatorMap);
                        }
                    }
                }
            }
        }
        return validatorsList;
    }
    
    /**
    * Genera una lista json para el paso de Usuarios destinatarios al desplegar un circuito libre o personalizado
    * @param nifs es la lista de nifs de los que se recogera la lista de usuarios destinatarios
    * @return Lista para desplegar el circuito
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<HashMap<String, String>> createCircuitAlertableUserList(List<String> nifs) throws GestionaException {
        // Unlike the signer and validator builders, this adds every user returned, without
        // re-checking usernames. getAlertableUsersByNif already keeps only usernames equal to the
        // NIF (ignoring case). A null or empty string inside nifs, however, makes that call return
        // every alertable user, and all of them are added here.
        List<User> users = null;
        List<HashMap<String, String>> userList = new ArrayList<>();
        if (nifs != null) {
            for (int i = 0; i < nifs.size(); i++) {
                // Each call re-reads the whole alertable-user listing, so three NIFs read it three
                // times.
                users = getAlertableUsersByNif(nifs.get(i));
                if (users != null) {
                    for (int index = 0; index < users.size(); index++) {
                        User user = users.get(index);
                        HashMap<String, String> userMap = new HashMap<>();
                        userMap.put("rel", "user");
                        // Each entry becomes {rel: user, href: self link, title: username}, which
                        // createAndAssignCustomCircuitToDocument later merges with the group
                        // entries into the circuit's recipients.
                        userMap.put("href", user.getLinks().get("self"));
                        userMap.put("title", user.getUsername());
                        userList.add(userMap);
                    }
                }
            }
        }
        return userList;
    }
    
    /**
    * Genera una lista json para el paso de Grupos destinatarios al desplegar un circuito libre o personalizado
    * @param names es la lista de nombres de los que se recogera la lista de grupos
    * @return Lista para desplegar el circuito
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<HashMap<String, String>> createCircuitAlertableGroupList(List<String> names) throws GestionaException {
        // Resolves each name through getAlertableGroupsByName, which keeps whole-name matches
        // ignoring case, and maps every hit to {rel: group, href: self link, title: group name}.
        // An empty name string in the list adds every alertable group, and a null list returns an
        // empty list.
        List<Group> groups = null;
        List<HashMap<String, String>> groupList = new ArrayList<>();
        if (names != null) {
            for (int i=0; i < names.size(); i++) {
                groups = getAlertableGroupsByName(names.get(i));
                if (groups != null) {
                    for (int index = 0; index < groups.size(); index++) {
                        Group group = groups.get(index);
                        HashMap<String, String> groupMap = new HashMap<>();
                        groupMap.put("rel", "group");
                        groupMap.put("href", group.getLinks().get("self"));
                        // The title is the group's name, while user entries use the username, so
                        // the recipients list mixes both kinds of label.
                        groupMap.put("title", group.getName());
                        groupList.add(groupMap);
                    }
                }
            }
        }
        return groupList;
    }
    
    /**
    * Asigna un circuito a un documento
    * @param circuit es el circuito a desplegar en el documento
    * @param document es el documento en el que desplegaremos el circuito
    * @return Uri del circuito asignado
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public String assignGenericCircuitToDocument(Circuit circuit, Document document) throws GestionaException {
        // Serializes the circuit exactly as given: unlike getJSONWithMandatoryFields, no defaults
        // are added. The document must carry a "circuit" link, because that URI is the target of
        // the creation request.
        InnerResponse response = new InnerResponse();
        JSONObject jsoncircuit = parseToJSONObject(circuit);
        
        
        // The same media type is used for the request body and as the separate type argument of
        // createObject, so both describe the circuit JSON being sent.
        try {
            // Creamos y asignamos el circuito al documento
            response = localClient.createObject(
                    document.getLinks().get("circuit"),
                    new StringRequestEntity(
                            jsoncircuit.toJSONString(), 
                            "application/vnd.gestiona.circuits.template-filedoc+json", 
                            "UTF-8"
                    ),"application/vnd.gestiona.circuits.template-filedoc+json",
                    null
            );
            // Only 201 counts as success. Any other status becomes an exception carrying the
            // reply's status and message. When the result holds a "details" JSON array, its
            // serialized text is included; otherwise the third argument is null.
            if (response == null || response.getStatus() != 201) {
                throw new GestionaException(response.getStatus() ,response.getMessage(), 
                    response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() :null);   
            }

        } catch (UnsupportedEncodingException exception) {
            // The StringRequestEntity constructor declares UnsupportedEncodingException for its
            // charset name. Mapping it to the shared create-failure exception means callers only
            // ever handle GestionaException.
            throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
        }
        
        // The returned URI is the one in the creation reply, not the document's "circuit" link
        // used as the request target.
        return response.getUri();
    }
  
    /**
    * Sube el documento al expediente y le asigna un circuito personalizado
    * @param contractFile es el expediente al que se subira el documento
    * @param uploadFile es el fichero fisico que se subira al expediente
    * @param contractFileFolderUri es la carpeta a la que se subira el documento
    * @param validatorNifs es la lista de nifs de usuarios validadores del circuito
    * @param signerNifs es la lista de nifs de los usuarios firmantes del circuito
    * @param outputThirds es lista de interesados de salida del circuito
    * @param outputClassification es la clasificacion de los registros de salida del circuito
    * @param deliveryType es el tipo de entrega de los registros de salida del circuito
    * @param signatureOrder es el orden de firma del circuito
    * @param alertableUsers es la lista de nombres de usuario destinatarios del circuito
    * @param alertableGroups es la lista de nombres de grupos destinatarios del circuito
    * @param alertComment es el comentario de la alerta
    * @param bookToSend es la marca del registro de salida del circuito
    * @param bookExtract es el extracto de los apuntes de entrada y salida
    * @return Uri del circuito asignado
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public String createAndAssignCustomCircuitToDocument(ContractFile contractFile, File uploadFile,
            String contractFileFolderUri, List<String> validatorNifs, List<String> signerNifs, List<ThirdParty> outputThirds, 
            String outputClassification, String deliveryType, String signatureOrder, List<String> alertableUsers,
            List<String> alertableGroups, String alertComment, String bookToSend, String bookExtract) throws GestionaException {
        
        String docName;
        // fileUri stays null until the upload returns a URI. The catch block relies on this to
        // decide whether there is an uploaded document to delete.
        String fileUri = null;
        List<HashMap<String, String>> recipients;
        List<HashMap<String, String>> users = null;
        List<HashMap<String, String>> groups = null;
        List<HashMap<String, String>> validators;
        List<HashMap<String, String>> signers;
        // The catch block scans the contract file's third parties once for each entry in this
        // list, deleting the matching participation.
        List<Third> createdThirds = new ArrayList<>();
        // Holds one map per resolved output party. It becomes the circuit's thirds output only if
        // it ends up non-empty.
        List <HashMap<String, Object>> thirdsOutput = new ArrayList<>();
        Document document = null;
        // The circuit starts as a new Circuit. Each setter below runs only when its input produced
        // something, so unused options keep whatever a new Circuit holds and, if null or empty,
        // are left out of the JSON.
        Circuit circuit = new Circuit();
        
        try {
            // Both inputs are required before anything is uploaded. The exception is thrown inside
            // the try, but fileUri is still null, so the catch deletes nothing and only rescans
            // third parties.
            if ((contractFile == null) || (uploadFile == null)) {
                throw GestionaException.GENERIC_UNEXPECTED;
            }
            
            // Obtenemos el nombre que le pondremos al documento (sin extension, si la tiene)
            docName = uploadFile.getName().contains(".") ? uploadFile.getName().substring(0, uploadFile.getName().lastIndexOf(".")) : uploadFile.getName();
            // docName cuts at the last dot: "acta.final.pdf" gives "acta.final", "acta" stays
            // "acta", and ".pdf" gives an empty name. A non-empty folder URI uploads into that
            // folder; a null or empty one uploads to the contract file itself.
            if (contractFileFolderUri != null && !"".equals(contractFileFolderUri)) {
                fileUri = this.localClient.getContractFileService().addDocToFolderUri(docName, contractFileFolderUri, uploadFile.getAbsolutePath());
            } else {
                fileUri = this.localClient.getContractFileService().addDocToFile(contractFile, uploadFile.getAbsolutePath(), docName);
            }
            // The uploaded document is read back from its URI so that its links, including
            // "circuit", are available to assignGenericCircuitToDocument at the end.
            document = localClient.getContractFileService().getDocumentByUri(fileUri);
            
            // Añadimos los validadores si aplican
            validators = createCircuitValidatorList(validatorNifs);
            // An empty validator list leaves the circuit's validators untouched. This happens when
            // validatorNifs is null or when no returned username matches a NIF exactly.
            if (validators != null && validators.size() > 0) {
                circuit.setValidators(validators);
            }
            
            // Añadimos los firmantes si aplican
            signers = createCircuitSignerList(signerNifs);
            // A signature order is set only when there are signers. A null or empty signatureOrder
            // falls back to PARALLEL, so passing "" with three signers yields PARALLEL, while
            // "SEQUENTIAL" is passed through as given.
            if (signers != null && signers.size() > 0) {
                circuit.setSigners(signers);
                circuit.setSignatureOrder(signatureOrder != null && !"".equals(signatureOrder) ? signatureOrder : "PARALLEL");
            }
            
            // Obtenemos los parametros del libro de envio si aplican
            if (bookToSend != null && !"".equals(bookToSend)) {
                // Books are matched by mark ignoring case, without the SEND role check that
                // getAllowedOfficialBooksToSend applies. With several matches the first in listing
                // order is used. With none, the circuit gets no book and bookExtract is ignored
                // without error.
                List<OfficialBook> books = getAllowedOfficialBooks(bookToSend);
                if (books != null && books.size() > 0) {
                    OfficialBook book = books.get(0);
                    HashMap<String, String> bookMap = new HashMap<>();
                    bookMap.put("rel", "book");
                    bookMap.put("href", book.getLinks().get("self"));
                    bookMap.put("title", book.getName());
                    // The book link uses the same rel/href/title shape that
                    // parseCircuitFromJSONObject reads back from "book_to_send".
                    circuit.setBookToSend(bookMap);
                    // Comprobamos si hay parametros de extracto de apuntes
                    if (bookExtract != null && !"".equals(bookExtract)) {
                        // The extract is only stored together with a found book, so an extract
                        // given without a matching book is dropped.
                        circuit.setBookExtract(bookExtract);
                    }
                }
            }
            
            // Comprobamos si hay destinatarios de salida
            if (outputThirds != null) {                
                // Each ThirdParty is updated or created and related to the contract file through
                // the third service, in input order. A null reply skips that party without raising
                // an error.
                for (int index = 0; index < outputThirds.size(); index++) {
                    ThirdParty relatedThird = this.localClient.getThirdService().updateOrCreateThirdRelatedToContractFile(outputThirds.get(index), contractFile);
                    if (relatedThird != null) {
                        HashMap<String, String> thirdLink = new HashMap<>();
                        thirdLink.put("rel", "third");
                        // href is the related party's "third" link rather than its "self" link, so
                        // the output entry points at the third record itself.
                        thirdLink.put("href", relatedThird.getLinks().get("third"));
                        HashMap<String, Object> thirdOutput = new HashMap<>();
                        // A blank notification channel defaults to TELEMATIC and a blank relation
                        // to INVOLVED. For example, a party with channel "PAPER" and no relation
                        // becomes {notification_channel: PAPER, relation: INVOLVED, links: [third
                        // link]}.
                        thirdOutput.put("notification_channel", relatedThird.getNotificationChannel() != null && !"".equals(relatedThird.getNotificationChannel()) ? relatedThird.getNotificationChannel() : "TELEMATIC");
                        thirdOutput.put("relation", relatedThird.getRelation() != null && !"".equals(relatedThird.getRelation()) ? relatedThird.getRelation() : "INVOLVED");
                        JSONArray thirdLinks = new JSONArray();
                        thirdLinks.add(thirdLink);
                        // links is stored as a JSONArray, so parseToJSONObject passes it through
                        // unchanged instead of wrapping a single map into an array.
                        thirdOutput.put("links", thirdLinks);
                        thirdsOutput.add(thirdOutput);
                    } 
                }
            }
            // Registry output is switched on only when at least one party resolved. Classification
            // defaults to NOTIFICATION and delivery type to ORDINARY_MAIL when the arguments are
            // null or empty.
            if (thirdsOutput != null && thirdsOutput.size() > 0) {
                circuit.setSendRegistryOutput(Boolean.TRUE);
                circuit.setSendRegistryOutputClassification(
                        outputClassification != null && !"".equals(outputClassification) ? outputClassification : "NOTIFICATION");
                circuit.setSendRegistryOutputDeliveryType(
                        deliveryType != null && !"".equals(deliveryType) ? deliveryType : "ORDINARY_MAIL");
                circuit.setThirdsOuput(thirdsOutput);
            }
            // Comprobamos si hay destinatarios o grupos de alerta
            if (alertableUsers != null && alertableUsers.size() > 0) {
                // The alert lookups run only for non-empty name lists, so users and groups
                // otherwise stay null. The null checks below depend on that.
                users = createCircuitAlertableUserList(alertableUsers);
            }
            if (alertableGroups != null && alertableGroups.size() > 0) {
                groups = createCircuitAlertableGroupList(alertableGroups);
            }
            // Users come before groups in recipients, each in the order its builder produced them,
            // and a user matched twice appears twice.
            recipients = new ArrayList<>();
            if (users != null && users.size() > 0) {
                recipients.addAll(users);
            }
            if (groups != null && groups.size() > 0) {
                recipients.addAll(groups);
            }
            // Alerts are enabled only with at least one recipient. An alertComment given without
            // any resolved recipient is dropped.
            if (recipients.size() > 0) {
                circuit.setRecipients(recipients);
                circuit.setSendAlerts(true);
                if (alertComment != null && !"".equals(alertComment)) {
                    circuit.setSendAlertsComment(alertComment);
                }
            }
            // Desplegamos el circuito personalizado
            return assignGenericCircuitToDocument(circuit, document);
        } catch (GestionaException exception) {
            // Borramos el documento
            if (fileUri != null) {
                // The uploaded document is deleted first, so a GestionaException from any step
                // after the upload, including a rejected circuit, removes it again. A failure
                // during the upload itself leaves fileUri null and deletes nothing.
                this.localClient.deleteObjectFromUri(fileUri);
            }
            // Borramos los interesados e intervinientes creados en la ruta de interesados del expediente (thirdparties)
            for (int index = 0; index < createdThirds.size(); index++) {
                // For every tracked party, the contract file's "thirdparties" listing is fetched
                // again. Only the first page of that reply is read, since no "next" link is
                // followed here.
                InnerResponse response = this.localClient.getObjectFromUri(contractFile.getLinks().get("thirdparties"));
                if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                    JSONArray content = (JSONArray) response.getResult().get("content");
                    Iterator<JSONObject> iterator = content.iterator();
                    JSONObject object;
                    while (iterator.hasNext()) {
                        object = iterator.next();
                        // An entry matches when its "nif" equals the tracked Third's NIF. For the
                        // match, both its "self" link (the participation) and its "third" link are
                        // deleted.
                        if (object != null && object.containsKey("nif") && object.get("nif").equals(createdThirds.get(index).getNif())) {
                            JSONArray arrayLinks = (JSONArray) object.get("links");
                            // The same iterator variable is reused for the links array. After it
                            // is exhausted, the break ends the scan, so at most one matching entry
                            // is removed per tracked party.
                            iterator = arrayLinks.iterator();
                            while (iterator.hasNext()) {
                                object = iterator.next();
                                if ("self".equals(object.get("rel"))) {
                                    this.localClient.deleteObjectFromUri((String) object.get("href"));
                                } else if ("third".equals(object.get("rel"))) {
                                    this.localClient.deleteObjectFromUri((String) object.get("href"));
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // The original exception is rethrown after cleanup, so callers see the failing step's
            // status, message and details rather than any cleanup outcome.
            throw exception;
        }
    }
    
    /**
    * Asigna un circuit libre a un documento por usuario firmante
    * @param nif es el Nif del firmante
    * @param document es el documento donde asignar el circuito
    * @return Uri del circuito asignado
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public String assignFreeSignCircuitToDocumentByNif(String nif, Document document) throws GestionaException {
        
        // The username filter can return users whose username only contains the NIF. All of them
        // are passed on as signers, without the exact-match check of createCircuitSignerList, and
        // with several of them the order is PARALLEL.
        List<User> signers = getAllowedSignersByNif(nif);
        InnerResponse response;
        
        // A null or empty result is rejected before any circuit is created, with status 404 and
        // the key errors.users.notfound.
        if (signers == null || signers.size() == 0) {
            throw new GestionaException(404, "errors.users.notfound");
        }
        // The helper already throws for 412, so this branch handles every other non-201 reply and
        // builds the exception from status, message and any details array.
        response = assignFreeSignCircuitToDocumentWithSigners(signers, document, true);
        if (response != null && response.getStatus() == 201) {
            return response.getUri();
        } else {
            throw new GestionaException(response.getStatus(), response.getMessage(),
                response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() :null);
        }
    }
    
    /**
    * Asigna un circuit libre a un documento por varios usuarios firmantes
    * @param signerName es el nombre de usuario del firmante
    * @param document es el documento donde desplegar el circuito
    * @param parallelIfSeveral indica si el circuito se despliega en paralelo o en forma secuencial para todos los firmantes
    * @return Uri del circuito asignado
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public String assignFreeSignCircuitToDocumentByName(String signerName, Document document, boolean parallelIfSeveral) throws GestionaException {
        
        // Signers are whatever the name filter returns. With parallelIfSeveral false and three
        // matches, the circuit is SEQUENTIAL; with one match, no order is sent. An empty result is
        // not rejected here: the circuit is then sent without a signers key, and the reply decides
        // whether it is accepted.
        List<User> signers = getAllowedSignersByName(signerName);
        InnerResponse response =assignFreeSignCircuitToDocumentWithSigners(signers, document, parallelIfSeveral);
        if (response != null && response.getStatus() == 201) {
            return response.getUri();
        } else {
            // This is the same error mapping as assignFreeSignCircuitToDocumentByNif: the reply's
            // status and message, with "details" serialized when it is a JSON array.
            throw new GestionaException(response.getStatus(), response.getMessage(), 
                    response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() :null);
        }
    }
    
    /**
    * Asigna un circuito a un docuemnto cuyo nombre coincide con el pasado como parametro
    * @param circuitName es el nombre del circuito que buscaremos para desplegarlo
    * @param document es el documento donde desplegaremos el circuito
    * @return devuelve la Uri del circuito
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
     public String assignCircuitTemplateToDocument(String circuitName, Document document) throws GestionaException {
        List <Circuit> circuitList = null;
        Circuit circuit;
        InnerResponse finalResponse = new InnerResponse();
        JSONObject jsoncircuit;
        JSONObject responseResult;
        // Obtenemos la lista de circuitos de la plataforma
        circuitList = getFilteredCircuits(circuitName);
        if (circuitList != null && circuitList.size() == 1) {
            circuit = circuitList.get(0);
            // The template is serialized as read, including the FALSE defaults that
            // parseCircuitFromJSONObject fills in. assignCircuitProcessedToDocument differs by
            // first completing third-party output data and the book year.
            jsoncircuit = parseToJSONObject(circuit);
            try {
                finalResponse = localClient.createObject(
                        document.getLinks().get("circuit"),
                        new StringRequestEntity(
                                jsoncircuit.toJSONString(), 
                                "application/vnd.gestiona.circuits.template-filedoc+json", 
                                "UTF-8"
                        ),
                        "application/vnd.gestiona.circuits.template-filedoc+json",
                        null
                );
            } catch (UnsupportedEncodingException exception) {
                // The same create-failure mapping as assignGenericCircuitToDocument, raised before
                // any reply exists.
                throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
            }
            if (finalResponse != null) {
                // A 412 reply becomes an exception built from the JSON error in the message. A 500
                // reply becomes the generic unexpected error. A 201 returns the URI of the new
                // circuit, and any other status is thrown with its message.
                switch(finalResponse.getStatus()) {
                    case 412 :
                        responseResult = Util.parseStringTOJSONObject(finalResponse.getMessage());
                        throw new GestionaException(412 , (String) responseResult.get("description"), 
                                ((JSONArray)responseResult.get("details")).toJSONString());
                    case 500 :
                        throw GestionaException.GENERIC_UNEXPECTED;
                    case 201 :
                        return finalResponse.getUri();
                    default :
                        throw new GestionaException(finalResponse.getStatus(), finalResponse.getMessage(), null);
                }
            } else {
                // A null reply, as distinct from an error status, becomes the generic unexpected
                // error.
                throw GestionaException.GENERIC_UNEXPECTED;
            }
        } else {
            // The key errors.circuit.notfound is shared with getCircuitStatus, but here the status
            // is 404 and the cause is the name lookup.
            throw new GestionaException(404, "errors.circuit.notfound");
        }
    }
     
     /**
     * Asigna un circuito a un docuemnto cuyo nombre coincide con el pasado como parametro
     * @param circuitName es el nombre del circuito que buscaremos para desplegarlo
     * @param document es el documento donde desplegaremos el circuito
     * @return devuelve la Uri del circuito
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public String assignCircuitProcessedToDocument(String circuitName, Document document) throws GestionaException {
        List <Circuit> circuitList = null;
        Circuit circuit;
        InnerResponse finalResponse = new InnerResponse();
        JSONObject jsoncircuit;
        JSONObject responseResult;
        // Obtenemos la lista de circuitos de la plataforma
        circuitList = getFilteredCircuits(circuitName);
        if (circuitList != null && circuitList.size() == 1) {
            circuit = circuitList.get(0);
            // getJSONWithMandatoryFields changes the fetched Circuit (third outputs, book year)
            // before serializing it. The Circuit is a local copy parsed from the listing, so the
            // template on the platform is not modified.
            jsoncircuit = getJSONWithMandatoryFields(circuit);
            try {
                finalResponse = localClient.createObject(
                        document.getLinks().get("circuit"),
                        new StringRequestEntity(
                                jsoncircuit.toJSONString(), 
                                "application/vnd.gestiona.circuits.template-filedoc+json", 
                                "UTF-8"
                        ),
                        "application/vnd.gestiona.circuits.template-filedoc+json",
                        null
                );
            } catch (UnsupportedEncodingException exception) {
                throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
            }
            if (finalResponse != null) {
                // Unlike the template variant, a 500 keeps the reply's own status and message
                // instead of becoming the generic unexpected error. 412 is parsed from the JSON
                // text in the message, and 201 returns the new circuit's URI.
                switch(finalResponse.getStatus()) {
                    case 412 :
                        responseResult = Util.parseStringTOJSONObject(finalResponse.getMessage());
                        throw new GestionaException(412 , (String) responseResult.get("description"), 
                                ((JSONArray)responseResult.get("details")).toJSONString());
                    case 500 :
                        throw new GestionaException(finalResponse.getStatus(), finalResponse.getMessage(), null);
                    case 201 :
                        return finalResponse.getUri();
                    default :
                        throw new GestionaException(finalResponse.getStatus(), finalResponse.getMessage(), null);
                }
            } else {
                // A null reply from createObject becomes the generic unexpected error, as in the
                // template variant.
                throw GestionaException.GENERIC_UNEXPECTED;
            }
        } else {
            throw new GestionaException(404, "errors.circuit.notfound");
        }
    } 
    
     /**
     * Genera un jsonobject con todos los campos necesarios para desplegar un circuito
     * @param circuit es el circuito que cargaremos con todos los parametros obligatorios si no los tiene ya establecidos
     * @return devuelve el JSONObject del circuito informado
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
    protected JSONObject getJSONWithMandatoryFields(Circuit circuit) throws GestionaException {
        // getSendRegistryOutput and getCopyToBook are unboxed directly, so both must be non-null.
        // Circuits produced by parseCircuitFromJSONObject meet this, because it stores absent
        // flags as FALSE.
        List <HashMap<String,Object>> thirdsOutput;
        HashMap<String, Object> thirdOutput;
        
        if (circuit.getSendRegistryOutput()) {
            thirdsOutput = circuit.getThirdsOuput();
            // Each output entry built by parseCircuitFromJSONObject holds only a "links" array
            // with one link. Here it is completed from the third record that link points to.
            for (int index = 0; index < thirdsOutput.size(); index++) {
                thirdOutput = thirdsOutput.get(index);
                Iterator<Map.Entry<String, Object>> iteratorObject = thirdOutput.entrySet().iterator();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    // Only array-valued links are handled. A links value that is a single HashMap,
                    // a shape parseToJSONObject also accepts, is left without channel or relation.
                    if ("links".equals(pairsObject.getKey()) && !(pairsObject.getValue() instanceof HashMap)) {
                        JSONArray array = (JSONArray) pairsObject.getValue();
                        HashMap<String, String> link;
                        Third third;
                        Iterator<JSONObject> iterator = array.iterator();
                        while (iterator.hasNext()) {
                            // The array elements are the HashMaps built by
                            // parseCircuitFromJSONObject. json-simple's JSONObject is itself a
                            // HashMap, so the cast holds for both kinds of element.
                            link = (HashMap<String, String>) iterator.next();
                            if (link.containsKey("href")) {
                                // The first link with an href decides. The break below stops after
                                // it, so exactly one third record is fetched per output entry.
                                third = localClient.getThirdService().getThirdByUri(link.get("href"));
                                // The channel defaults to TELEMATIC when blank, and the relation
                                // is always set to INVOLVED, whatever it was before.
                                thirdOutput.put("notification_channel", 
                                        third.getNotificationChannel() != null && !"".equals(third.getNotificationChannel()) ? third.getNotificationChannel() : "TELEMATIC");
                                thirdOutput.put("relation", "INVOLVED");
                                // In effect only a channel equal to PAPER (ignoring case) passes
                                // this test. TELEMATIC, blank and any other channel get no postal
                                // fields.
                                if (third.getNotificationChannel() != null && !"".equalsIgnoreCase(third.getNotificationChannel())
                                        && !third.getNotificationChannel().equalsIgnoreCase("TELEMATIC")
                                        && third.getNotificationChannel().equalsIgnoreCase("PAPER")) {
                                    List<Address> listAddress = third.getAddresses();
                                    Address address = new Address();
                                    // The third's first address is used. With no addresses, fixed
                                    // address, zip and zone values are written, and country stays
                                    // as a new Address holds it.
                                    if (listAddress != null && listAddress.size() > 0) {
                                        address = listAddress.get(0);
                                    } else {
                                        address.setAddress("NO DATA");
                                        address.setZip_code("12002");
                                        address.setZone("NO DATA");
                                        
                                    }
                                    // The four postal keys are added to the output entry next to
                                    // "links", and parseToJSONObject copies them verbatim into the
                                    // request.
                                    thirdOutput.put("address", address.getAddress());
                                    thirdOutput.put("country", address.getCountry());
                                    thirdOutput.put("zip", address.getZip_code());
                                    thirdOutput.put("zone", address.getZone());
                                } 
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        // Si se copia el documento a un libro sin año, se usa el año actual
        if (circuit.getCopyToBook() && (circuit.getBookYear() == null || "".equalsIgnoreCase(circuit.getBookYear()))) {
            // Calendar.getInstance uses the JVM's default time zone, so the year is the current
            // one in that zone, written as its decimal digits.
            circuit.setBookYear("" + Calendar.getInstance().get(Calendar.YEAR));
        }
        
        // Serialization runs after the changes above, so the JSON carries the completed third
        // outputs and the filled-in year.
        return parseToJSONObject(circuit);
    }
    
    /**
    * Genera una lista de todos los circuitos de la plataforma
    * @return devuelve la lista de todos los circuitos de la plataforma
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List <Circuit> getAllCircuits() throws GestionaException {
        // Passing null turns off both the server-side name filter and the local name check, so
        // every template on every page is returned.
        return getFilteredCircuits(null);
    }
    
    /**
    * Genera una lista filatrada de circuitos de la plataforma
    * @param name es el nombre que filtrara la lista de circuito,
    *        si es nulo, se dara una lista con todos
    * @return devuelve la lista de circuitos filtrada
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<Circuit> getFilteredCircuits(String name) throws GestionaException {
        InnerResponse response;
        JSONArray arrayLinks, content;
        JSONObject jsonObject, link, iteration;
        String nextUri;
        List<Circuit> circuitList = new ArrayList<>();
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Definimos el JSONObject para el filtrado
        jsonObject = new JSONObject();
        // A null or empty name sends an empty filter object. Even so, the local check below still
        // compares an empty name.
        if (name != null && !"".equals(name)) {
           jsonObject.put("name", name); 
        }

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.circuits.filedocs.templates"); 
        allVisited = false;
        hasMore = false;
        nextUri = "";

        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            // Throughout the loop, response holds the page still to be processed. A 200 reply with
            // a result adds its content and then looks for a "next" link; a missing links array or
            // no "next" link ends the loop.
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                    iteration = iterator.next();
                    // The name is checked again locally, ignoring case, so only whole-name matches
                    // survive whatever the server filter returned. For example, a name of "" sends
                    // no filter but is still compared, so only templates with an empty name are
                    // kept.
                    if (name != null) {
                        if (name.equalsIgnoreCase((String) iteration.get("name"))) {
                            Circuit circuit = parseCircuitFromJSONObject(iteration);
                            circuitList.add(circuit);
                        }
                    } else {
                        Circuit circuit = parseCircuitFromJSONObject(iteration);
                        circuitList.add(circuit);
                    }
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
                        // Only the first "next" link counts. Its href replaces the page, and the
                        // loop runs again on the new reply, which may itself be 204 or an error.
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
            } else {
                // 204 ends the listing and keeps the pages already read. 403 throws with the reply
                // message (or the result's "name", or Undefined), plus "details" or "description".
                // Every other status throws with code 420 and the reply message.
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        // The list is empty when the first reply is 204, or when no entry on any page matched the
        // name.
        return circuitList;
    }
    
    /**
    * Obtiene el estado del circuito asignado a un documento
    * @param document es el documento cuya entrada buscaremos la uri del circuito
    * @return devuelve el estado del circuito
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public String getCircuitStatus(Document document) throws GestionaException {
        InnerResponse response;
        // The initial empty string is never returned: every path that does not find a "state"
        // throws.
        String status = "";
        
        // Three cases all throw 204 errors.circuit.notfound: the document or its "circuit" link is
        // missing, the link answers 204, or the reply carries no "state". Otherwise the state text
        // is returned as sent.
        if (document != null && document.getLinks() != null && document.getLinks().containsKey("circuit")) {
            response = localClient.getObjectFromUri(document.getLinks().get("circuit"));
            if (response != null && response.getStatus() == 204) {
                throw new GestionaException(204, "errors.circuit.notfound");
            }
            if (response != null && response.getResult() != null && response.getResult().get("state") != null) {
                // The state is cast to String as received. A non-string "state" value would fail
                // the cast rather than be converted.
                status = (String)response.getResult().get("state");
            } else {
                throw new GestionaException(204, "errors.circuit.notfound");
            }
        } else {
            throw new GestionaException(204, "errors.circuit.notfound");
        }
        return status;
    }
    
    /**
    * Genera una lista de todos los firmantes a partir del criterio de busqueda
    * @param nif este campo nos permitira filtrar por usuarios cuyo usuario contenga el nif pasado
    * @return devuelve la lista de todos lo usuarios filtrados por la consulta
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<User> getAllowedSignersByNif(String nif) throws GestionaException {
        
        // No local filtering happens here. Everything the server's "username" filter returns is
        // listed, which can include usernames that merely contain the NIF; createCircuitSignerList
        // narrows the result to exact matches, while assignFreeSignCircuitToDocumentByNif uses it
        // whole.
        InnerResponse response;
        JSONArray arrayLinks;
        JSONArray content;
        JSONObject jsonObject;
        JSONObject link;
        String nextUri;
        List<User> signerList = new ArrayList<>();
        User signer;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Definimos el JSONObject para el filtrado
        jsonObject = new JSONObject();
        jsonObject.put("username", nif);

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.signers");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                     // Each entry is turned into a User by Util.parseUserFromJSONObject, and
                     // entries are appended in page order, so the result preserves the platform's
                     // listing order.
                     signer = Util.parseUserFromJSONObject(iterator.next()); 
                     signerList.add(signer);
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
                        if ("next".equals(link.get("rel"))) {
                            hasMore = true;
                            nextUri = (String) link.get("href");
                            break;
                        }
                    }
                    // Paging stops when a page has no "next" link. A page whose links array is
                    // absent also ends the loop after its content is added.
                    if (hasMore) {
                        response = localClient.getObjectFromUri(nextUri);
                    } else {
                        allVisited = true;
                    }
                } else {
                    allVisited = true;
                }
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    // A 403 reports whatever text the reply offers: message first, then the
                    // result's "name", then Undefined. A 420 code marks every other unexpected
                    // status.
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return signerList;
    }
    
    /**
    * Genera una lista de todos los firmantes a partir de su nombre
    * @param name este campo nos permitira filtrar por usuarios cuyo nombre contenga el nombre pasado
    * @return devuelve la lista de todos lo usuarios filtrados por la busqueda
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<User> getAllowedSignersByName(String name) throws GestionaException {
        
        // The server-side filter is on "name". Like the NIF variant, every returned signer is
        // kept, and assignFreeSignCircuitToDocumentByName turns the whole list into signers.
        InnerResponse response;
        JSONArray arrayLinks;
        JSONArray content;
        JSONObject jsonObject;
        JSONObject link;
        String nextUri;
        List<User> signerList = new ArrayList<>();
        User signer;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Definimos el JSONObject para el filtrado
        jsonObject = new JSONObject();
        jsonObject.put("name", name);

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.signers");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                     // The parsing and page order are the same as in getAllowedSignersByNif, so
                     // two name lookups for the same text return their lists in the same order.
                     signer = Util.parseUserFromJSONObject(iterator.next()); 
                     signerList.add(signer);
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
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
            } else {
                if (response != null && response.getStatus() == 204) {
                    // A 204 reply, even after earlier pages, ends the loop and returns what was
                    // collected.
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return signerList;
    }
    
    /**
    * Genera un usuario firmante a partir de su uri
    * @param uri es la uri del firmante en la plataforma
    * @return devuelve el usuario firmante
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public User getSignerByUri(String uri) throws GestionaException {
        InnerResponse response;
        User user = new User();
        
        // The URI is read once. Any reply other than 200 with a result becomes 404 with the reply
        // message, whatever the actual status was.
        response = localClient.getObjectFromUri(uri);
            
        if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                
            // A single User is parsed from the result object itself, not from a "content" array as
            // in the listings.
            user = Util.parseUserFromJSONObject(response.getResult());
                
        } else {
            throw new GestionaException(404 ,response.getMessage());
        }
        
        return user;
    }
    
    /**
     * Genera una lista de todos los validadores disponibles
     * @param name nombre del validador; la consulta no lo aplica como filtro
     * @return devuelve la lista de todos lo usuarios validadores
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public List<User> getAllowedValidatorsByName(String name) throws GestionaException {
        
        InnerResponse response;
        JSONArray arrayLinks;
        JSONArray content;
        JSONObject jsonObject;
        JSONObject link;
        String nextUri;
        List<User> validatorList = new ArrayList<>();
        User user;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Definimos el JSONObject para el filtrado
        jsonObject = new JSONObject();
        jsonObject.put("name", name);

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(null, "vnd.gestiona.validators");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                     user = Util.parseUserFromJSONObject(iterator.next()); 
                     // Validators are parsed with the same User parser as signers, so the two
                     // kinds of user are handled alike downstream.
                     validatorList.add(user);
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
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
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    // Error handling matches the other listings: 204 ends quietly, 403 throws with
                    // the reply's text, and anything else throws 420.
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return validatorList;
    }
    /**
     * Genera una lista de todos los validadores a partir del nif de usuario
     * @param nif este campo nos permitira filtrar por usuarios cuyo usuario contenga el nif pasado
     * @return devuelve la lista de todos lo usuarios filtrados por la busqueda
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public List<User> getAllowedValidatorsByNif(String nif) throws GestionaException {
        
        InnerResponse response;
        JSONArray arrayLinks;
        JSONArray content;
        JSONObject jsonObject;
        JSONObject link;
        String nextUri;
        List<User> validatorList = new ArrayList<>();
        User user;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Definimos el JSONObject para el filtrado
        jsonObject = new JSONObject();
        // Filters validators server-side by "username". The result is returned unfiltered, and
        // createCircuitValidatorList then keeps only exact, case-insensitive username matches.
        jsonObject.put("username", nif);

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.validators");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                     user = Util.parseUserFromJSONObject(iterator.next()); 
                     validatorList.add(user);
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
                        if ("next".equals(link.get("rel"))) {
                            hasMore = true;
                            nextUri = (String) link.get("href");
                            break;
                        }
                    }
                    // Pages are followed the same way as for signers, so a large validator listing
                    // costs one request per page.
                    if (hasMore) {
                        response = localClient.getObjectFromUri(nextUri);
                    } else {
                        allVisited = true;
                    }
                } else {
                    allVisited = true;
                }
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return validatorList;
    }
     
     /**
     * Genera una lista de todos los usuarios disponibles para su uso como destinatario de avisos de un circuito
     * @param nif si se informa, solo se devuelven los usuarios cuyo usuario coincida con el nif (sin distinguir mayusculas)
     * @return devuelve la lista de todos lo usuarios filtrados por la busqueda
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public List<User> getAlertableUsersByNif(String nif) throws GestionaException {
        
        InnerResponse response;
        JSONArray arrayLinks, content;
        JSONObject link;
        String nextUri;
        List<User> userList = new ArrayList<>();
        User user;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(null, "vnd.gestiona.files.alertables.users");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                    user = Util.parseUserFromJSONObject(iterator.next());
                    // With a non-empty nif, only users whose username equals it after upper-casing
                    // both are kept, so "x123a" matches "X123A". Users with a null username are
                    // skipped. A null or empty nif keeps every user.
                    if (nif !=null && !"".equals(nif)) {
                        // toUpperCase uses the JVM's default locale, while the other lookups
                        // compare with equalsIgnoreCase, so results can differ for letters whose
                        // case mapping depends on the locale.
                        if (user.getUsername() != null && nif.toUpperCase().equals(user.getUsername().toUpperCase())) {
                            userList.add(user);
                        }
                    } else {
                        userList.add(user);
                    }
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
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
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return userList;
    }
     
    /**
     * Genera una lista de todos los grupos disponibles para su uso como destinatario de avisos de un circuito
     * @param name si se informa, solo se devuelven los grupos cuyo nombre coincida (sin distinguir mayusculas)
     * @return devuelve la lista de todos lo grupos filtrados por la busqueda
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public List<Group> getAlertableGroupsByName(String name) throws GestionaException {
        
        InnerResponse response;
        JSONArray arrayLinks, content;
        JSONObject link;
        String nextUri;
        List<Group> groupList = new ArrayList<>();
        Group group;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Realizamos la consulta REST
        response = localClient.executeQueryFiltered(null, "vnd.gestiona.files.alertables.groups");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                    // Groups are parsed with parseGroupFromJSONObject, which expects every entry
                    // to carry a "links" array.
                    group = parseGroupFromJSONObject(iterator.next());
                    if (name !=null && !"".equals(name)) {
                        // A non-empty name keeps groups whose name equals it after upper-casing
                        // both. A null group name is skipped, and a null or empty name keeps every
                        // group.
                        if (group.getName()!= null && name.toUpperCase().equals(group.getName().toUpperCase())) {
                            groupList.add(group);
                        }
                    } else {
                        groupList.add(group);
                    }
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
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
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return groupList;
    }
     
    /**
     * Obtiene la lista de libros disponibles filtrada por marca
     * @param mark es la marca del libro por el que queremos obtener la informacion
     * @return devuelve la lista de todos lo libros filtrados por la busqueda
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public List<OfficialBook> getAllowedOfficialBooks(String mark) throws GestionaException {
        
        InnerResponse response;
        JSONArray arrayLinks, jsonExpandArray, content;
        JSONObject link, jsonExpand;
        JSONObject jsonObject;
        String nextUri;
        List<OfficialBook> bookList = new ArrayList<>();
        OfficialBook book;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Realizamos la consulta REST
        jsonExpand = new JSONObject();
        jsonExpandArray = new JSONArray();
        jsonExpandArray.add("years");
        jsonExpand.put("expand", jsonExpandArray);
        jsonObject = new JSONObject();
        jsonObject.put("result", jsonExpand);
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.folderbooks");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                    book = parseOfficialBookFromJSONObject(iterator.next());
                    // A null mark keeps every book. Otherwise marks are compared ignoring case,
                    // and a book without a mark never matches. For example, mark "rs" keeps a book
                    // marked "RS", and an empty mark keeps only books whose mark is empty.
                    if (mark == null || (mark != null && mark.equalsIgnoreCase(book.getMark()))) {
                        bookList.add(book);
                    }
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
                        if ("next".equals(link.get("rel"))) {
                            hasMore = true;
                            nextUri = (String) link.get("href");
                            break;
                        }
                    }
                    if (hasMore) {
                        // Every page is read before returning, so
                        // createAndAssignCustomCircuitToDocument's use of the first match always
                        // sees the whole listing.
                        response = localClient.getObjectFromUri(nextUri);
                    } else {
                        allVisited = true;
                    }
                } else {
                    allVisited = true;
                }
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return bookList;
    }
     
    /**
     * Obtiene la lista de libros de envio disponibles filtrada por marca
     * @param mark es la marca del libro por el que queremos obtener la informacion
     * @return devuelve la lista de todos lo libros filtrados por la busqueda y que tienen el campo book_roles con el role SEND
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     public List<OfficialBook> getAllowedOfficialBooksToSend(String mark) throws GestionaException {
        
        InnerResponse response;
        JSONArray arrayLinks, jsonExpandArray, content;
        JSONObject link, jsonExpand;
        JSONObject jsonObject;
        String nextUri;
        List<OfficialBook> bookList = new ArrayList<>();
        OfficialBook book;
        boolean hasMore;
        boolean allVisited;
        Iterator<JSONObject> iterator;

        // Realizamos la consulta REST
        jsonExpand = new JSONObject();
        jsonExpandArray = new JSONArray();
        jsonExpandArray.add("years");
        jsonExpand.put("expand", jsonExpandArray);
        jsonObject = new JSONObject();
        jsonObject.put("result", jsonExpand);
        // Sends the same query as getAllowedOfficialBooks, so the only difference between the two
        // methods is the role test below.
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.folderbooks");
        allVisited = false;
        hasMore = false;
        nextUri = "";
        // Parseamos los datos devueltos por el servicio REST dejando los objetos en el array
        while (!allVisited) {
            if (response != null && response.getStatus() == 200 && response.getResult() != null) {
                content = (JSONArray) response.getResult().get("content");
                iterator = content.iterator();
                while (iterator.hasNext()) {
                    book = parseOfficialBookFromJSONObject(iterator.next());
                    // A book must also list SEND in book_roles. The role is compared exactly, so a
                    // role written "send" would not count, while the mark is compared ignoring
                    // case.
                    if ((mark == null || (mark != null && mark.equalsIgnoreCase(book.getMark())))
                            && book.getBookRoles() !=null && book.getBookRoles().contains("SEND")) {
                        bookList.add(book);
                    }
                }
                if (response.getResult().get("links") != null) {
                    arrayLinks = (JSONArray) response.getResult().get("links");
                    iterator = arrayLinks.iterator();
                    hasMore = false;
                    while (iterator.hasNext()) {
                        link = iterator.next();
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
            } else {
                if (response != null && response.getStatus() == 204) {
                    allVisited = true;
                } else {
                    if (response != null && response.getStatus() == 403) {
                        throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                            (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                            response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                            ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                            :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                                ? (String)response.getResult().get("description") :null));
                    } else {
                        throw new GestionaException(420 ,response.getMessage());
                    }
                }
            }
        }
        return bookList;
    }  
    
    /**
    * Obitene la lista de categorias de tablones.
    * @return Devuelve la lista de categorias disponibles a un usuario
    * @throws es.jalvivia.gestionaclient.exception.GestionaException
    */
    public List<Map<String, String>> getAllowedBoardCategories() throws GestionaException {
        
        InnerResponse response;
        JSONObject jsonObject, link;
        JSONArray links;
        Iterator<JSONObject> iterator;
        Map<String, String> mapLink;
        List<Map<String,String>> result = new ArrayList<>();
        
        jsonObject = new JSONObject();
        
        // A single request with an empty filter. No "next" link is followed, so only the
        // categories in the first reply are returned.
        response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.board-categories");
        if (response != null && response.getStatus() == 200 && response.getResult() != null) {
            // The categories are the entries of the result's "links" array, each copied as title,
            // href and rel into its own map, in reply order.
            links = (JSONArray) response.getResult().get("links");
            iterator = links.iterator();
            while (iterator.hasNext()) {
                link = iterator.next();
                mapLink = new HashMap<>();
                mapLink.put("title", (String) link.get("title"));
                mapLink.put("href", (String) link.get("href"));
                mapLink.put("rel", (String) link.get("rel"));
                result.add(mapLink);
            }
        } else {
            // 204 leaves the result list empty, so callers get an empty list rather than an
            // exception.
            if (response != null && response.getStatus() == 204) {
                //no results
            } else {
                // 403 and other statuses throw with the same text and code rules as the paginated
                // lookups.
                if (response != null && response.getStatus() == 403) {
                    throw new GestionaException(response.getStatus() ,response.getMessage()!=null ? response.getMessage() : 
                        (response.getResult().get("name") instanceof String ? (String)response.getResult().get("name") : "Undefined"), 
                        response.getResult()!=null && response.getResult().get("details") instanceof JSONArray 
                        ? ((JSONArray)response.getResult().get("details")).toJSONString() 
                        :(response.getResult()!=null && response.getResult().get("description") instanceof String 
                            ? (String)response.getResult().get("description") :null));
                } else {
                    throw new GestionaException(420 ,response.getMessage());
                }
            }
        }
        return result;
    }
    
    /**
     * Asigna un circuit libre a un documento por uno o varios usuarios firmantes
     * @param signers es la lista de firmantes
     * @param document es el documento donde asignar el circuito
     * @param parallelIfSeveral indica si el circuito se despliega en paralelo o en forma secuencial para todos los firmantes
     * @return respuesta de la plataforma a la asignacion del circuito
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
     private InnerResponse assignFreeSignCircuitToDocumentWithSigners(List<User> signers, Document document, boolean parallelIfSeveral) throws GestionaException {
        
        // Builds a fresh Circuit holding only signers and, for more than one signer, a signature
        // order. For example, two signers with parallelIfSeveral true give PARALLEL, and one
        // signer gives no order key at all.
        Circuit circuit;
        InnerResponse response = new InnerResponse();
        JSONObject jsoncircuit, responseResult;
        User signer;
        HashMap<String, String> signerMap;
        List<HashMap<String, String>> signersList = new ArrayList<>();
        
        if (signers != null) {
            // Every signer in the list is used as given, with href taken from its "self" link and
            // title from its username.
            for (int index = 0; index < signers.size(); index++) {
                signer = signers.get(index);
                signerMap = new HashMap<>();
                signerMap.put("rel", "signer-user");
                signerMap.put("href", signer.getLinks().get("self"));
                signerMap.put("title", signer.getUsername());
                signersList.add(signerMap);
            }
        }
        circuit = new Circuit();
                
        if (signersList != null && signersList.size() > 0) {
            circuit.setSigners(signersList);
            if(signersList.size() > 1) {
                circuit.setSignatureOrder(parallelIfSeveral ? "PARALLEL" : "SEQUENTIAL");
            }
        }
        // The circuit is serialized with parseToJSONObject, so only the signers, the order and
        // whatever a new Circuit holds reach the request body.
        jsoncircuit = parseToJSONObject(circuit);
        
        try {
            // Creamos y asignamos el circuito al documento
            response = localClient.createObject(
                    document.getLinks().get("circuit"),
                    new StringRequestEntity(
                            jsoncircuit.toJSONString(), 
                            "application/vnd.gestiona.circuits.template-filedoc+json", 
                            "UTF-8"
                    ),
                    "application/vnd.gestiona.circuits.template-filedoc+json",
                    null
            );
            // Only 412 is turned into an exception here, built from the JSON description and
            // details in the reply message. Every other reply, including null, is returned for the
            // caller to check.
            if (response != null && response.getStatus() == 412) {
                responseResult = Util.parseStringTOJSONObject(response.getMessage());
                throw new GestionaException(412 , (String) responseResult.get("description"), 
                        ((JSONArray)responseResult.get("details")).toJSONString());
            }
        } catch (UnsupportedEncodingException exception) {
            throw GestionaException.GENERIC_CREATE_OBJECT_FAILED;
        }
        
        return response;
    }
    
        
    /**
     * Genera objeto Circuit a partir de un JSONObject recibido de la plataforma
     * @param object es el objeto json con toda la informacion del circuito en la plataforma
     * @return devuelve el objeto Circuit informado
     */
    protected Circuit parseCircuitFromJSONObject(JSONObject  object) {
        // Missing boolean flags become FALSE rather than null. A parsed circuit therefore always
        // serializes those flags, and getJSONWithMandatoryFields can unbox send_registry_output
        // and copy_to_book. Missing strings and objects stay unset and are omitted again on
        // serialization.
        Circuit circuit = new Circuit();
        HashMap<String,String> arrayEntry;
        JSONArray array;
        JSONObject arrayElement;
        Iterator<JSONObject> iterator;
         
        if (object.get("name") != null) {
            circuit.setName((String) object.get("name"));
        }
        if (object.get("block_edit") != null) {
            circuit.setBlockEdit((Boolean) object.get("block_edit"));
        } else {
            circuit.setBlockEdit(Boolean.FALSE);
        }
        if (object.get("restrict_use") != null) {
            circuit.setRestrictUse((Boolean) object.get("restrict_use"));
        } else {
            circuit.setRestrictUse(Boolean.FALSE);
        }
        // assigneds_can_use is stored as a map keyed by rel, so two entries sharing a rel keep
        // only the last href. For example, two "user" entries leave a single user link.
        if (object.get("assigneds_can_use") != null) {
            array = (JSONArray) object.get("assigneds_can_use");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                circuit.getAssignedsCanUse().put((String) arrayElement.get("rel"), (String) arrayElement.get("href"));
            }
        }
        // Validators and signers are copied as rel/href/title maps in array order, the same shape
        // the create*List builders produce.
        if (object.get("validators") != null) {
            array = (JSONArray) object.get("validators");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                arrayEntry = new HashMap<>();
                arrayEntry.put("rel", (String) arrayElement.get("rel"));
                arrayEntry.put("href", (String) arrayElement.get("href"));
                arrayEntry.put("title", (String) arrayElement.get("title"));
                circuit.getValidators().add(arrayEntry);
            }
        }
        if (object.get("signers") != null) {
            array = (JSONArray) object.get("signers");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                arrayEntry = new HashMap<>();
                arrayEntry.put("rel", (String) arrayElement.get("rel"));
                arrayEntry.put("href", (String) arrayElement.get("href"));
                arrayEntry.put("title", (String) arrayElement.get("title"));
                circuit.getSigners().add(arrayEntry);
            }
        }
        if (object.get("signature_order") != null) {
            circuit.setSignatureOrder((String) object.get("signature_order"));
        }
        if (object.get("sign_required") != null) {
            circuit.setSignRequired((Boolean) object.get("sign_required"));
        } else {
            circuit.setSignRequired(Boolean.FALSE);
        }
        if (object.get("publish_in_board") != null) {
            circuit.setPublishInBoard((Boolean) object.get("publish_in_board"));
        } else {
            circuit.setPublishInBoard(Boolean.FALSE);
        }
        // Only board_category, days_publish and description are copied from the board publication
        // object; any other key is not kept.
        if (object.get("board_data_publication") != null) {
            arrayElement = (JSONObject) object.get("board_data_publication");
            HashMap<String,Object> boardData = new HashMap<>();
            boardData.put("board_category", arrayElement.get("board_category"));
            boardData.put("days_publish", arrayElement.get("days_publish"));
            boardData.put("description", arrayElement.get("description"));
            circuit.setBoardDataPublication(boardData);
        }
        if (object.get("publish_in_profile") != null) {
            circuit.setPublishInProfile((Boolean) object.get("publish_in_profile"));
        } else {
            circuit.setPublishInProfile(Boolean.FALSE);
        }
        // The profile publication keeps only days_publish and description.
        if (object.get("profile_data_publication") != null) {
            arrayElement = (JSONObject) object.get("profile_data_publication");
            HashMap<String,Object> profileData = new HashMap<>();
            profileData.put("days_publish", arrayElement.get("days_publish"));
            profileData.put("description", arrayElement.get("description"));
            circuit.setProfileDataPublication(profileData);
        }
        if (object.get("copy_to_book") != null) {
            circuit.setCopyToBook((Boolean) object.get("copy_to_book"));
        } else {
            circuit.setCopyToBook(Boolean.FALSE);
        }
        if (object.get("book_to_send") != null) {
            arrayElement = (JSONObject) object.get("book_to_send");
            arrayEntry = new HashMap<>();
            arrayEntry.put("rel", (String) arrayElement.get("rel"));
            arrayEntry.put("href", (String) arrayElement.get("href"));
            arrayEntry.put("title", (String) arrayElement.get("title"));
            circuit.setBookToSend(arrayEntry);
        }
        if (object.get("book_year") != null) {
            circuit.setBookYear((String) object.get("book_year"));
        }
        if (object.get("book_extract") != null) {
            circuit.setBookExtract((String) object.get("book_extract"));
        }
        if (object.get("copy_to_files") != null) {
            circuit.setCopyToFiles((Boolean) object.get("copy_to_files"));
        } else {
            circuit.setCopyToFiles(Boolean.FALSE);
        }
        // Only links whose rel is "file" (ignoring case) are kept, as bare href strings.
        // parseToJSONObject writes them back with rel "file".
        if (object.get("files_to_copy_document") != null) {
            array = (JSONArray) object.get("files_to_copy_document");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                if (((String) arrayElement.get("rel")).equalsIgnoreCase("file")) {
                    circuit.getFilesToCopyDocument().add((String) arrayElement.get("href"));
                }
            }
        }
        if (object.get("send_registry_output") != null) {
            circuit.setSendRegistryOutput((Boolean) object.get("send_registry_output"));
        } else {
            circuit.setSendRegistryOutput(Boolean.FALSE);
        }
        // Each link of each output entry becomes its own entry holding only that link. An entry
        // with two links therefore yields two entries, and fields such as notification_channel are
        // not carried over; getJSONWithMandatoryFields rebuilds channel and relation from the
        // third record.
        if (object.get("thirds_ouput") != null) {
            array = (JSONArray) object.get("thirds_ouput");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                if (arrayElement.get("links") != null) {
                    JSONArray arrayLinks = (JSONArray) arrayElement.get("links");
                    Iterator<JSONObject> linkIterator = arrayLinks.iterator();
                    while (linkIterator.hasNext()) {
                        // arrayElement is reassigned to the current link. The outer entry is not
                        // read again after this point, so the reuse does not affect the outer
                        // loop.
                        arrayElement = linkIterator.next();
                        HashMap<String, Object> linkEntry = new HashMap<>();
                        HashMap<String, Object> thirdOutput = new HashMap<>();
                        JSONArray thirdLinks = new JSONArray();
                        linkEntry.put("rel", arrayElement.get("rel"));
                        linkEntry.put("href", arrayElement.get("href"));
                        linkEntry.put("title", arrayElement.get("title"));
                        thirdLinks.add(linkEntry);
                        thirdOutput.put("links", thirdLinks);
                        circuit.getThirdsOuput().add(thirdOutput);
                    }
                }
            }
        }
        if (object.get("send_registry_output_delivery_type") != null) {
            circuit.setSendRegistryOutputDeliveryType((String) object.get("send_registry_output_delivery_type"));
        }
        if (object.get("send_registry_output_classification") != null) {
            circuit.setSendRegistryOutputClassification((String) object.get("send_registry_output_classification"));
        }
        if (object.get("send_registry_output_description") != null) {
            circuit.setSendRegistryOutputDescription((String) object.get("send_registry_output_description"));
        }
        if (object.get("archive_file") != null) {
            circuit.setArchiveFile((Boolean) object.get("archive_file"));
        } else {
            circuit.setArchiveFile(Boolean.FALSE);
        }
        // Archive data keeps only classification_code and press_mark.
        if (object.get("archived_file_data") != null) {
            arrayElement = (JSONObject) object.get("archived_file_data");
            arrayEntry = new HashMap<>();
            arrayEntry.put("classification_code", (String) arrayElement.get("classification_code"));
            arrayEntry.put("press_mark", (String) arrayElement.get("press_mark"));
            circuit.setArchivedFileData(arrayEntry);
        }
        if (object.get("send_alerts") != null) {
            circuit.setSendAlerts((Boolean) object.get("send_alerts"));
        } else {
            circuit.setSendAlerts(Boolean.FALSE);
        }
        if (object.get("recipients") != null) {
            array = (JSONArray) object.get("recipients");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                arrayEntry = new HashMap<>();
                arrayEntry.put("rel", (String) arrayElement.get("rel"));
                arrayEntry.put("href", (String) arrayElement.get("href"));
                arrayEntry.put("title", (String) arrayElement.get("title"));
                circuit.getRecipients().add(arrayEntry);
            }
        }
        if (object.get("send_alerts_comment") != null) {
            circuit.setSendAlertsComment((String) object.get("send_alerts_comment"));
        }
        if (object.get("version") != null) {
            circuit.setVersion((String) object.get("version"));
        }
        // The circuit's own links are keyed by rel, so a later link with the same rel replaces an
        // earlier one.
        if (object.get("links") != null) {
            array = (JSONArray) object.get("links");
            iterator = array.iterator();
            while (iterator.hasNext()) {
                arrayElement = iterator.next();
                circuit.getLinks().put((String) arrayElement.get("rel"), (String) arrayElement.get("href"));
            }
        }
        
        return circuit;
    }
    
    /**
     * Genera JSONObject a partir de un objeto CIrcuit para su posterior paso a json y uso en el body del envio via REST
     * @param circuit es el objeto Circuit con toda la definicion
     * @return devuelve el JSONObject del circuito
     */
    protected JSONObject parseToJSONObject(Circuit circuit) {
        // A key is emitted only for non-null scalars and non-empty collections, so an unset field
        // is left out rather than sent as null. The Circuit's collection getters are read without
        // null checks, so they must return collections.
        JSONObject object = new JSONObject();
        Iterator<Map.Entry<String, String>> iterator;
        HashMap<String,String> links = circuit.getLinks();
        JSONArray array = new JSONArray();
        HashMap<String,String> entryMap;
        JSONObject arrayElement = new JSONObject();
        
        // Generamos el JSONObject para el circuito
        if (circuit != null) {
            if (circuit.getName() != null) {
                object.put("name", circuit.getName());
            }
            if (circuit.getBlockEdit() != null) {
                object.put("block_edit", circuit.getBlockEdit());
            }
            if (circuit.getRestrictUse() != null) {
                object.put("restrict_use", circuit.getRestrictUse());
            }
            // The assigneds map is turned back into an array of {rel, href} objects, one per map
            // entry, the reverse of parseCircuitFromJSONObject.
            HashMap<String, String> assigneds = circuit.getAssignedsCanUse();
            iterator = assigneds.entrySet().iterator();
            array = new JSONArray();
            arrayElement = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = iterator.next();
                arrayElement = new JSONObject();
                arrayElement.put("rel", pairs.getKey());
                arrayElement.put("href", pairs.getValue());
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("assigneds_can_use", array);
            }      
            List<HashMap<String, String>> validators = circuit.getValidators();
            array = new JSONArray();
            arrayElement = new JSONObject();
            // Each validator map is copied key by key, so whatever keys the caller stored
            // (normally rel, href, title) are sent unchanged.
            for (int index = 0; index < validators.size(); index++) {
                entryMap = validators.get(index);
                iterator = entryMap.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String > pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("validators", array);
            }      
            List<HashMap<String, String>> signers = circuit.getSigners();
            array = new JSONArray();
            arrayElement = new JSONObject();
            // Signers are copied in list order, which is the order the platform receives them in
            // when SEQUENTIAL applies.
            for (int index = 0; index < signers.size(); index++) {
                entryMap = signers.get(index);
                iterator = entryMap.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                array.add(arrayElement);
            }
            if(array.size() > 0) {
                object.put("signers", array);
            }      
            if (circuit.getSignatureOrder() != null) {
                object.put("signature_order", circuit.getSignatureOrder());
            }
            if (circuit.getSignRequired() != null) {
                object.put("sign_required", circuit.getSignRequired());
            }
            if (circuit.getPublishInBoard() != null) {
                object.put("publish_in_board", circuit.getPublishInBoard());
            }
            // Publication data objects are copied entry by entry and only when non-empty, so an
            // empty map sends no board_data_publication key.
            if (circuit.getBoardDataPublication() != null && circuit.getBoardDataPublication().entrySet() != null 
                    && !circuit.getBoardDataPublication().entrySet().isEmpty()) {
                Iterator<Map.Entry<String, Object>> iteratorObject = circuit.getBoardDataPublication().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    arrayElement.put(pairsObject.getKey(), pairsObject.getValue());
                }
                object.put("board_data_publication", arrayElement);
            }
            if (circuit.getPublishInProfile() != null) {
                object.put("publish_in_profile", circuit.getPublishInProfile());
            }
            if (circuit.getProfileDataPublication() != null && circuit.getProfileDataPublication().entrySet() != null 
                    && !circuit.getProfileDataPublication().entrySet().isEmpty()) {
                Iterator<Map.Entry<String, Object>> iteratorObject = circuit.getProfileDataPublication().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    arrayElement.put(pairsObject.getKey(), pairsObject.getValue());
                }
                object.put("profile_data_publication", arrayElement);
            }
            if (circuit.getCopyToBook() != null) {
                object.put("copy_to_book", circuit.getCopyToBook());
            }
            if (circuit.getBookToSend() != null && circuit.getBookToSend().entrySet() != null 
                    && !circuit.getBookToSend().entrySet().isEmpty()) {
                iterator = circuit.getBookToSend().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                object.put("book_to_send", arrayElement);
            }
            if (circuit.getBookYear() != null) {
                object.put("book_year", circuit.getBookYear());
            }
            if (circuit.getBookExtract() != null) {
                object.put("book_extract", circuit.getBookExtract());
            }
            if (circuit.getCopyToFiles() != null) {
                object.put("copy_to_files", circuit.getCopyToFiles());
            }
            // Each stored URI is written as {rel: file, href: uri}, restoring the shape that
            // parseCircuitFromJSONObject reduced to strings.
            if (circuit.getFilesToCopyDocument() != null && circuit.getFilesToCopyDocument().size() > 0) {
                List<String> filesToCopyDocument= circuit.getFilesToCopyDocument();
                array = new JSONArray();
                for (String fileUri : filesToCopyDocument) {
                    arrayElement = new JSONObject();
                    arrayElement.put("rel", "file");
                    arrayElement.put("href", fileUri);
                    array.add(arrayElement);
                }
                object.put("files_to_copy_document", array);
            }
            if (circuit.getSendRegistryOutput() != null) {
                object.put("send_registry_output", circuit.getSendRegistryOutput());
            }
            // A links value that is a HashMap is wrapped into a one-element array, and a JSONArray
            // is passed through. All other keys are copied verbatim, so postal fields added by
            // getJSONWithMandatoryFields are sent as they are.
            List <HashMap<String,Object>> thirdsOutput = circuit.getThirdsOuput();
            array = new JSONArray();
            for (int index = 0; index < thirdsOutput.size(); index++) {
                HashMap<String, Object> thirdOutput = thirdsOutput.get(index);
                Iterator<Map.Entry<String, Object>> iteratorObject = thirdOutput.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    if("links".equals(pairsObject.getKey())) {
                        JSONArray thirdLinks = new JSONArray();
                        if (pairsObject.getValue() instanceof HashMap) {
                            HashMap<String, String> linksMap = (HashMap) pairsObject.getValue();
                            thirdLinks.add(linksMap);
                        } else {
                            thirdLinks = (JSONArray)pairsObject.getValue();
                        }
                        arrayElement.put("links", thirdLinks);
                    } else {
                        arrayElement.put(pairsObject.getKey(), pairsObject.getValue());
                    }
                }
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("thirds_ouput", array);
            }
            
            if (circuit.getSendRegistryOutputDeliveryType() != null) {
                object.put("send_registry_output_delivery_type", circuit.getSendRegistryOutputDeliveryType());
            }
            if (circuit.getSendRegistryOutputClassification() != null) {
                object.put("send_registry_output_classification", circuit.getSendRegistryOutputClassification());
            }
            if (circuit.getSendRegistryOutputDescription() != null) {
                object.put("send_registry_output_description", circuit.getSendRegistryOutputDescription());
            }
            if (circuit.getArchiveFile() != null) {
                object.put("archive_file", circuit.getArchiveFile());
            }
            if (circuit.getArchivedFileData() != null && circuit.getArchivedFileData().entrySet() != null 
                    && !circuit.getArchivedFileData().entrySet().isEmpty()) {
                iterator = circuit.getArchivedFileData().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                object.put("archived_file_data", arrayElement);
            }
            if (circuit.getSendAlerts() != null) {
                object.put("send_alerts", circuit.getSendAlerts());
            }
            // Recipients are copied like validators. The users-then-groups order set by
            // createAndAssignCustomCircuitToDocument is preserved.
            List<HashMap<String, String>> recipients = circuit.getRecipients();
            array = new JSONArray();
            arrayElement = new JSONObject();
            for (int index = 0; index < recipients.size(); index++) {
                entryMap = recipients.get(index);
                iterator = entryMap.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("recipients", array);
            }
            if (circuit.getSendAlertsComment() != null) {
                object.put("send_alerts_comment", circuit.getSendAlertsComment());
            }
            if (circuit.getVersion() != null) {
                object.put("version", circuit.getVersion());
            }
            // The circuit's own links become {rel, href} objects and are sent only when at least
            // one exists.
            iterator = links.entrySet().iterator();
            array = new JSONArray();
            arrayElement = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = iterator.next();
                arrayElement = new JSONObject();
                arrayElement.put("rel", pairs.getKey());
                arrayElement.put("href", pairs.getValue());
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("links", array);
            }
        }
        
        
        
        return object;
    }
    
    /**
    * Genera JSONObject a partir de un objeto CIrcuit para su posterior paso a json y uso en el body del envio via REST
    * @param circuit es el objeto Circuit con toda la definicion
    * @return devuelve el JSONObject del circuito
    */
    protected JSONObject parseToJSONObjectWithMandatoryFields(Circuit circuit) {
        // For the same Circuit, this produces the same keys and values as parseToJSONObject. It
        // fills in no defaults, unlike getJSONWithMandatoryFields, which is what the deployment
        // methods call.
        JSONObject object = new JSONObject();
        Iterator<Map.Entry<String, String>> iterator;
        HashMap<String,String> links = circuit.getLinks();
        JSONArray array = new JSONArray();
        HashMap<String,String> entryMap;
        JSONObject arrayElement = new JSONObject();
        
        // Generamos el JSONObject para el circuito
        if (circuit != null) {
            if (circuit.getName() != null) {
                object.put("name", circuit.getName());
            }
            if (circuit.getBlockEdit() != null) {
                object.put("block_edit", circuit.getBlockEdit());
            }
            if (circuit.getRestrictUse() != null) {
                object.put("restrict_use", circuit.getRestrictUse());
            }
            // As in parseToJSONObject, the assigneds map becomes an array of {rel, href} objects.
            HashMap<String, String> assigneds = circuit.getAssignedsCanUse();
            iterator = assigneds.entrySet().iterator();
            array = new JSONArray();
            arrayElement = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = iterator.next();
                arrayElement = new JSONObject();
                arrayElement.put("rel", pairs.getKey());
                arrayElement.put("href", pairs.getValue());
                array.add(arrayElement);
            }
            if(array.size() > 0) {
                object.put("assigneds_can_use", array);
            }      
            List<HashMap<String, String>> validators = circuit.getValidators();
            array = new JSONArray();
            arrayElement = new JSONObject();
            for (int index = 0; index < validators.size(); index++) {
                entryMap = validators.get(index);
                iterator = entryMap.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                array.add(arrayElement);
            }
            if(array.size() > 0) {
                object.put("validators", array);
            }      
            List<HashMap<String, String>> signers = circuit.getSigners();
            array = new JSONArray();
            arrayElement = new JSONObject();
            for (int index = 0; index < signers.size(); index++) {
                entryMap = signers.get(index);
                iterator = entryMap.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                array.add(arrayElement);
            }
            if(array.size() > 0) {
                object.put("signers", array);
            }      
            if (circuit.getSignatureOrder() != null) {
                object.put("signature_order", circuit.getSignatureOrder());
            }
            if (circuit.getSignRequired() != null) {
                object.put("sign_required", circuit.getSignRequired());
            }
            if (circuit.getPublishInBoard() != null) {
                object.put("publish_in_board", circuit.getPublishInBoard());
            }
            if (circuit.getBoardDataPublication() != null && circuit.getBoardDataPublication().entrySet() != null 
                    && !circuit.getBoardDataPublication().entrySet().isEmpty()) {
                Iterator<Map.Entry<String, Object>> iteratorObject = circuit.getBoardDataPublication().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    arrayElement.put(pairsObject.getKey(), pairsObject.getValue());
                }
                object.put("board_data_publication", arrayElement);
            }
            if (circuit.getPublishInProfile() != null) {
                object.put("publish_in_profile", circuit.getPublishInProfile());
            }
            if (circuit.getProfileDataPublication() != null && circuit.getProfileDataPublication().entrySet() != null 
                    && !circuit.getProfileDataPublication().entrySet().isEmpty()) {
                Iterator<Map.Entry<String, Object>> iteratorObject = circuit.getProfileDataPublication().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    arrayElement.put(pairsObject.getKey(), pairsObject.getValue());
                }
                object.put("profile_data_publication", arrayElement);
            }
            if (circuit.getCopyToBook() != null) {
                object.put("copy_to_book", circuit.getCopyToBook());
            }
            if (circuit.getBookToSend() != null && circuit.getBookToSend().entrySet() != null 
                    && !circuit.getBookToSend().entrySet().isEmpty()) {
                iterator = circuit.getBookToSend().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                object.put("book_to_send", arrayElement);
            }
            if (circuit.getBookYear() != null) {
                object.put("book_year", circuit.getBookYear());
            }
            if (circuit.getBookExtract() != null) {
                object.put("book_extract", circuit.getBookExtract());
            }
            if (circuit.getCopyToFiles() != null) {
                object.put("copy_to_files", circuit.getCopyToFiles());
            }
            if (circuit.getFilesToCopyDocument() != null && circuit.getFilesToCopyDocument().size() > 0) {
                List<String> filesToCopyDocument= circuit.getFilesToCopyDocument();
                array = new JSONArray();
                for (String fileUri : filesToCopyDocument) {
                    arrayElement = new JSONObject();
                    arrayElement.put("rel", "file");
                    arrayElement.put("href", fileUri);
                    array.add(arrayElement);
                }
                object.put("files_to_copy_document", array);
            }
            if (circuit.getSendRegistryOutput() != null) {
                object.put("send_registry_output", circuit.getSendRegistryOutput());
            }
            // Third outputs follow the same rule as in parseToJSONObject: a HashMap links value is
            // wrapped, and an array is passed through.
            List <HashMap<String,Object>> thirdsOutput = circuit.getThirdsOuput();
            array = new JSONArray();
            for (int index = 0; index < thirdsOutput.size(); index++) {
                HashMap<String, Object> thirdOutput = thirdsOutput.get(index);
                Iterator<Map.Entry<String, Object>> iteratorObject = thirdOutput.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iteratorObject.hasNext()) {
                    Map.Entry<String, Object> pairsObject = iteratorObject.next();
                    if("links".equals(pairsObject.getKey())) {
                        JSONArray thirdLinks = new JSONArray();
                        if (pairsObject.getValue() instanceof HashMap) {
                            HashMap<String, String> linksMap = (HashMap) pairsObject.getValue();
                            thirdLinks.add(linksMap);
                        } else {
                            thirdLinks = (JSONArray)pairsObject.getValue();
                        }
                        arrayElement.put("links", thirdLinks);
                    } else {
                       arrayElement.put(pairsObject.getKey(), pairsObject.getValue());
                    }
                }
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("thirds_ouput", array);
            }
            
            if (circuit.getSendRegistryOutputDeliveryType() != null) {
                object.put("send_registry_output_delivery_type", circuit.getSendRegistryOutputDeliveryType());
            }
            if (circuit.getSendRegistryOutputClassification() != null) {
                object.put("send_registry_output_classification", circuit.getSendRegistryOutputClassification());
            }
            if (circuit.getSendRegistryOutputDescription() != null) {
                object.put("send_registry_output_description", circuit.getSendRegistryOutputDescription());
            }
            if (circuit.getArchiveFile() != null) {
                object.put("archive_file", circuit.getArchiveFile());
            }
            if (circuit.getArchivedFileData() != null && circuit.getArchivedFileData().entrySet() != null 
                    && !circuit.getArchivedFileData().entrySet().isEmpty()) {
                iterator = circuit.getArchivedFileData().entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                object.put("archived_file_data", arrayElement);
            }
            if (circuit.getSendAlerts() != null) {
                object.put("send_alerts", circuit.getSendAlerts());
            }
            List<HashMap<String, String>> recipients = circuit.getRecipients();
            array = new JSONArray();
            arrayElement = new JSONObject();
            for (int index = 0; index < recipients.size(); index++) {
                entryMap = recipients.get(index);
                iterator = entryMap.entrySet().iterator();
                arrayElement = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    arrayElement.put(pairs.getKey(), pairs.getValue());
                }
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("recipients", array);
            }
            if (circuit.getSendAlertsComment() != null) {
                object.put("send_alerts_comment", circuit.getSendAlertsComment());
            }
            if (circuit.getVersion() != null) {
                object.put("version", circuit.getVersion());
            }
            // The circuit links come last, as in parseToJSONObject, and only when the map is
            // non-empty.
            iterator = links.entrySet().iterator();
            array = new JSONArray();
            arrayElement = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = iterator.next();
                arrayElement = new JSONObject();
                arrayElement.put("rel", pairs.getKey());
                arrayElement.put("href", pairs.getValue());
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("links", array);
            }
        }
        
        
        
        return object;
    }
    
    /**
     * Genera un objeto Group parseado a partir de un the object entity received from the REST service
     * @param object es el objeto json del grupo
     * @return Group
     */
    protected Group parseGroupFromJSONObject(JSONObject object) {
        // Name and version are read as strings, and links are keyed by rel. Every group entry must
        // carry a "links" array, because it is iterated without a check.
        Group group = new Group();
        group.setName((String) object.get("name"));
        group.setVersion((String) object.get("version"));
        JSONArray array = (JSONArray) object.get("links");
        Iterator<JSONObject> iterator = array.iterator();
        while (iterator.hasNext()) {
            JSONObject arrayElement = iterator.next();
            group.getLinks().put((String) arrayElement.get("rel"), (String) arrayElement.get("href"));
        }
        
        return group;
    }

    /**
     * Genera un objeto User parseado a partir de un the object entity received from the REST service
     * @param object es el objeto json del destinatario
     * @return User
     */
    protected User parseRecipientFromJSONObject(JSONObject object) {
        // Builds a User from name, username and links keyed by rel. As with groups, the "links"
        // array must be present.
        User user = new User();
        user.setName((String) object.get("name"));
        user.setUsername((String) object.get("username"));
        JSONArray arrayLinks = (JSONArray) object.get("links");
        Iterator<JSONObject> iterator = arrayLinks.iterator();
        JSONObject link;
        while (iterator.hasNext()) {
            link = iterator.next();
            user.getLinks().put((String) link.get("rel"), (String) link.get("href"));
        }
        return user;
    }
    
    /**
     * Genera un objeto Book parseado a partir de un the object entity received from the REST service
     * @param object es el objeto json del libro
     * @return OfficialBook
     */
    protected OfficialBook parseOfficialBookFromJSONObject(JSONObject object) {
        // code, mark, name and version are optional. links and book_roles are iterated without
        // checks, so every entry must carry both arrays. json-simple parses whole numbers as Long,
        // which is why years are read as Long values.
        OfficialBook book = new OfficialBook();
        if (object.get("code") != null) {
           book.setCode((String) object.get("code")); 
        }
        if (object.get("mark") != null) {
           book.setMark((String) object.get("mark")); 
        }
        if (object.get("name") != null) {
           book.setName((String) object.get("name")); 
        }
        if (object.get("version") != null) {
           book.setVersion((String) object.get("version")); 
        }
        JSONArray arrayLinks = (JSONArray) object.get("links");
        Iterator<JSONObject> iterator = arrayLinks.iterator();
        JSONObject link;
        while (iterator.hasNext()) {
            link = iterator.next();
            book.getLinks().put((String) link.get("rel"), (String) link.get("href"));
        }
        JSONArray bookRoles = (JSONArray) object.get("book_roles");
        Iterator<String> roleIterator = bookRoles.iterator();
        String role;
        while (roleIterator.hasNext()) {
            role = roleIterator.next();
            book.getBookRoles().add(role);
        }
        if (object.get("years") != null) {
            JSONArray years = (JSONArray) object.get("years");
            Iterator<Long> yearIterator = years.iterator();
            Long year;
            while (yearIterator.hasNext()) {
                year = yearIterator.next();
                book.getBookYears().add(year);
            }
        }
        return book;
    }
    
    /**
     * Genera un objeto jsonObject de un objeto book para crear o actualizar a traves de la API un libro
     * @param book es el objeto book que rellenaremos en el json
     * @return JSONObject del libro
     */
    protected JSONObject parseOfficialBookToJSONObject(OfficialBook book) {
        // The reverse of parseOfficialBookFromJSONObject: scalars only when non-null, links as
        // {rel, href} objects, and roles and years only when non-empty.
        JSONObject object = new JSONObject();
        Iterator<Map.Entry<String, String>> iterator;
        HashMap<String,String> links;
        JSONArray array = new JSONArray();
        JSONObject arrayElement = new JSONObject();
               
        // Generamos el JSONObject para el libro
        if (book != null) {
            if (book.getCode() != null) {
                object.put("code", book.getCode());
            }
            if (book.getMark() != null) {
                object.put("mark", book.getMark());
            }
            if (book.getName() != null) {
                object.put("name", book.getName());
            }
            if (book.getVersion() != null) {
                object.put("version", book.getVersion());
            }
            links = book.getLinks();
            array = new JSONArray();
            arrayElement = new JSONObject();
            iterator = links.entrySet().iterator();
            arrayElement = new JSONObject();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = iterator.next();
                arrayElement = new JSONObject();
                arrayElement.put("rel", pairs.getKey());
                arrayElement.put("href", pairs.getValue());
                array.add(arrayElement);
            }
            if(array.size()> 0) {
                object.put("links", array);
            }
            // book_roles is written only when the book has at least one role. A book serialized
            // without roles therefore produces JSON without that key.
            if (book.getBookRoles() != null) {
                array = new JSONArray();
                for (int index = 0; index < book.getBookRoles().size(); index++) {
                    array.add(book.getBookRoles().get(index));
                }
                if(array.size()> 0) {
                    object.put("book_roles", array);
                }
            }
            // Years are written as the stored Long values, so a round trip through both book
            // methods keeps them numeric.
            if (book.getBookYears() != null) {
                array = new JSONArray();
                for (int index = 0; index < book.getBookYears().size(); index++) {
                    array.add(book.getBookYears().get(index));
                }
                if(array.size()> 0) {
                    object.put("years", array);
                }
            }
        }
        return object;
    }
}
