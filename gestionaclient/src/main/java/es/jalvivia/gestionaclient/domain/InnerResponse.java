package es.jalvivia.gestionaclient.domain;

import org.json.simple.JSONObject;

/**
 * Outcome of one request as the library sees it: HTTP status, status text or error message,
 * Location URI and parsed JSON body. Fields start out null (0 for the status) and stay so
 * unless the request sets them; callers test them for null.
 */
public class InnerResponse {
	
	/**
	 * 0 means no status was ever set; every real HTTP status is nonzero.
	 */
	private int status;
	private String message;
	private String uri;
	/**
	 * Null when no body was parsed; UserService tests it for null before use.
	 */
	private JSONObject result;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public JSONObject getResult() {
		return result;
	}
	public void setResult(JSONObject result) {
		this.result = result;
	}
	
}
