package es.jalvivia.gestionaclient.utils;

import es.jalvivia.gestionaclient.domain.Document;
import es.jalvivia.gestionaclient.domain.User;

import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Static helpers that convert between json-simple objects and the domain classes Document and
 * User.
 */
public class Util {

	/**
	 * Método para convertir un Json en texplano a un objeto Json.
	 * 
	 * @param jsonText : String que representa un objeto Json
	 * @return objeto Json
	 **/
	public static JSONObject parseStringTOJSONObject(String jsonText) {
		// Returns null both when the text is not valid JSON and when it parses to something other
		// than an object, such as an array. Callers cannot tell these cases apart.
		JSONObject result = null;
		JSONParser parser = new JSONParser();
		try {
			// Passing null here is left to JSONParser.parse.
			Object obj = parser.parse(jsonText);
			if (obj instanceof JSONObject) {
				result = (JSONObject) obj;
			}
		} catch (ParseException exception) {
		}
		return result;
	}

	/**
	 * Método para convertir un Json en texplano a un array de objetos Json.
	 * 
	 * @param jsonText : String que representa un array de objetos Json
	 * @return array de objetos Json
	 **/
	public static JSONArray parseStringTOJSONArray(String jsonText) {
		// Returns null on a ParseException or when the top-level value is not an array, so "{}"
		// gives null.
		JSONArray result = null;
		JSONParser parser = new JSONParser();
		try {
			Object obj = parser.parse(jsonText);
			if (obj instanceof JSONArray) {
				result = (JSONArray) obj;
			}
		} catch (ParseException exception) {
		}
		return result;
	}
	
	/** 
	 * Método para rellenar un objeto Document con los datos en formato JSONObject.
	 * 
	 * @param object : cadena JSON con toda la información del document
	 * @return objeto Document con los datos
	 **/
	public static Document parseDocFromJSONObject(JSONObject object) {
		// With a null argument an empty Document is returned, never null.
		Document document = new Document();
		if (object != null) {
			document.setName((String) object.get("name"));
			document.setType((String) object.get("type"));
			// String.valueOf is used because the parser yields numbers as Long. A missing key
			// gives the text "null", not a null field. For example, 3 becomes "3".
			document.setLine(String.valueOf(object.get("line")));
			document.setCreationDate((String) object.get("creation_date"));
			document.setLanguage((String) object.get("language"));
			document.setModificationDate((String) object.get("modification_date"));
			document.setFileName((String) object.get("file_name"));
			document.setVersion((String) object.get("version"));
			// Same conversion as line: a numeric size of 2048 becomes "2048".
			document.setSize(String.valueOf(object.get("size")));
			document.setMimetype((String) object.get("mimetype"));
			document.setMd5sum((String) object.get("md5sum"));
			document.setPhysicalLocation((String) object.get("physical_location"));

			// Atributo links: pares "rel" -> "href"
			JSONArray arrayLinks = (JSONArray) object.get("links");
			// The "links" key must be present and be an array, since it is used without a null
			// check. A later link with the same "rel" replaces an earlier one.
			Iterator<JSONObject> iterator = arrayLinks.iterator();
			while (iterator.hasNext()) {
				JSONObject link = iterator.next();
				document.getLinks().put((String) link.get("rel"), (String) link.get("href"));
			}
		}
		return document;
	}
	
	/**
	 * Método para convertir un objeto Document a un objeto JSONObject.
	 * 
	 * @param doc: documento con la información
	 * @return objeto Json con los datos
	 **/
	public static JSONObject parseJSONObjectFromDoc(Document doc) {
		JSONObject jsonDocument = new JSONObject();
		if (doc != null) {
			// Line and size are written back as the Strings held by Document, not as numbers, and
			// links are not written at all.
			jsonDocument.put("name", doc.getName());
			jsonDocument.put("type", doc.getType());
			jsonDocument.put("line", doc.getLine());
			jsonDocument.put("creation_date", doc.getCreationDate());
			jsonDocument.put("language", doc.getLanguage());
			jsonDocument.put("modification_date", doc.getModificationDate());
			jsonDocument.put("file_name", doc.getFileName());
			jsonDocument.put("version", doc.getVersion());
			jsonDocument.put("size", doc.getSize());
			jsonDocument.put("mimetype", doc.getMimetype());
			jsonDocument.put("md5sum", doc.getMd5sum());
			jsonDocument.put("physical_location", doc.getPhysicalLocation());
		}
		return jsonDocument;
	}
	
	/**
	 * Método para rellenar un objeto User con los datos en formato JSONObject.
	 * 
	 * @param object : cadena Json con toda la información del user
	 * @return objeto User con los datos
	 **/
	public static User parseUserFromJSONObject(JSONObject object) {
		User user = new User();
		// The object must not be null, unlike parseDocFromJSONObject. "job" is set only when the
		// key is present.
		user.setName((String) object.get("name"));
		user.setUsername((String) object.get("username"));
		if (object.containsKey("job")) {
			user.setJob((String) object.get("job"));
		}
		
		// Atributo links: pares "rel" -> "href"
		JSONArray links = (JSONArray) object.get("links");
		// Like in parseDocFromJSONObject, "links" must be present. A repeated "rel" keeps the last
		// href.
		Iterator<JSONObject> iterator = links.iterator();
		while (iterator.hasNext()) {
			JSONObject link = iterator.next();
			user.getLinks().put((String) link.get("rel"), (String) link.get("href"));
		}		
		return user;
	}
}
