/*
 * Defines the string codes the client uses for person types, notification channels, genders, NIF
 * types, third-party relations, registry delivery types, registry classifications, signature
 * order, circuit statuses and annotation document types, plus a page-size limit of 100. Most code
 * groups also have a public static HashMap that links each code to a Spanish display label. The
 * static initializer blocks fill these maps once, when the class is initialized. Each DEFAULT
 * constant is an alias for one of the codes in its group, not a separate value. Callers look up a
 * label with the code as the key, e.g. personTypes.get("PHISIC") gives "Física". An unknown code
 * gives null.
 */
package es.jalvivia.gestionaclient.utils;

import java.util.HashMap;

/**
 * Clase que contiene las constantes y los mapas de tipos con sus descripciones.
 */
public class Constants {

	/** Array que almacena los tipos de persona. **/
	public static final HashMap<String, String> personTypes = new HashMap<String, String>();
	/** Tipo de Persona: Fisica. **/
	public static final String THIRD_PERSON_TYPE_PHISIC = "PHISIC";
	/** Tipo de Persona: Juridica. **/
	public static final String THIRD_PERSON_TYPE_JURIDICAL = "JURIDICAL";
	/** Tipo de Persona por defecto: F_SICA. **/
	public static final String PERSON_TYPE_DEFAULT = THIRD_PERSON_TYPE_PHISIC;

	/** Array que almacena los tipos de canales de notificación. **/
	public static final HashMap<String, String> notificationChannelTypes = new HashMap<String, String>();
	/** Canal de notificación en papel. **/
	public static final String THIRD_NOTIFICATION_CHANNEL_PAPER = "PAPER";
	/** Canal de notificación mediante TELEMATIC. **/
	public static final String THIRD_NOTIFICATION_CHANNEL_TELEMATIC = "TELEMATIC";
	/** Canal de notificación por defecto: TELEMATIC. **/
	public static final String NOTIFICATION_CHANNEL_DEFAULT = THIRD_NOTIFICATION_CHANNEL_TELEMATIC;

	/** Array que almacena los tipos de genero. **/
	public static final HashMap<String, String> genderTypes = new HashMap<String, String>();
	/** Género hombre. **/
	public static final String THIRD_GENDER_MALE = "MALE";
	/** Género mujer. **/
	public static final String THIRD_GENDER_FEMALE = "FEMALE";
	/** Tipo de género por defecto: Hombre. **/
	public static final String GENDER_TYPE_DEFAULT = THIRD_GENDER_MALE;

	/** Array que almacena los tipos de nif. **/
	public static final HashMap<String, String> nifTypes = new HashMap<String, String>();
	/** NIF. **/
	public static final String THIRD_NIF_TYPE_NIF = "NIF";
	/** CIF. **/
	public static final String THIRD_NIF_TYPE_CIF = "CIF";
	/** NIE. **/
	public static final String THIRD_NIF_TYPE_NIE = "NIE";
	/** OWN. En caso de ser un NIF personal o extranjero. **/
	public static final String THIRD_NIF_TYPE_OWN = "OWN";
	/** NONE. En caso de no tener ninguno de los anteriores. **/
	public static final String THIRD_NIF_TYPE_NONE = "NONE";
	/** Tipo de NIF por defecto: NIF. **/
	public static final String NIF_TYPE_DEFAULT = THIRD_NIF_TYPE_NIF;

	/** La constante para fijar el tamaño máximo de resultados. **/
	public static final int MAX_NUM_PER_PAGE = 100;

	/** Array que almacena los tipos de relación. **/

