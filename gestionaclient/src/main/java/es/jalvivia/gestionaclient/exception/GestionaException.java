/*
 * Carries an integer error code plus either a message-bundle key or a literal description with
 * optional details. The message text is worked out only when asked for: getMessage looks the key
 * up in the ApplicationResources bundle for a locale and falls back to the description when no key
 * is set. toString builds its summary from the same fields.
 */
package es.jalvivia.gestionaclient.exception;

import java.util.Locale;
import java.util.ResourceBundle;

public class GestionaException extends Exception {
	private static final long serialVersionUID = -5779977664432958978L;
	
	private int errorCode;
	private String errorMessageKey;
	private String errorMessageDescription;
	private String details;
	
	/**
	 * Shared prebuilt instances carrying only a code and a key; every place that throws one throws
	 * the same object.
	 */
	public final static GestionaException GENERIC_UNEXPECTED = new GestionaException(500, "errors.generic.unexpected");
	public final static GestionaException GENERIC_ACCESS_DENIED = new GestionaException(403, "errors.generic.accessDenied");
	public final static GestionaException GENERIC_INIT_RESOURCES = new GestionaException(420, "errors.generic.initResources");
	public final static GestionaException GENERIC_QUERY_FAILED = new GestionaException(420, "errors.generic.queryFailed");
	public final static GestionaException GENERIC_CREATE_OBJECT_FAILED = new GestionaException(420, "errors.generic.createObjectFailed");
	
	
	/**
	 * Description form: no key is set, so getMessage returns the description unchanged.
	 */
	public GestionaException( int errorCode, String errorMessageDescription, String details ){
		this.errorCode = errorCode;
		this.errorMessageDescription = errorMessageDescription;
		this.details = details;
	}
	
	/**
	 * Key form: the text is resolved from the bundle only when a message is requested.
	 */
	public GestionaException( int errorCode, String errorMessageKey ){
		this.errorCode = errorCode;
		this.errorMessageKey = errorMessageKey;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessageKey() {
		return errorMessageKey;
	}
	public void setErrorMessageKey(String errorMessageKey) {
		this.errorMessageKey = errorMessageKey;
	}
	public String getErrorMessageDescription() {
		return errorMessageDescription;
	}
	public void setErrorMessageDescription(String errorMessageDescription) {
		this.errorMessageDescription = errorMessageDescription;
	}
	
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public String toString(){
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(this.errorCode);
		if(this.errorMessageKey != null){
			stringBuffer.append(" - ");
			stringBuffer.append(this.errorMessageKey);
		}else{
			stringBuffer.append(" - ");
			stringBuffer.append(getMessage());
			if(this.details != null){
				stringBuffer.append(" - ");
				stringBuffer.append(this.details);
			}
		}
		
		return stringBuffer.toString();
	}

	
	@Override
    public String getMessage(){
        return getMessage(Locale.getDefault());
    }
	
	public String getMessage(Locale locale) {
		String message = this.errorMessageDescription;
		if(this.errorMessageKey != null){
			message = getBundleKey("ApplicationResources", locale, this.errorMessageKey);
		}
		return message;
	}
	
    private static String getBundleKey(String bundle, Locale locale, String key) {
        // A null locale falls back to the JVM default; a missing bundle or key makes
        // ResourceBundle throw MissingResourceException.
        if(locale == null){
        	locale = Locale.getDefault();
        }
        ResourceBundle resourceBundle = ResourceBundle.getBundle(bundle, locale);
        return resourceBundle.getString(key);
    }
	
}
