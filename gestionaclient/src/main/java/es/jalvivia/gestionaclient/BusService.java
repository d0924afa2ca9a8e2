/*
 * Reads the business events this add-on is subscribed to, reads event notifications, and deletes
 * single notifications, all through the shared token client. Both reads pass an empty JSON filter
 * and a vnd.gestiona resource name to executeQueryFiltered. On status 200 with a non-null result
 * they map the JSON links and fields into domain objects. Other outcomes are turned into
 * GestionaException. A notification is deleted through the "self" link that getBusEvents stored on
 * it, so deleteBusEvent expects events built by that method.
 */
package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.BusEvent;
import es.jalvivia.gestionaclient.domain.BusSuscription;
import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.exception.GestionaException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/****
 * Extensibilidad Proceso Avanzado - Eventos de negocio (Subscripciones/notificaciones)
 *
 */
public class BusService {

    /**
     * Every request in this class goes through this client; the class keeps no other state.
     */
    private final GestionaTokenClient localClient;

    protected BusService(GestionaTokenClient client) {
        localClient = client;
    }

    /**
     * Service Bus - Detalle de todos los eventos de negocio para los que el Add-on
     * se ha registrado
     *
     * @return
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
    public List<BusSuscription> getBusEventsSubscriptions() throws GestionaException {

        // Events suscription
        List<BusSuscription> subscriptions = new ArrayList<BusSuscription>();
        JSONObject jsonObject = new JSONObject();

        // Check status code is 200
        InnerResponse response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.bus-events-subscription");
        // Success needs both status 200 and a parsed result body. A 200 with a null result falls
        // through to the generic error branch.
        if (response != null && response.getStatus() == 200 && response.getResult() != null) {

            // Get result content
            List<String> events = (JSONArray) response.getResult().get("events");

            // Get links
            JSONArray links = (JSONArray) response.getResult().get("links");

            // Get events (subscribed)
            Iterator<String> iteratorEvents = events.iterator();

            // Get all links
            Iterator<JSONObject> iteratorLinks = links.iterator();

            // One subscription collects every link plus the whole events list, so a successful
            // call returns a list with exactly one element. For example, links "self" and "next"
            // give one subscription whose link map has two entries.
            BusSuscription subscription = new BusSuscription();
            while (iteratorLinks.hasNext()) {
                JSONObject link = iteratorLinks.next();
                subscription.getLinks().put((String) link.get("rel"), (String) link.get("href"));
            }

            // Add events
            subscription.setEvents(events);
            subscriptions.add(subscription);

            return subscriptions;

        } else if (response != null && response.getStatus() == 204) {
            throw new GestionaException(204, "errors.third.fileNotFound");
        } else {
            // The error keeps the HTTP status. Its message is the response message, else the
            // body's "name" string, else "Undefined". Its detail is the body's "details" array as
            // JSON text, else the "description" string, else null.
            throw new GestionaException(response.getStatus(),
                    response.getMessage() != null ? response.getMessage()
                            : (response.getResult() != null && response.getResult().get("name") instanceof String) ? (String) response.getResult().get("name") : "Undefined",
                    (response.getResult() != null && response.getResult().get("details") instanceof JSONArray) ? ((JSONArray) response.getResult().get("details")).toJSONString()
                            : (response.getResult() != null && response.getResult().get("description") instanceof String) ? (String) response.getResult().get("description") : null);
        }

    }

    /**
     * Service Bus - Notificaciones de eventos
     *
     * @return
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
    @SuppressWarnings("unchecked")
    public List<BusEvent> getBusEvents(String eventId) throws GestionaException {

        // List of bus events
        List<BusEvent> eventList = new ArrayList<BusEvent>();
        JSONObject jsonObject = new JSONObject();

        // Check status code is 200
        InnerResponse response = localClient.executeQueryFiltered(jsonObject, "vnd.gestiona.bus-events");
        // Same success test as for subscriptions; the event list comes from the "content" array of
        // the result.
        if (response != null && response.getStatus() == 200 && response.getResult() != null) {

            // Get result content
            JSONArray content = (JSONArray) response.getResult().get("content");
            // Get bus events
            Iterator<JSONObject> iteratorContent = content.iterator();
            while (iteratorContent.hasNext()) {
                // Get current bus event
                JSONObject event = iteratorContent.next();

                // Create BusEvent object
                BusEvent busEvent = new BusEvent();
                // The id is stored as returned; case is only ignored later, when filtering.
                busEvent.setEventId((String) event.get("event_id"));
                busEvent.setTimestamp((String) event.get("timestamp"));

                // Get all links
                JSONArray arrayLinks = (JSONArray) event.get("links");

                // Each rel/href pair goes into the event's link map, including the "self" link
                // that deleteBusEvent uses.
                Iterator<JSONObject> iteratorLinks = arrayLinks.iterator();
                while (iteratorLinks.hasNext()) {
                    // Get link
                    JSONObject link = iteratorLinks.next();
                    // Extract content
                    busEvent.getLinks().put((String) link.get("rel"), (String) link.get("href"));
                }

                // Filter by event Id
                if (eventId != null && !"".equalsIgnoreCase(eventId)) {
                    // The match ignores case, so a filter "abc" keeps an event whose id is "ABC".
                    // A null or empty filter keeps every event.
                    if (busEvent.getEventId().equalsIgnoreCase(eventId)) {
                        eventList.add(busEvent);
                    }

                } else {
                    // Otherwise add to list
                    eventList.add(busEvent);
                }
            }
            return eventList;

        } else if (response != null && response.getStatus() == 403) {
            // A 403 rethrows the shared access-denied exception instead of building a new one.
            throw GestionaException.GENERIC_ACCESS_DENIED;
        } else if (response != null && response.getStatus() == 204) {
            throw new GestionaException(204, "errors.files.fileNotFound");
        } else {
            // Any status not handled above is reported as 420, carrying the response message.
            throw new GestionaException(420, response.getMessage());
        }

    }

    /**
     * Service Bus - Borrar notificaciones de eventos
     *
     * @throws es.jalvivia.gestionaclient.exception.GestionaException
     */
    public void deleteBusEvent(BusEvent event) throws GestionaException {
        // Removes the notification at the event's "self" URI.
        localClient.deleteObjectFromUri(event.getLinks().get("self"));
    }

} //End class Bus