	public static final HashMap<String, String> thirdRelationTypes = new HashMap<String, String>();
	/** SOLICITOR. **/
	public static final String THIRD_RELATION_SOLICITOR = "SOLICITOR";
	/** REPRESENTANT. **/
	public static final String THIRD_RELATION_REPRESENTANT = "REPRESENTANT";
	/** COMPLAINANT. **/
	public static final String THIRD_RELATION_COMPLAINANT = "COMPLAINANT";
	/** DENOUNCED. **/
	public static final String THIRD_RELATION_DENOUNCED = "DENOUNCED";
	/** INVOLVED. **/
	public static final String THIRD_RELATION_INVOLVED = "INVOLVED";
	/** TENDERER. **/
	public static final String THIRD_RELATION_TENDERER = "TENDERER";
	/** OWNER. **/
	public static final String THIRD_RELATION_OWNER = "OWNER";
	/** TRANSFERRER. **/
	public static final String THIRD_RELATION_TRANSFERRER = "TRANSFERRER";
	/** ACQUIRER. **/
	public static final String THIRD_RELATION_ACQUIRER = "ACQUIRER";
	/** RECIPIENT. **/
	public static final String THIRD_RELATION_RECIPIENT = "RECIPIENT";
	/** APPLICANT. **/
	public static final String THIRD_RELATION_APPLICANT = "APPLICANT";
	/** PROVIDER. **/
	public static final String THIRD_RELATION_PROVIDER = "PROVIDER";
	/** REGISTRY. **/
	public static final String THIRD_RELATION_REGISTRY = "REGISTRY";
	/** CONTRACTING. **/
	public static final String THIRD_RELATION_CONTRACTING = "CONTRACTING";
	/** ANY_SOLICITOR. **/
	public static final String THIRD_RELATION_ANY_SOLICITOR = "ANY_SOLICITOR";
	/** DEFAULT RELATION. **/
	public static final String THIRD_RELATION_DEFAULT = THIRD_RELATION_INVOLVED;

	/** Array que almacena los tipos de entrega para el registro. **/

	public static final HashMap<String, String> registryDeliveryTypes = new HashMap<String, String>();
	/** PRESENTIAL. Presencial. **/
	public static final String REGISTRY_DELIVERY_TYPE_PRESENTIAL = "PRESENTIAL";
	/** ORDINARY_MAIL. Correo Postal Ordinario. **/
	public static final String REGISTRY_DELIVERY_TYPE_ORDINARY_MAIL = "ORDINARY_MAIL";
	/** CERTIFIED_MAIL. Correo Postal Certificado. **/
	public static final String REGISTRY_DELIVERY_TYPE_CERTIFIED_MAIL = "CERTIFIED_MAIL";
	/** MESSENGER. Mensajero. **/
	public static final String REGISTRY_DELIVERY_TYPE_MESSENGER = "MESSENGER";
	/** TELEMATIC. **/
	public static final String REGISTRY_DELIVERY_TYPE_TELEMATIC = "TELEMATIC";
	/** BUROFAX. Burofax. **/
	public static final String REGISTRY_DELIVERY_TYPE_BUROFAX = "BUROFAX";
	/** FAX. Fax. **/
	public static final String REGISTRY_DELIVERY_TYPE_FAX = "FAX";
	/** NOTARIAL. Requerimietno notarial. **/
	public static final String REGISTRY_DELIVERY_TYPE_NOTARIAL = "NOTARIAL";
	/** OTHERS. Otros. **/
	public static final String REGISTRY_DELIVERY_TYPE_OTHERS = "OTHERS";
	/** EMAIL. **/
	public static final String REGISTRY_DELIVERY_TYPE_EMAIL = "EMAIL";
	/** ADMINISTRATIVE_MAIL. **/
	public static final String REGISTRY_DELIVERY_TYPE_ADMINISTRATIVE_MAIL = "ADMINISTRATIVE_MAIL";
	/** NOTIFICATOR. **/
	public static final String REGISTRY_DELIVERY_TYPE_NOTIFICATOR = "NOTIFICATOR";

	/**
	 * @see Constants#REGISTRY_DELIVERY_TYPE_ORDINARY_MAIL
	 * **/
	public static final String REGISTRY_DELIVERY_DEFAULT = REGISTRY_DELIVERY_TYPE_ORDINARY_MAIL;

	/** Array que almacena los tipos de clasificación del registro. **/

