/*
 * Reads users and their charges from the remote API by following resource URIs through the
 * GestionaTokenClient given at construction. Each public method fetches one URI and accepts the
 * reply only when its status is 200 and it carries a JSON result; otherwise it throws
 * GestionaException with code 404. Listing charges takes two requests in order: first the user
 * resource, then the URI under that user's "charges" link. Each element of that reply's "content"
 * array becomes a UserCharge through parseUserChargeFromJSONObject.
 */
package es.jalvivia.gestionaclient;

import es.jalvivia.gestionaclient.domain.InnerResponse;
import es.jalvivia.gestionaclient.domain.User;
import es.jalvivia.gestionaclient.domain.UserCharge;
import es.jalvivia.gestionaclient.exception.GestionaException;
import es.jalvivia.gestionaclient.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserService {

	/**
	 * Client used for every request; this class keeps no other state, so calls do not affect each
	 * other.
	 */
	private final GestionaTokenClient localClient;
	
	protected UserService( GestionaTokenClient client  ){
		this.localClient = client;
	}
	
	@SuppressWarnings("unchecked")
	public List<UserCharge> getAllUserChargesByUserUri( String userUri ) throws GestionaException {
		InnerResponse innerResponse = this.localClient.getObjectFromUri(userUri);
		if (innerResponse != null && innerResponse.getStatus() == 200 && innerResponse.getResult() != null) 
		{
			User user = Util.parseUserFromJSONObject(innerResponse.getResult());
	    	
	    	List<UserCharge> userChargeList = new ArrayList<UserCharge>();
	    	
	    	// The second request depends on the first, because the charges URI is read from the
	    	// parsed user's links map under the key "charges".
	    	innerResponse = this.localClient.getObjectFromUri(user.getLinks().get("charges")); // charges
	    	
	    	if (innerResponse != null && innerResponse.getStatus() == 200 && innerResponse.getResult() != null) 
			{
	    		JSONObject jRes = innerResponse.getResult();
	    		// Each element of "content" is treated as a JSON object, since the iterator below
	    		// is cast unchecked.
	    		JSONArray jContent = (JSONArray) jRes.get("content");
	    		Iterator<JSONObject> iterator = jContent.iterator();
	    		while (iterator.hasNext()) 
	    		{
	    			UserCharge tempUserCharge = this.parseUserChargeFromJSONObject(iterator.next());
	    			
	    			userChargeList.add(tempUserCharge);
	    		} 	
	    		
			}else if (innerResponse != null && (innerResponse.getStatus() == 403)) {
				throw GestionaException.GENERIC_ACCESS_DENIED;
			} else if (innerResponse != null && (innerResponse.getStatus() == 204)) { // no contiene cargos el usuario
				
			} else {
				throw new GestionaException(420, innerResponse.getMessage());
			}	
			
			return userChargeList;
		}else{
	        throw new GestionaException(404, innerResponse.getMessage());
	    }
	}
	
	public UserCharge getUserChargeByChargeUri( String chargeUri ) throws GestionaException {
		UserCharge userCharge = new UserCharge();
		
		InnerResponse innerResponse = this.localClient.getObjectFromUri(chargeUri);
		if (innerResponse != null && innerResponse.getStatus() == 200 && innerResponse.getResult() != null) 
		{
			userCharge = this.parseUserChargeFromJSONObject(innerResponse.getResult());
		}else{
	        throw new GestionaException(404, innerResponse.getMessage());
	    }
		
		return userCharge;
	}
	
	public User getUserByUri( String userUri ) throws GestionaException {
		User user = new User();
		
		InnerResponse innerResponse = this.localClient.getObjectFromUri(userUri);
		if (innerResponse != null && innerResponse.getStatus() == 200 && innerResponse.getResult() != null) 
		{
			user = Util.parseUserFromJSONObject(innerResponse.getResult());
		}else{
	        throw new GestionaException(404, innerResponse.getMessage());
	    }
		
		return user;
	}
	
	@SuppressWarnings("unchecked")
	protected UserCharge parseUserChargeFromJSONObject( JSONObject jUserCharge ){
		UserCharge userCharge = new UserCharge();

		userCharge.setCode((String) jUserCharge.get("code"));
    	userCharge.setName((String) jUserCharge.get("name"));
		
		// Each link object adds one rel to href entry, so a repeated rel keeps the href of the
		// later link.
		JSONArray jLinks = (JSONArray) jUserCharge.get("links");
	    Iterator<JSONObject> iter = jLinks.iterator();

	    while (iter.hasNext()) {
	        JSONObject link = iter.next();
	        userCharge.getLinks().put( (String)link.get("rel"), (String)link.get("href"));
	    }
		
		return userCharge;
	}
}
