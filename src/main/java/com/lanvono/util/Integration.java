package com.lanvono.util;

import com.lanvono.objects.System.XMLSupervisor;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Integration API. Provides methods for importing/exporting data to/from the platform.
 * <ul>
 * <li>Generics
 * <ul>
 * <li>{@link #clearCache}</li>
 * <li>{@link #indexation}</li>
 * <li>{@link #serviceManager}</li>
 * </ul>
 * </li>
 * <li>Module management
 * <ul>
 * <li>{@link #deleteModule}</li>
 * <li>{@link #exportModule(Grant, String, boolean, boolean, boolean, boolean)}</li>
 * <li>{@link #exportModuleData}</li>
 * <li>{@link #importModule(Grant, String, String, InputStream, boolean, boolean)}</li>
 * <li>{@link #importModuleZIP}</li>
 * <li>{@link #importModuleXML}</li>
 * <li>{@link #commitModule}</li>
 * </ul>
 * </li>
 * <li>Data import
 * <ul>
 * <li>{@link #importZIP(Grant, InputStream, String, String, Map)}</li>
 * <li>{@link #importCSV}</li>
 * <li>{@link #importXML}</li>
 * <li>{@link #importJSON}</li>
 * <li>{@link #importYAML}</li>
 * <li>{@link #importADP}</li>
 * <li>{@link #runSQLScript}</li>
 * </ul>
 * </li>
 * <li>Data export
 * <ul>
 * <li>{@link #exportObject(Grant, String, boolean)}</li>
 * <li>{@link #exportObject(Grant, ObjectDB, String, boolean, boolean, Map, FlowXML, boolean, boolean, boolean)}</li>
 * </ul>
 * <li>Housekeeping tasks
 * <ul>
 * <li>{@link #purgeExports}</li>
 * <li>{@link #purgeJobs}</li>
 * <li>{@link #purgeLogs}</li>
 * <li>{@link #purgeRecycleBin}</li>
 * <li>{@link #purgeSupervisions}</li>
 * <li>{@link #purgeTempFiles}</li>
 * </ul>
 * </li>
 * </ul>
 * <p>
 * Sample XML import :
 * 
 * <pre>
 * ObjectDB cusObj = resource.newObject("INT_CUS"); // Create a new customer object
 * Message msg = cusObj.create(null, true, false); // Just instantiate it
 * cusObj.getField("INT_CUS_NAME").setValue(name); // Set its name
 * Map&lt;String, ObjectField&gt; root = new HashMap&lt;String, ObjectField&gt;();
 * root.put("objectName", cusObj.getField("objectName")); // Add the name of the object ("INT_CUS")
 * root.put("INT_CUS_NAME", cusObj.getField("INT_CUS_NAME")); // Add required field
 * Document doc = cusObj.export(root); // Build the XML document
 * String xml = ResourceBuilder.documentToString(doc, ".", false); // Convert it to a String
 * resource.import(xml, "testXML"); // Import it
 * </pre>
 * 
 * <pre>
 * To know the errors due to an import, you have to access to the object name ( VI_INT_RESULT_OBJECT ) which was automatically filled for each import  
 * (process, importXML, importADP, importCSV, importJSON, importYAML, runSQLScript) 
 * instead of getting the message. Make sure to not forget to reset this object before future use : 
 * --> Grant sGrant = Grant.getSystemAdmin();  
 * --> ObjectDB userObj= sGrant.getTmpObject("VI_INT_RESULT_OBJECT");
 * --> userObj.reset(); 
 * </pre>
 * 
 * Sample QBE import : 
 * <pre>
 * Grant g = Grant.getSimpleAdminSession(); // Get admin session (it doesn't matter)
 * ObjectDB obj = g.getTmpObject("AppLang"); // Instantiate the QBE object you want
 * obj.getField("applang_language").setValue("FR"); // Enter a criteria
 * Map&lt;String, ObjectField&gt; fields = obj.getQBEFields(true); // Get the QBE form
 * Document doc = g.export(fields, obj, "root"); // Get the XML document corresponding to the criteria
 * String xml = ResourceBuilder.documentToString(doc, ".", false); // Convert it to string
 * // Import it and get the document corresponding to the inherited form
 * Document frm = Grant.getSimpleAdminSession().qbeTest(xml, "AppLang", true, "UTF-8");
 * // Now search using the form
 * obj.initQBE(frm.getDocumentElement().getFirstChild()).getQBE().search();
 * for (String id : obj.getSelectedIds()) // For each selected element
 *   AppLog.info(obj.getField("applang_language").getInputText(id), null, getGrant()); // Print the language label
 * </pre>
 */
public class Integration {

	/** Type of business service : generic business service */
	public static final String BUSINESS_SERVICE = "SERVICE";
	/** Type of business service : use an object in QBE mode */
	public static final String BUSINESS_QUERY = "QUERY";
	/** Type of business service : import configured on the object as an XML format file */
	public static final String BUSINESS_IMPORT_XML = "IMPORTXML";
	/** Type of business service : import configured on the object as a CSV format file */
	public static final String BUSINESS_IMPORT_CSV = "IMPORTCSV";
	/** Type of business service : import configured on the object as a JSON format file */
	public static final String BUSINESS_IMPORT_JSON = "IMPORTJSON";
	/** Type of business service : import configured on the object as a YAML format file */
	public static final String BUSINESS_IMPORT_YAML = "IMPORTYAML";
	/** Type of business service : import configured on the object as an ADP format file */
	public static final String BUSINESS_IMPORT_ADP = "IMPORTADP";
	/** Type of business service : import configured on the object as a ZIP file */
	public static final String BUSINESS_IMPORT_ZIP = "IMPORTZIP";
	/** Type of business service : import the object as an XML module file */
	public static final String BUSINESS_IMPORT_MODULE = "IMPORTMODULE";
	/** Type of business service : runs sql script */
	public static final String BUSINESS_SQLSCRIPT = "SQLSCRIPT";

	/** Type of business service : export the object as an XML file */
	public static final String BUSINESS_EXPORT_XML = "EXPORTXML";
	/** Type of business service : export the object as a CSV file */
	public static final String BUSINESS_EXPORT_CSV = "EXPORTCSV";
	/** Type of business service : export the object as a JSON file */
	public static final String BUSINESS_EXPORT_JSON = "EXPORTJSON";
	/** Type of business service : export the object as a YAML file */
	public static final String BUSINESS_EXPORT_YAML = "EXPORTYAML";
	/** Type of business service : export the object as a ZIP file */
	public static final String BUSINESS_EXPORT_ZIP = "EXPORTZIP";
	/** Type of business service : export the object as an XML module file with developer data */
	public static final String BUSINESS_EXPORT_MODULE = "EXPORTMODULE";
	/** Type of business service : export the object as an XML module file containing data */
	public static final String BUSINESS_EXPORT_MODULE_DATA = "EXPORTMODULEDATA";

	/** Type of business service : commit customizations in the module*/
	public static final String BUSINESS_COMMIT_MODULE = "COMMITMODULE";

	/** Name of the CSV adapter */
	public static final String CSV_ADAPTER_NAME = "CSVAdapter";
	/**  Name of the JSON adapter */
	public static final String JSON_ADAPTER_NAME = "JSONAdapter";
	/**  Name of the YAML adapter */
	public static final String YAML_ADAPTER_NAME = "YAMLAdapter";
	/** Name of the SQL scripts adapter */
	public static final String SQLSCRIPT_ADAPTER_NAME = "SQLScript";

	/** Type of business service : delete an XML module imported in the database */
	public static final String BUSINESS_DELETE_MODULE = "DELETEMODULE";

	/** Type of business service : rebuild the database index */
	public static final String BUILD_INDEX = "BUILDINDEX";
	/** Type of business service : send feedback to users depending on a feedback condition */
	public static final String FEEDBACK = "FEEDBACK";
	/** Type of business service : clear cache */
	public static final String CLEAR_CACHE = "CLEARCACHE";
	/** Type of business service : restart scheduled tasks */
	public static final String RESTART_CRON = "RESTARTCRON";
	/** Type of business service : webservice sessions count */
	public static final String COUNT_SESSIONS = "COUNTSESSIONS";
	/** Type of business service : purge old logs */
	public static final String PURGE_LOGS = "PURGELOGS";
	/** Type of business service : purge old jobs */
	public static final String PURGE_JOBS = "PURGEJOBS";
	/** Type of business service : purge old supervisions */
	public static final String PURGE_SUPERVISIONS = "PURGESUPERVISIONS";
	/** Type of business service : purge old recycle bin entries */
	public static final String PURGE_RECYCLEBIN = "PURGERECYCLEBIN";
	/** Type of business service : purge old export files */
	public static final String PURGE_EXPORTS = "PURGEEXPORTS";
	/** Type of business service : purge old temporary files */
	public static final String PURGE_TEMPFILES = "PURGETEMPFILES";

	/** Type of business service : synchonized documents */
	public static final String SYNC_DOCS = "SYNCDOCS";

	/** Inserts a business object */
	public static final String ACTION_INSERT = "INSERT";
	/** Inserts or updates a business object */
	public static final String ACTION_UPSERT = "UPSERT";
	/** Updates a business object */
	public static final String ACTION_UPDATE = "UPDATE";
	/** Deletes a business object */
	public static final String ACTION_DELETE = "DELETE";

	/** Name of the object used for the import & export */
	public static final String PARAM_OBJECT_NAME = "OBJECT_NAME";
	/** Name of the adapter used by the object for the import & export */
	public static final String PARAM_ADAPTER_NAME = "ADAPTER_NAME";
	/** Mode of the adapter used by the object for the import & export */
	public static final String PARAM_ADAPTER_MODE = "ADAPTER_MODE";
	/** File encoding for the import & export */
	public static final String PARAM_ENCODING = "ENCODING";
	/** Effective date for the import & export */
	public static final String PARAM_EFFECTIVE_DATE = "EFFECTIVE_DATE";
	/** Clear cache after the import & export */
	public static final String PARAM_CLEAR_CACHE = "CLEAR_CACHE";
	/** Extended documents */
	public static final String PARAM_EXT_DOCDIR = "EXT_DOCDIR";
	/** Datasource name for the import */
	public static final String PARAM_DATASOURCE_NAME = "DATASOURCE_NAME";
	/** XML parser */
	public static final String PARAM_XML_PARSER = "XML_PARSER";
	/** CSV seperator */
	public static final String PARAM_SEPARATOR = "SEPARATOR";
	/** CSV quote */
	public static final String PARAM_QUOTE = "QUOTE";
	/** CSV new line */
	public static final String PARAM_NEW_LINE = "NEW_LINE";
	/** Comment symbol */
	public static final String PARAM_COMMENT_SYMBOL = "COMMENT";
	/** Field mappings Object = csv header */
	public static final String PARAM_MAPPINGS = "MAPPINGS";
	/** CSV header */
	public static final String PARAM_HEADER = "HEADER";

	/** XML parser DOM */
	public static final String XML_PARSER_DOM = "dom";
	/** XML parser SAX */
	public static final String XML_PARSER_SAX = "sax";

	/** Response : result data */
	public static final String RESULT_DATA = "RESULT";
	/** Response : log message */
	public static final String RESULT_LOG = "LOG";
	/** Response : result XML */
	public static final String RESULT_XML = "XML";
	/** Response : result ZIP file */
	public static final String RESULT_ZIP = "ZIP";
	/** Response : result file */
	public static final String RESULT_FILE = "FILE";
	/** Response : XSP id */
	public static final String RESULT_XSP_ID = "xsp_id";

	/** Fatal IO error event */
	public static final String EVENT_IO_FATAL = "FCOREIO001";

	/** Error event related to input/output error */
	public static final String EVENT_IO_ERROR = "ECOREIO001";

	/** Warning IO event */
	public static final String EVENT_IO_WARN = "WCOREIO001";

	/** Info IO event */
	public static final String EVENT_IO_INFO = "ICOREIO001";

	/** Debug IO event */
	public static final String EVENT_IO_DEBUG = "DCOREIO001";

	/** Context */
	private IntegrationInterface m_context;

	/**
	 * Constructor. Instantiates an integration context of the type specified by {@link Globals#getInterfaceType}
	 */
	public Integration() {
		// Delegates to the typed constructor with the globally configured interface type. What
		// kind of context is created therefore depends on Globals, not on the caller.
		this(Globals.getInterfaceType());
	}

	/**
	 * Constructor. Instantiates an integration context of a specific type
	 * @param ctxType Interface type
	 */
	public Integration(Globals.InterfaceType ctxType) {
		// Only the EJB and DIRECT types create a context. For any other type the switch falls to
		// default and m_context stays null. Every delegating method below then ends in a
		// NullPointerException on its first call. A null ctxType also throws, because switching on
		// a null enum throws NullPointerException; the catch below absorbs it, with the same
		// null-context result.
		try {
			switch (ctxType) {
			case EJB:
				m_context = new IntegrationEJB();
				break;
			case DIRECT:
				m_context = new IntegrationDirect();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Construction failures are logged as fatal and not rethrown, so the caller still gets
			// an Integration object. Whether it works only shows on the first delegated call.
			AppLog.fatal(getClass(), "Integration", "Unable to instantiate context class", e, null);
		}
	}

	/**
	 * Authenticates the specified user
	 * @param login User login
	 * @param passwd User password
	 * @param endpoint Endpoint
	 */
	public Grant authenticate(String login, String passwd, int endpoint) {
		// No null check on m_context: if the constructor produced no context, this throws
		// NullPointerException. The same holds for every delegating method below.
		return m_context.authenticate(login, passwd, endpoint);
	}

	/**
	 * Clears all cached data : <ul>
	 * <li>User sessions
	 * <li>Users
	 * <li>Roles and resource accesses
	 * <li>Objects
	 * <li>Forms
	 * <li>Object fields
	 * <li>Groups and lists
	 * <li>Scripts
	 * </ul>
	 * With debug enabled this may take several seconds since it actually clears everything and recaches it.
	 * @param g Grant
	 */
	public void clear(Grant g) {
		m_context.clear(g);
	}

	/**
	 * Clears cached data.
	 * @param g Grant
	 * @param logout true to disconnect the sessions
	 * @param notify true to notify the users
	 * @param preCompile pre-compile the specified objects in the session cache
	 */
	public void clearCache(Grant g, boolean logout, boolean notify, int preCompile) {
		// preCompile is passed through unchanged; this class gives it no range or meaning of its
		// own.
		m_context.clearCache(g, logout, notify, preCompile);
	}

	/**
	 * Clears specified client IP cached data.
	 * @param g Grant
	 * @deprecated Use {@link #clearUserCache(Grant, String, boolean, boolean)}
	 */
	@Deprecated
	public final void clearUserCache(Grant g) {
		AppLog.deprecation(getClass(), "clearUserCache(g)", "clearUserCache(g, login, logout, notify)", false);
		// The deprecated form acts on the grant's own login and never logs out or notifies. It is
		// equivalent to clearUserCache(g, g.getLogin(), false, false).
		clearUserCache(g, g.getLogin(), false, false);
	}

	/**
	 * Clears specified client IP cached data and optionally disconnect the specified user
	 * and notify him that its profil has been updated.
	 * @param g Grant
	 * @param login Login to disconnect, null for none
	 * @param logout true to disconnect this user
	 * @param notify true to notify this user
	 */
	public void clearUserCache(Grant g, String login, boolean logout, boolean notify) {
		// A null login is allowed here and is passed on as is. The parameter documentation defines
		// null as "no user to disconnect".
		m_context.clearUserCache(g, login, logout, notify);
	}

	/**
	 * Processes a message. The object used must have a
	 * business process object linked. Executes the process which is attached to the business process object
	 * NB: if you export a file, the name of the file needs to be "export".
	 * @param g Grant
	 * @param type Message type
	 * @param msg Message
	 * @param id Message identifier in the trace
	 * @return a message
	 * @deprecated Use {@link #process(Grant,String,InputStream,Map,String)}
	 */
	@Deprecated
	public Message process(Grant g, String type, String msg, Map<String, Object> params, String id) {
		AppLog.deprecation(getClass(), "process", "process with input stream", true);
		try {
			// The string becomes bytes in the platform encoding, not a fixed charset, so the
			// downstream reader must decode with that same encoding. For example, "é" is two bytes
			// in UTF-8 but one in ISO-8859-1. Any exception, including a NullPointerException for
			// a null msg or a failure inside the context's process, is swallowed and yields null.
			// Callers of this variant must test for null rather than read an error message.
			return m_context.process(g, type, new ByteArrayInputStream(msg.getBytes(Globals.getPlatformEncoding())), params, id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Processes a message. The object used must have a
	 * business process object linked. Executes the process which is attached to the business process object
	 * NB: if you export a file, the name of the file needs to be "export".
	 * @param g Grant
	 * @param type Message type
	 * @param msg Message
	 * @param id Message identifier in the trace
	 * @return a message
	 */
	public Message process(Grant g, String type, InputStream msg, Map<String, Object> params, String id) {
		// Unlike the deprecated string overload, exceptions from the context are not caught here
		// and reach the caller.
		return m_context.process(g, type, msg, params, id);
	}

	/**
	 * Imports the specified XML. The import configuration of the object is used.
     * <br/><br/><b>Note</b> : When the import is done through the <b>external interface</b>, on your client side, you
	 * don't have to care about linking the results of your import between each other, if you want for instance to add
	 * an <b>attachment</b> by <b>referenced object</b>, you just have to fill it with the same <b>ID</b>
	 * (for instance, if you have <b>3 objects</b> to import and given they are <b>linked</b> by their field
	 * <b>inter_id</b> &rarr; <b>MSGROOT</b>, <b>MSG1</b>, <b>MSG2</b>, you can leave them linked then like this
	 *  into your import, and calling <b>importXML</b> will do the magic ! ).<br/><br/>
	 *  Caution do not forget to add "<b><ids></b>" and "<b></ids></b>" tags at beginning and end so that
	 *  returned ids could be traced, they will be stored
	 *  in the message resp = {<b>TR_OBJECT</b>:Val1 </b> <b>TR_ID</b>:Val2 </b> <b>TR_INT_ID</b>:Val3} </b>
	   * <br/><br/>For the dispatcher part, called by the grant when using "importXML", here is the functioning :
	   * <br/>By default, the dispatcher distribute all the attachment fields by configuration so that the request
	   * selectItems() could be dispatched on all the objects. To do that, it needs to know the object concerned
	   * by the attachment, and the id to query items. If the default dispatcher is exploited, it is possible
	   * to specify the <b>internal id (sp_int_id)</b> instead of the real id (for instance in your XML)
	   * and the dispatcher will do the mapping (its real purpose is actually this,
	   * dispatching value on attachment fields and then doing restitution on real id).
	 * @param xml XML data
	 * @param id Message identifier in the trace
	 * @param params XML parser parameters
	 * @param g Grant
	 * @return a message
	 * @deprecated Use {@link #importXML(Grant, InputStream, String, String, Map)}
	 */
	@Deprecated
	public Message importXML(Grant g, String xml, String id, Map<String, String> params) {
		AppLog.deprecation(getClass(), "importXML", "importXML with input stream", true);
		try {
			// This goes through the public stream overload rather than m_context directly. No
			// parser is given, so the context picks it (XML_PARSER parameter, SAX by default).
			// Any failure, including a null xml string, returns null.
			return importXML(g, new ByteArrayInputStream(xml.getBytes(Globals.getPlatformEncoding())), id, null, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Imports the specified XML. The import configuration of the object is used.
     * <br/><br/><b>Note</b> : When the import is done through the <b>external interface</b>, on your client side, you
	 * don't have to care about linking the results of your import between each other, if you want for instance to add
	 * an <b>attachment</b> by <b>referenced object</b>, you just have to fill it with the same <b>ID</b>
	 * (for instance, if you have <b>3 objects</b> to import and given they are <b>linked</b> by their field
	 * <b>inter_id</b> &rarr; <b>MSGROOT</b>, <b>MSG1</b>, <b>MSG2</b>, you can leave them linked then like this
	 *  into your import, and calling <b>importXML</b> will do the magic ! ).<br/><br/>
	 *  Caution do not forget to add "<b><ids></b>" and "<b></ids></b>" tags at begining and end so that
	 *  returned ids could be traced, they will be stored
	 *  in the message resp = {<b>TR_OBJECT</b>:Val1 </b> <b>TR_ID</b>:Val2 </b> <b>TR_INT_ID</b>:Val3} </b>
	   * <br/><br/>For the dispatcher part, called by the grant when using "importXML", here is the functioning :
	   * <br/>By default, the dispatcher distribute all the attachment fields by configuration so that the request
	   * selectItems() could be dispatched on all the objects. To do that, it needs to know the object concerned
	   * by the attachment, and the id to query items. If the default dispatcher is exploited, it is possible
	   * to specify the <b>internal id (sp_int_id)</b> instead of the real id (for instance in your XML)
	   * and the dispatcher will do the mapping (its real purpose is actually this,
	   * dispatching value on attachment fields and then doing restitution on real id).
	 * @param in XML input
	 * @param id Message identifier in the trace
	 * @param parser XML parser
	 * @param params XML parser parameters
	 * @param g Grant
	 * @return a message
	 */
	public Message importXML(Grant g, InputStream in, String id, String parser, Map<String, String> params) {
		// Exceptions from the context propagate. Only the deprecated string overload turns them
		// into a null result.
		return m_context.importXML(g, in, id, parser, params);
	}

	/**
	 * Imports the specified XML flow (workflow analysis).
	 * @param prc object implementing XMLSupervisor
	 * @param tr_id Transaction id
	 * @param ffile File to import
	 * @param grt administration session
	 * @param params XML parser parameters
	 * @return A new message with a Status OK : if the import went all right or a status ERROR : if the import failed
	 * @throws ImportException import error
	 */
	public Message importXML(XMLSupervisor prc, String tr_id, FlowXML ffile, Grant grt, Map<String, String> params) throws ImportException {
		// Declared to throw ImportException, so import failures reach the caller as an exception
		// rather than only as an error status.
		return m_context.importXML(prc, tr_id, ffile, grt, params);
	}

	/**
	 * Imports the specified XML file using native parser. The import configuration of the object is used.
	 * @param g Grant
	 * @param in XML input
	 * @param docdir Documents directory
	 * @param id Message identifier in the trace
	 * @param params XML parser parameters
	 * @return a message
	 * @throws ImportException import error
	 */
	public Message importSAX(Grant g, InputStream in, String docdir, String id, Map<String, String> params) throws ImportException {
		// ImportException propagates to the caller; docdir and params are passed through
		// unchanged.
		return m_context.importSAX(g, in, docdir, id, params);
	}

	/**
	 * Imports the specified XML file using native parser. The import configuration of the object is used.
	 * @param prc object implementing XMLSupervisor
	 * @param tr_id Transaction id
	 * @param ffile File to import
	 * @param docdir Documents directory
	 * @param grt grant
	 * @param params XML parser parameters
	 * @return xsp_id a message
	 * @throws ImportException import error
	 */
	public Message importSAX(XMLSupervisor prc, String tr_id, InputStream ffile, String docdir, Grant grt, Map<String, String> params) throws ImportException {
		return m_context.importSAX(prc, tr_id, ffile, docdir, grt, params);	
	}

	/**
	 * Imports the specified ADP.
	 * @param g Grant
	 * @param app application name
	 * @param data data
	 * @param id Message identifier in the trace
	 * @param params adapter options
	 * @return a message
	 * @deprecated Use {@link #importADP(Grant, String, InputStream, String, Map)}
	 */
	@Deprecated
	public Message importADP(Grant g, String app, String data, String id, Map<String, Object> params) {
		AppLog.deprecation(getClass(), "importADP", "importADP with input stream", true);
		try {
			// Same contract as the other string-based variants: bytes are taken in the platform
			// encoding. A null data value, an encoding failure or any exception thrown by the ADP
			// import returns null with nothing logged.
			return m_context.importADP(g, app, new ByteArrayInputStream(data.getBytes(Globals.getPlatformEncoding())), id, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Imports the specified ADP.
	 * @param g Grant
	 * @param app application name
	 * @param data data stream
	 * @param params adapter options
	 * @return a message
	 */
	public Message importADP(Grant g, String app, InputStream data, String id, Map<String, Object> params) {
		return m_context.importADP(g, app, data, id, params);
	}

	/**
	 * Imports the specified ZIP.
	 * @param g Grant
	 * @param params zip file params
	 * @return a message
	 * @deprecated Use {@link #importZIP(Grant, InputStream, String, String, Map)}
	 */
	@Deprecated
	public Message importZIP(Grant g, byte[] zip, String id, Map<String, String> params) {
		AppLog.deprecation(getClass(), "importZIP", "importZIP with input stream", true);
		// Unlike the other deprecated variants there is no try block. A null zip array throws
		// NullPointerException out of this method, and exceptions from the context propagate. The
		// parser is passed as null, so the context picks it.
		return m_context.importZIP(g, new ByteArrayInputStream(zip), id, null, params);
	}

	/**
	 * Imports the specified ZIP.
	 * @param g Grant
	 * @param params zip file params
	 * @param parser XML parser
	 * @return a message
	 */
	public Message importZIP(Grant g, InputStream zip, String id, String parser, Map<String, String> params) {
		// The stream is handed to the context as is. Exceptions are not caught here, unlike the
		// path-based overload below.
		return m_context.importZIP(g, zip, id, parser, params);
	}
	
	/**
	 * Imports the specified ZIP.
	 * @param g Grant
	 * @param zipFile zip file path
	 * @param params zip file params
	 * @param parser XML parser
	 * @return a message
	 */
	public Message importZIP(Grant g, String zipFile, String id, String parser, Map<String, String> params) {
		Message msg;
		try {
			// The catch covers both opening the file and the whole import. A missing path and a
			// failure during the import therefore both end in the same "Unable to read ZIP file"
			// error message, and the original exception is dropped. This overload never returns
			// null: it yields either the import's message or the error message built below.
			msg = importZIP(g, new FileInputStream(zipFile), id, parser, params);
		} catch (Exception e) {
			msg = new Message();
			msg.raiseError("Unable to read ZIP file: " + zipFile);
		}
		return msg;
	}

	/**
	 * Import the specified CSV. The import configuration of the object is used.
	 * @param g Grant
	 * @param name object name
	 * @param data data to import
	 * @param id Import id (for use in logs)
	 * @param params CSV parser parameters
	 * @return a message
	 * @deprecated Use {@link #importCSV(Grant, String, InputStream, String, Map)}
	 */
	@Deprecated
	public Message importCSV(Grant g, String name, String data, String id, Map<String, Object> params) {
		AppLog.deprecation(Integration.class, "importCSV", "importCSV with input stream", true);
		try {
			// A null data string, an encoding failure or any exception from the CSV import is
			// swallowed and returns null with nothing logged. The bytes follow the platform
			// encoding, so CSV text must be readable in that charset.
			return m_context.importCSV(g, name, new ByteArrayInputStream(data.getBytes(Globals.getPlatformEncoding())), id, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Imports the specified CSV. The import configuration of the object is used.
	 * @param g Grant
	 * @param name object name
	 * @param in CSV data
	 * @param id Import id (for use in logs)
	 * @param params CSV parser parameters
	 * @return a message
	 */
	public Message importCSV(Grant g, String name, InputStream in, String id, Map<String, Object> params) {
		return m_context.importCSV(g, name, in, id, params);
	}

	/**
	 * Imports the specified JSON. The import configuration of the object is used.
	 * @param g Grant
	 * @param data JSON data
	 * @param id Import id (for use in logs)
	 * @param params JSON parser parameters
	 * @return a message
	 * @deprecated Use {@link #importJSON(Grant, InputStream, String, Map)}
	 */
	@Deprecated
	public Message importJSON(Grant g, String data, String id, Map<String, Object> params) {
		AppLog.deprecation(Integration.class, "importJSON", "importJSON with input stream", true);
		try {
			// A null data string or any exception from the JSON import is swallowed and returns
			// null with nothing logged. The bytes are produced in the platform encoding.
			return m_context.importJSON(g, new ByteArrayInputStream(data.getBytes(Globals.getPlatformEncoding())), id, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Imports the specified JSON. The import configuration of the object is used.
	 * @param g Grant
	 * @param json JSON data
	 * @param id Import id (for use in logs)
	 * @param params JSON parser parameters
	 * @return a message
	 */
	public Message importJSON(Grant g, InputStream json, String id, Map<String, Object> params) {
		return m_context.importJSON(g, json, id, params);

	}

	/**
	 * Imports the specified YAML. The import configuration of the object is used.
	 * @param g Grant
	 * @param data YAML data
	 * @param id Import id (for use in logs)
	 * @param params YAML parser parameters
	 * @return a message
	 * @deprecated Use {@link #importYAML(Grant, InputStream, String, Map)}
	 */
	@Deprecated
	public Message importYAML(Grant g, String data, String id, Map<String, Object> params) {
		AppLog.deprecation(Integration.class, "importYAML", "importYAML with input stream", true);
		try {
			// A null data string or any exception from the YAML import is swallowed and returns
			// null with nothing logged. The bytes are produced in the platform encoding.
			return m_context.importYAML(g, new ByteArrayInputStream(data.getBytes(Globals.getPlatformEncoding())), id, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Imports the specified YAML. The import configuration of the object is used.
	 * @param g Grant
	 * @param yaml YAML data
	 * @param id Import id (for use in logs)
	 * @param params YAML parser parameters
	 * @return a message
	 */
	public Message importYAML(Grant g, InputStream yaml, String id, Map<String, Object> params) {
		return m_context.importYAML(g, yaml, id, params);
	}

	/**
	 * Run the specified SQL script. The import configuration of the object is used
	 * @param g Grant
	 * @param datasource Datasource name
	 * @param data SQL script
	 * @param id Import id (for use in logs)
	 * @param params SQL sript parser parameters
	 * @return a message
	 * @deprecated Use {@link #runSQLScript(Grant, String, InputStream, String, Map)}
	 */
	@Deprecated
	public Message runSQLScript(Grant g, String datasource, String data, String id, Map<String, Object> params) {
		AppLog.deprecation(Integration.class, "runSQLScript", "runSQLScript with input stream", true);
		try {
			// A null script string or any exception from running the script is swallowed and
			// returns null with nothing logged. The bytes are produced in the platform encoding.
			return m_context.runSQLScript(g, datasource, new ByteArrayInputStream(data.getBytes(Globals.getPlatformEncoding())), id, params);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Run the specified SQL script. The import configuration of the object is used
	 * @param g Grant
	 * @param datasource Datasource name
	 * @param data SQL script
	 * @param id Import id (for use in logs)
	 * @param params SQL script parser parameters
	 * @return a message
	 */
	public Message runSQLScript(Grant g, String datasource, InputStream data, String id, Map<String, Object> params) {
		return m_context.runSQLScript(g, datasource, data, id, params);
	}

	/**
	 * Export the specified object. The export configuration of the object is used
	 * @param g Grant
	 * @param obj object to export
	 * @param id id to export
	 * @param father export father reference
	 * @param child export child related object
	 * @param filter QBE ...
	 * @param flow XML flow
	 * @param limit limit of records to fetch
	 * @param timestamps with time stamps and creator and updator
	 * @param zip zip or not the document
	 * @param inline export child objects inline
	 * @return a message
	 */
	public Message exportObject(Grant g, ObjectDB obj, String id, boolean father, boolean child, Map<String, String> filter, FlowXML flow, int limit, boolean timestamps, boolean zip, boolean inline) {
		// All eleven arguments are forwarded unchanged; limit is taken as given, with no check
		// against the object's own search limit.
		return m_context.exportObject(g, obj, id, father, child, filter, flow, limit, timestamps, zip, inline);
	}

	/**
	 * Export the specified object with the object's search limit. The export configuration of the object is used
	 * @param g Grant
	 * @param obj object to export
	 * @param id id to export
	 * @param father export father reference
	 * @param child export child related object
	 * @param filter QBE ...
	 * @param flow XML flow
	 * @param timestamps with time stamps and creator and updator
	 * @param zip zip or not the document
	 * @param inline export child objects inline
	 * @return a message
	 */
	public Message exportObject(Grant g, ObjectDB obj, String id, boolean father, boolean child, Map<String, String> filter, FlowXML flow, boolean timestamps, boolean zip, boolean inline) {
		// The limit comes from obj itself, so obj must be non-null here; a null obj throws before
		// the context is reached. To export more or fewer rows than the object's search limit, use
		// the overload that takes an explicit limit.
		return exportObject(g, obj, id, father, child, filter, flow, obj.getSearchLimit(), timestamps, zip, inline);
	}

	/**
	 * Export an object.
	 * @param g Grant
	 * @param name object name
	 * @param zip zip or not the document
	 * @return a message
	 */
	public Message exportObject(Grant g, String name, boolean zip) {
		return m_context.exportObject(g, name, zip);
	}

	/**
	 * Get a module content.
	 * @param g Grant
	 * @param id id of the module.
	 * @return the list of objects of the module (name,file).
	 */
	public Map<String, String> moduleContent(Grant g, String id) {
		return m_context.moduleContent(g, id);
	}

	/**
	 * Delete a module.
	 * @param g Grant
	 * @param name of the module.
	 * @return a message
	 */
	public Message deleteModule(Grant g, String name) {
		return m_context.deleteModule(g, name);
	}

	/**
	 * Delete module.
	 * @param g Grant
	 * @param modstruct module structure
	 */
	public void moduleDelete(Grant g, Map<String, String> modstruct) {
		m_context.moduleDelete(g, modstruct);
	}

	/**
	 * Export the specified module to XML.
	 * @param g Grant
	 * @param name module name
	 * @param zip dump file only / zip all included documents
	 * @param timestamps true to export with timestamps and audits
	 * @param inline true to export child objects inline
	 * @param historize true to historize the export
	 * @return a message
	 */
	public Message exportModule(Grant g, String name, boolean zip, boolean timestamps, boolean inline, boolean historize) {
		return m_context.exportModule(g, name, zip, timestamps, inline, historize);
	}
	
	/**
	 * Export the specified module data to XML.
	 * @param g Grant
	 * @param name module name
	 * @param zip dump file only / zip all included documents
	 * @param historize true to historize the export
	 * @return a message
	 */
	public Message exportModuleData(Grant g, String name, boolean zip, boolean historize) {
		return m_context.exportModuleData(g, name, zip, historize);
	}

	/**
	 * Import a module from XML data.
	 * @param g Grant
	 * @param name name of the module.
	 * @param version version of the module.
	 * @param xmlData data of the module.
	 * @param diff diff mode
	 * @return a message, null on error
	 */
	public Message importModuleXML(Grant g, String name, String version, InputStream xmlData, boolean diff) {
		Message msg = null;
		try {
			// zip=false selects XML handling in importModule. Any exception is logged as
			// EVENT_IO_ERROR under the method name "importModule", and msg stays null. Callers
			// must treat a null return as failure, since no error message is built.
			msg = importModule(g, name, version, xmlData, false, diff);
		} catch (Exception e) {
			AppLog.log(EVENT_IO_ERROR, getClass(), "importModule", "Unable to import module content from XML data", e);
		}
		return msg;
	}

	/**
	 * Import a module from ZIP data.
	 * @param g Grant
	 * @param name name of the module.
	 * @param version version of the module.
	 * @param data data of the module to import
	 * @param diff diff mode
	 * @return a message, null on error
	 */
	public Message importModuleZIP(Grant g, String name, String version, InputStream data, boolean diff) {
		Message msg = null;
		try {
			// zip=true selects ZIP handling in importModule. As in importModuleXML, an exception
			// is logged as EVENT_IO_ERROR and null is returned instead of an error message.
			msg = importModule(g, name, version, data, true, diff);
		} catch (Exception e) {
			AppLog.log(EVENT_IO_ERROR, getClass(), "importModule", "Unable to import module content from ZIP data", e);
		}
		return msg;
	}

	/**
	 * Import a module.
	 * @param g Grant
	 * @param name name of the module.
	 * @param version version of the module.
	 * @param data of the module.
	 * @param zip is it a zip file or not ?
	 * @param diff diff mode
	 * @return a message
	 */
	public Message importModule(Grant g, String name, String version, InputStream data, boolean zip, boolean diff) {
		// The zip flag tells the context how to read data. importModuleXML and importModuleZIP fix
		// it to false and true and add exception logging on top of this call.
		return m_context.importModule(g, name, version, data, zip, diff);
	}

	/**
	 * Commit a module.
	 * @param g Grant
	 * @param name name of the module.
	 * @param msg commit message.
	 * @return a message
	 */
	public Message commitModule(Grant g, String name, String msg) {
		return m_context.commitModule(g, name, msg);
	}

	/**
	 * Rebuilds the index
	 * @param g Grant
	 * @param reset true to reset the index
	 */
	public void indexation(Grant g, boolean reset) {
		m_context.indexation(g, reset);
	}

	/**
	 * Calls the service manager
	 * @param g Grant
	 * @param obj object name
	 * @param name service name
	 * @param param parameters
	 * @return a message
	 */
	public Message serviceManager(Grant g, String obj, String name, String[] param) {
		// The String[] and Object[] overloads differ only in parameter type. A call with a
		// String[] argument, or with a bare null, binds to this overload at compile time because
		// String[] is the more specific type. Changing either signature can silently reroute
		// existing callers.
		return m_context.serviceManager(g, obj, name, param);
	}

	/**
	 * Calls the service manager
	 * @param g Grant
	 * @param obj object name
	 * @param name service name
	 * @param param parameters
	 * @return a message
	 */
	public Message serviceManager(Grant g, String obj, String name, Object[] param) {
		// Any array that is not a String[] lands here, for example new Object[]{ "a", 1 }. A
		// String[] held in a variable declared as Object[] also binds here, since overload choice
		// uses the static type.
		return m_context.serviceManager(g, obj, name, param);
	}

	/**
	 * Purges the old log entries
	 * @param g Grant
	 */
	public void purgeLogs(Grant g) {
		m_context.purgeLogs(g);
	}

	/**
	 * Purges the old jobs
	 * @param g Grant
	 */
	public void purgeJobs(Grant g) {
		m_context.purgeJobs(g);
	}

	/**
	 * Purges the old supervision details
	 * @param g Grant
	 */
	public void purgeSupervisions(Grant g) {
		m_context.purgeSupervisions(g);
	}

	/**
	 * Purges the old recycle bin
	 * @param g Grant
	 */
	public void purgeRecycleBin(Grant g) {
		m_context.purgeRecycleBin(g);
	}

	/**
	 * Purges the old exported dump files
	 * @param g Grant
	 */
	public void purgeExports(Grant g) {
		m_context.purgeExports(g);
	}

	/**
	 * Purges the old temporary files
	 * @param g Grant
	 */
	public void purgeTempFiles(Grant g) {
		m_context.purgeTempFiles(g);
	}

	/**
	 * Synchronizes documents.
	 * @param g Grant
	 */
	public String synchronizeDocs(Grant g) {
		return m_context.synchronizeDocs(g);
	}
}