	public static final HashMap<String, String> registryClassificationTypes = new HashMap<String, String>();
	/** APPLY. **/
	public static final String REGISTRY_CLASSIFICATION_APPLY = "APPLY";
	/** DEMAND. **/
	public static final String REGISTRY_CLASSIFICATION_DEMAND = "DEMAND";
	/** ALEGATION. **/
	public static final String REGISTRY_CLASSIFICATION_ALEGATION = "ALEGATION";
	/** DOCUMENTATION. **/
	public static final String REGISTRY_CLASSIFICATION_DOCUMENTATION = "DOCUMENTATION";
	/** INFORM. **/
	public static final String REGISTRY_CLASSIFICATION_INFORM = "INFORM";
	/** DICTAMEN. **/
	public static final String REGISTRY_CLASSIFICATION_DICTAMEN = "DICTAMEN";
	/** NOTIFICATION. **/
	public static final String REGISTRY_CLASSIFICATION_NOTIFICATION = "NOTIFICATION";
	/** COMUNICATION. **/
	public static final String REGISTRY_CLASSIFICATION_COMUNICATION = "COMUNICATION";
	/** REQUERIMENT. **/
	public static final String REGISTRY_CLASSIFICATION_REQUERIMENT = "REQUERIMENT";
	/** ANOUNCE. **/
	public static final String REGISTRY_CLASSIFICATION_ANOUNCE = "ANOUNCE";
	/** AGREEMENT. **/
	public static final String REGISTRY_CLASSIFICATION_AGREEMENT = "AGREEMENT";
	/** DECREE. **/
	public static final String REGISTRY_CLASSIFICATION_DECREE = "DECREE";
	/** PROVIDENCE. **/
	public static final String REGISTRY_CLASSIFICATION_PROVIDENCE = "PROVIDENCE";
	/** ACT. **/
	public static final String REGISTRY_CLASSIFICATION_ACT = "ACT";
	/** MOTION. **/
	public static final String REGISTRY_CLASSIFICATION_MOTION = "MOTION";
	/** PURPOSE. **/
	public static final String REGISTRY_CLASSIFICATION_PURPOSE = "PURPOSE";
	/** CERTICATE. **/
	public static final String REGISTRY_CLASSIFICATION_CERTICATE = "CERTICATE";
	/** RESOURCE. **/
	public static final String REGISTRY_CLASSIFICATION_RESOURCE = "RESOURCE";
	/** LIQUIDATION. **/
	public static final String REGISTRY_CLASSIFICATION_LIQUIDATION = "LIQUIDATION";
	/** AVAL. **/
	public static final String REGISTRY_CLASSIFICATION_AVAL = "AVAL";
	/** BILL. **/
	public static final String REGISTRY_CLASSIFICATION_BILL = "BILL";
	/** INCOME. **/
	public static final String REGISTRY_CLASSIFICATION_INCOME = "INCOME";
	/** RECEIPT. **/
	public static final String REGISTRY_CLASSIFICATION_RECEIPT = "RECEIPT";
	/** PUBLICITY. **/
	public static final String REGISTRY_CLASSIFICATION_PUBLICITY = "PUBLICITY";
	/** OFFICE. **/
	public static final String REGISTRY_CLASSIFICATION_OFFICE = "OFFICE";
	/** EDICT. **/
	public static final String REGISTRY_CLASSIFICATION_EDICT = "EDICT";
	/** OTHER. **/
	public static final String REGISTRY_CLASSIFICATION_OTHER = "OTHER";

	/** DEFAULT CLASSIFICATION. **/
	public static final String REGISTRY_CLASSIFICATION_DEFAULT = REGISTRY_CLASSIFICATION_NOTIFICATION;

	/** Array que almacena los tipos de orden de firmante. **/
	public static final HashMap<String, String> signatureOrderTypes = new HashMap<String, String>();
	/**
	 * Code for signing in parallel. It is a key in signatureOrderTypes and is also the value that
	 * SIGNATURE_ORDER_DEFAULT points to.
	 */
	public static final String SIGNATURE_ORDER_PARALLEL = "PARALLEL";
	/**
	 * Code for signing one after another. It is the only other key in signatureOrderTypes.
	 */
	public static final String SIGNATURE_ORDER_SEQUENTIAL = "SEQUENTIAL";
	/**
	 * Alias for PARALLEL, so code that checks for the default and code that checks for PARALLEL
	 * both match the same string "PARALLEL".
	 */
	public static final String SIGNATURE_ORDER_DEFAULT = SIGNATURE_ORDER_PARALLEL;

