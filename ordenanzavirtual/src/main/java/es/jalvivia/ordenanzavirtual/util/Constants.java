/*
 * Holds shared constant values: numeric action and tab codes, data file names under a per-user
 * folder, REST path fragments, permitted document extensions, profile and role identifiers,
 * relation values and notification type strings. Every member is a static final field, and the
 * private constructor keeps the class from being instantiated outside itself.
 */
package es.jalvivia.ordenanzavirtual.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Constants {

	/**
	 * The four action codes run from 1 to 4, one value each, so no two actions in this group share
	 * a code.
	 */
	public static final Integer AUTH_ACTION_OK = 1;
	public static final Integer AUTH_ACTION_SEND_URL = 2;
	public static final Integer AUTH_ACTION_CREATE_AUTH = 3;
	public static final Integer ACTION_FORBIDDEN = 4;

	
	public static final String HELP_LINK = "mailto:helpdesk@support.example";

	public static final String APP_TITLE = "Gestiona Envía";

	public static final String OPTION_APP_MENU = "menu";

	public static final String OPTION_APP_PRINT = "print";

	public static final String OPTION_NO_PARAMETERS = "no_param";

	/**
	 * Paths use the platform separator; the file names below start with it so they can be
	 * appended to the folder directly.
	 */
	public static final String APP_DIRECTORY_DATA = System.getProperty("user.home") + File.separator + ".GestionaEnvia";
	/**
	 * For example, with user.home set to /home/u on a Unix system, APP_DIRECTORY_DATA + TOKEN_FILE
	 * gives /home/u/.GestionaEnvia/token.dat, with exactly one separator between folder and name.
	 */
	public static final String TOKEN_FILE = File.separator + "token.dat";
	public static final String URL_FILE = File.separator + "url.dat";
	public static final String PROXY_FILE = File.separator + "proxy.dat";
	public static final String URL_STATUS_FILE = File.separator + "urlStatus.dat";
	public static final String VERSION_FILE = File.separator + "version.dat";
	public static final String VERSION_NUMBER_FILE = File.separator + "versionFile.dat";

	public static final String PATH_REST_API = "/rest/";

	public static final String PATH_SIGN_DOCUMENT = "/firmardocumentos";

	public static final String PATH_EXPEDIENT = "/dossier/";

	public static final String PDF_EXTENSION = ".pdf";

	public static final Integer DAYS_UPDATE_APP = 30;

	public static final String APP_REGISTRY_KEY = "Software\\Ayelen\\GestionaEnvia";

	/**
	 * The anonymous ArrayList subclass fills itself in an instance initializer with eleven
	 * lowercase extensions; these entries have no leading dot, while PDF_EXTENSION includes it.
	 */
	public static final List<String> ALLOWED_EXTENSION_LIST = new ArrayList<String>() {
		{
			this.add("doc");
			this.add("docx");
			this.add("pdf");
			this.add("txt");
			this.add("odt");
			this.add("ods");
			this.add("rtf");
			this.add("xls");
			this.add("xlsx");
			this.add("ppt");
			this.add("pptx");
		}
	};

	// TABS TO SEND FILE VIA G.ENVIA.
	public static final Integer OPTION_SEND_TO_EXP = 1;
	/**
	 * The send tabs take codes 1 to 3.
	 */
	public static final Integer OPTION_SEND_TO_EXP_AND_SIGN = 2;
	public static final Integer OPTION_SEND_TO_EXP_AND_TRANS = 3;

	// TABS TO SIGN FILE VIA VIC.
	public static final Integer OPTION_PENDING_SIGN_NOW = 1;
	public static final Integer OPTION_PENDING_SIGN_LATER = 2;
	public static final Integer OPTION_MENU = 3;

	// TABS TO PRINT A FILE
	public static final Integer OPTION_PRINT_NOT_SIGNED = 2;
	public static final Integer OPTION_PRINT_SIGNED = 1;
	/**
	 * The print tabs use 1, 2 and 4, so none of them equals OPTION_MENU's 3.
	 */
	public static final Integer OPTION_MENU_SIGNED = 4;


	public static final String EXCEPTION_FILE_NOT_FOUND = "errors.files.fileNotFound";

	
	public static final String PROFILE_MANAGE_SIGNATURES = "manage-signatures";

	public static final String PROFILE_SIGN = "sign";
	
	public static final String ROLE_SEND_BOOK = "books";

	public static final String ROLE_PUBLISH_BOARD = "publish-ad-board";

	public static final String ROLE_PUBLISH_PROFILE = "publish-contractor-profile";

	public static final String ROLE_REGISTRY_OUTPUT = "create-output-annotation";


	
	/**
	 * REL_VALUE_SIGNER is a prefix of REL_VALUE_SIGNER_CHARGE, so a startsWith test for the first
	 * string also matches the second.
	 */
	public final static String REL_VALUE_SIGNER = "signer-user";
	public final static String REL_VALUE_VALIDATOR = "validator";
	public final static String REL_VALUE_USER = "user";
	public final static String REL_VALUE_GROUP = "group";
	public final static String REL_VALUE_BOOK = "book";
	public final static String REL_VALUE_BOARD = "board-category";
	public final static String REL_VALUE_SIGNER_CHARGE = "signer-user-charge";
	
	public final static String NOTIFICATION_TYPE_PAPER= "PAPER";
	public final static String NOTIFICATION_TYPE_TELEMATIC= "TELEMATIC";
	public final static String NO_SELECT= "NO_SELECT";
	public final static String NO_CHARGE_SELECTED= "SIN_CARGO";

	

	// Private constructor to avoid instantiation
	private Constants() {
	}

}
