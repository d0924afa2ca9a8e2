package es.jalvivia.gestionaclient.domain;

/**
 * What the add-on authorization calls hand back: the HTTP status and one value taken from the
 * library's InnerResponse.
 */
public class Response {
	
	private int status;
	private String value;
	
	/**
	 * The value is the Location URI when there is one, else the JSON body as text, else the
	 * message.
	 */
	public Response(InnerResponse innerResponse) {
		status = innerResponse.getStatus();
		// Checked first, so when a URI and a result are both present only the URI is kept.
		if (innerResponse.getUri() != null) {
			value = innerResponse.getUri();
		} else if (innerResponse.getResult() != null) {
			value = innerResponse.getResult().toJSONString();
		} else {
			// The value is null when the message is null too.
			value = innerResponse.getMessage();
		}
	}
	
	public int getStatus() {
		return status;
	}
	public String getValue() {
		return value;
	}
	
}