	static {
		// Static blocks run once, in the order they appear in the source, when the class is
		// initialized. They sit below every map declaration because a block that reads a static
		// field declared later does not compile.
		signatureOrderTypes.put(SIGNATURE_ORDER_PARALLEL, "En paralelo");
		// These maps are HashMaps, so iterating over them, for example to build a selection list,
		// gives the entries in no set order, not the order in which they were put.
		signatureOrderTypes.put(SIGNATURE_ORDER_SEQUENTIAL, "Secuencial");
	}

	static {
		// Links "PHISIC" to "Física". This is also the label for PERSON_TYPE_DEFAULT, because that
		// constant is an alias for this code.
		personTypes.put(THIRD_PERSON_TYPE_PHISIC, "Física");
		// The second and last entry in personTypes. Any other person code gets null from get.
		personTypes.put(THIRD_PERSON_TYPE_JURIDICAL, "jurídica");

	}
	static {
		// The key "TELEMATIC" is the same string as REGISTRY_DELIVERY_TYPE_TELEMATIC. The two maps
		// are separate, so here it reads "Electrónica" and in registryDeliveryTypes it reads
		// "Telemática".
		notificationChannelTypes.put(THIRD_NOTIFICATION_CHANNEL_TELEMATIC, "Electrónica");
		// The paper channel. It is not the default channel, which is TELEMATIC through
		// NOTIFICATION_CHANNEL_DEFAULT.
		notificationChannelTypes.put(THIRD_NOTIFICATION_CHANNEL_PAPER, "En papel");

	}
	static {
		// Label for GENDER_TYPE_DEFAULT as well, since that constant is an alias for MALE.
		genderTypes.put(THIRD_GENDER_MALE, "Masculino");
		// The second and last entry in genderTypes.
		genderTypes.put(THIRD_GENDER_FEMALE, "Femenino");

	}
	static {
		// Five entries, one for each NIF code constant. NIF_TYPE_DEFAULT is an alias for "NIF", so
		// the default always has a label.
		nifTypes.put(THIRD_NIF_TYPE_NIF, "Nif");
		nifTypes.put(THIRD_NIF_TYPE_CIF, "Cif");
		nifTypes.put(THIRD_NIF_TYPE_NIE, "Nie");
		// The OWN code has the label "Otro", so the label differs from the code name.
		nifTypes.put(THIRD_NIF_TYPE_OWN, "Otro");
		// NONE still has an entry, so a third party without an identifier gets the label "None"
		// instead of null.
		nifTypes.put(THIRD_NIF_TYPE_NONE, "None");
	}
	static {

		// Fifteen entries, one for each relation code. THIRD_RELATION_DEFAULT is not a separate
		// key. It is an alias for INVOLVED, so it resolves to "Interesado".
		thirdRelationTypes.put(THIRD_RELATION_SOLICITOR, "Solicitante");
		thirdRelationTypes.put(THIRD_RELATION_REPRESENTANT, "Representante");
		thirdRelationTypes.put(THIRD_RELATION_COMPLAINANT, "Denunciante");
		thirdRelationTypes.put(THIRD_RELATION_DENOUNCED, "Denunciado");
		// The entry that the default relation resolves to.
		thirdRelationTypes.put(THIRD_RELATION_INVOLVED, "Interesado");
		thirdRelationTypes.put(THIRD_RELATION_TENDERER, "Adjudicatario");
		thirdRelationTypes.put(THIRD_RELATION_OWNER, "Propietario");
		thirdRelationTypes.put(THIRD_RELATION_TRANSFERRER, "Transmitente");
		thirdRelationTypes.put(THIRD_RELATION_ACQUIRER, "Adquiriente");
		thirdRelationTypes.put(THIRD_RELATION_RECIPIENT, "Destinatario");
		// APPLICANT has the label "Demandante", while SOLICITOR has "Solicitante". Labels don't
		// follow the code names word for word, so always get a label through the constant, not by
		// guessing from the code.
		thirdRelationTypes.put(THIRD_RELATION_APPLICANT, "Demandante");
		thirdRelationTypes.put(THIRD_RELATION_PROVIDER, "Presentador");
		thirdRelationTypes.put(THIRD_RELATION_REGISTRY, "Registro de entrada");
		thirdRelationTypes.put(THIRD_RELATION_CONTRACTING, "Relación con el perfil del contratante");
		// ANY_SOLICITOR is a code of its own with its own label, not a wildcard. A lookup with it
		// returns "Cualquier solicitante".
		thirdRelationTypes.put(THIRD_RELATION_ANY_SOLICITOR, "Cualquier solicitante");

	}
	static {
		// Twelve entries, one for each delivery code constant declared above.
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_PRESENTIAL, "Presencial");
		// REGISTRY_DELIVERY_DEFAULT is an alias for this code, so the default shows as "Correo
		// Postal (Ordinario)".
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_ORDINARY_MAIL, "Correo Postal (Ordinario)");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_CERTIFIED_MAIL, "Correo Postal (Certificado)");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_MESSENGER, "Mensajero");
		// Same key string as the TELEMATIC notification channel, but a different label, because
		// each map is looked up on its own.
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_TELEMATIC, "Telemática");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_BUROFAX, "Burofax");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_FAX, "Fax");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_NOTARIAL, "Requerimiento Notarial");
		// The delivery code is "OTHERS", plural. The classification code is "OTHER", singular.
		// Both have the label "Otros", so don't use one map's code in the other map.
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_OTHERS, "Otros");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_EMAIL, "Correo electrónico");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_ADMINISTRATIVE_MAIL, "Correo administrativo");
		registryDeliveryTypes.put(REGISTRY_DELIVERY_TYPE_NOTIFICATOR, "Notificador");
	}
	static {
		// Twenty-seven entries, one for each classification code constant. Each key is different,
		// so no entry replaces an earlier one.
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_APPLY, "Solicitud");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_DEMAND, "Denuncia");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_ALEGATION, "Alegación");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_DOCUMENTATION, "Documentación aportada");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_INFORM, "Informe");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_DICTAMEN, "Dictamen");
		// REGISTRY_CLASSIFICATION_DEFAULT is an alias for NOTIFICATION, so the default
		// classification shows as "Notificación".
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_NOTIFICATION, "Notificación");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_COMUNICATION, "Comunicación");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_REQUERIMENT, "Requerimiento");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_ANOUNCE, "Anuncio");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_AGREEMENT, "Acuerdo");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_DECREE, "Decreto");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_PROVIDENCE, "Providencia");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_ACT, "Acto");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_MOTION, "Moción");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_PURPOSE, "Propuesta");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_CERTICATE, "Certificado");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_RESOURCE, "Recurso");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_LIQUIDATION, "Liquidación");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_AVAL, "Aval");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_BILL, "Factura");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_INCOME, "Ingreso");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_RECEIPT, "Recibo");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_PUBLICITY, "Publicidad");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_OFFICE, "Oficio");
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_EDICT, "Edicto");
		// The last classification entry. Its key is the singular "OTHER", unlike the delivery code
		// OTHERS.
		registryClassificationTypes.put(REGISTRY_CLASSIFICATION_OTHER, "Otros");
	}

	/**
	 * The circuit status codes have no label map and no default. Looking them up in any of the
	 * maps above returns null.
	 */
	public static final String CIRCUIT_STATUS_CANCELED = "CANCELED";
	public static final String CIRCUIT_STATUS_FAILED = "FAILED";
	public static final String CIRCUIT_STATUS_FINISHED = "FINISHED";
	/**
	 * A separate code from FINISHED. A prefix check such as startsWith("FINISHED") would also
	 * match it, so compare whole strings.
	 */
	public static final String CIRCUIT_STATUS_FINISHED_WITH_ERRORS = "FINISHED_WITH_ERRORS";
	public static final String CIRCUIT_STATUS_IN_PROGRESS = "IN_PROGRESS";
	/**
	 * The last circuit status. It appears in no map.
	 */
	public static final String CIRCUIT_STATUS_REVOKED = "REVOKED";

	/** Tipo de documento de anotación de registro \"FISICO\". **/
	public static final String REGISTRY_ANNOTATION_DOCUMENT_TYPE_PHYSICAL = "PHYSICAL";
	/** Tipo de documento de anotación de registro \"DIGITAL\". **/
	public static final String REGISTRY_ANNOTATION_DOCUMENT_TYPE_DIGITAL = "DIGITAL";
}
