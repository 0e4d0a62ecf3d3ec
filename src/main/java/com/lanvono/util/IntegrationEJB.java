/*
 * Offers the same integration operations as IntegrationDirect but forwards each call to an
 * InterfaceEJB bean, looked up by its JNDI name on every call with no reference kept between
 * calls. Each method turns an ImportException (and, in process, an ActionException) into the
 * Message the exception carries, logs other exceptions under code ECORED0001, and returns null.
 * The supervisor-based importXML and importSAX overloads rethrow ImportException instead. A failed
 * lookup is logged inside getInterface and rethrown, so the calling method logs it a second time
 * and returns null, or for void methods does nothing.
 */
package com.lanvono.util;

import com.lanvono.ejbs.InterfaceEJB;
import com.lanvono.objects.System.XMLSupervisor;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;

import java.io.InputStream;
import java.util.Map;

/**
 * Implementation of the IntegrationInterface for the EJB API
 */
public class IntegrationEJB implements IntegrationInterface {
	/**
	 * The bean is looked up on each call rather than cached, so every operation uses whatever the
	 * container binds to that name at that moment. The cast sits inside the try, so a binding of
	 * the wrong type is logged and rethrown just like a missing one.
	 */
	private InterfaceEJB getInterface() throws Exception {
		try { return (InterfaceEJB)Globals.lookup("java:module/ejbInterface"); }
		catch (Exception e) { 
			// The JNDI name serves as the log message so the failing binding can be identified.
			// Rethrowing lets the calling method's handler see the failure and log it again with
			// its own context.
			AppLog.log("ECORED0001", this.getClass(), "getInterface", "java:module/ejbInterface", e); 
			throw e;
		}
	}
	@Override
	public Grant authenticate(String login, String password, int endpoint) {
		// The Grant is returned from inside the try; a failed lookup or authentication is logged
		// with the login and then falls through to return null.
		try {	return getInterface().authenticate(login, password, endpoint, Globals.getInterfaceType()); // We link interface type with call integration type
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "authent", "authentication fault for login "+login, e); }
		return null;
	}
	@Override
	public void clear(Grant grant) {
		// Whether the lookup fails or the clear itself fails, the error is logged and swallowed,
		// and the void caller cannot tell.
		try { getInterface().clear(grant);
			} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "clear", "Problem during clearing", e); }
	}

	@Override
	public void clearCache(Grant grant, boolean logout, boolean notify, int preCompile) {
		try { getInterface().clearCache(grant, logout, notify, preCompile);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "clearCache", "Problem during clearing", e); }
	}

	@Override
	public void clearUserCache(Grant grant, String login, boolean logout, boolean notify) {
		try { getInterface().clearUserCache(grant, login, logout, notify);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "clearUserCache", "Problem during clearing", e); }
	}

	@Override
	public Message process(Grant grant, String service, InputStream msg, Map<String, Object> params, String origin) {
		// The Message carried by an ImportException or ActionException is returned as the result,
		// and these are matched before the general handler. Any other failure, including a failed
		// lookup, is logged and reaches return null.
		try { return getInterface().process(grant, service, msg, params, origin);
		} catch (ImportException e) { return e.getFullMessage();
		} catch (ActionException e) { return e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "process", "Problem in process flow", e); }
		return null;
	}
	@Override
	public Message importXML(Grant grant, InputStream msg, String origin, String parser, Map<String, String> options) {
		Message result = null;
		try { result = getInterface().importXML(grant, msg, origin, parser, options);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importXML", "Problem in XML import", e); }
		return result;
	}

	@Override
	public Message importXML(XMLSupervisor xsp, String xspId, FlowXML in, Grant grant, Map<String, String> options) throws ImportException {
		// ImportException passes straight to the caller, as the throws clause declares; a lookup
		// failure is not an ImportException, so it is logged and gives null.
		try { return getInterface().importXML(xsp, xspId, in, grant, options);
		} catch (ImportException e) { throw e; // On exception propagates the exception to the upper level
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importXML", "Problem in process flow", e); }
		return null;
	}

	@Override
	public Message importSAX(Grant grant, InputStream in, String docdir, String origin, Map<String, String> options) {
		Message ret = null;
		// With no ImportException branch, every caught failure here is logged and the caller gets
		// null rather than an error Message.
		try { ret = getInterface().importSAX(grant, in, docdir , origin, options);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importSAX", "Problem in SAX flow", e); }
		return ret;
	}

	@Override
	public Message importSAX(XMLSupervisor xsp, String xspId, InputStream in, String docdir, Grant grant, Map<String, String> options) throws ImportException{
		Message ret = null;
		// Only ImportException is rethrown; lookup problems and other errors are logged and leave
		// the result null.
		try { ret = getInterface().importSAX(xsp, xspId, in, docdir, grant, options);
		} catch (ImportException e) { throw e; // On exception propagates the exception to the upper level
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importSAX", "Problem in SAX flow", e); }
		return ret;
	}

	@Override
	public Message importADP(Grant grant, String adp, InputStream msg, String origin, Map<String, Object> params) {
		Message result = null;
		// The adapter name is added to the log text so the failing adapter can be identified.
		try { result = getInterface().importADP(grant, adp, msg, origin, params);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importADP", "Problem in XML import thru adapter "+adp, e); }
		return result;
	}

	@Override
	public Message importZIP(Grant grant, InputStream data, String origin, String parser, Map<String, String> options) {
		Message result = null;
		try { result = getInterface().importZIP(grant, data, origin, parser, options);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importZIP", "Problem in ZIP import from path", e); }
		return result;
	}

	@Override
	public Message importCSV(Grant grant, String obj, InputStream msg, String origin, Map<String, Object> params) {
		// From here on most methods return from inside the try instead of keeping a result
		// variable; the behaviour is the same, and null is reached only after a handled failure.
		try { return getInterface().importCSV(grant, obj, msg, origin, params);
		} catch (ImportException e) { return e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importCSV", "Problem in CSV import", e); }
		return null;
	}

	@Override
	public Message importJSON(Grant grant, InputStream msg, String origin, Map<String, Object> params) {
		try { return getInterface().importJSON(grant, msg, origin, params);
		} catch (ImportException e) { return e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importJSON", "Problem in JSON import", e); }
		return null;
	}

	@Override
	public Message importYAML(Grant grant, InputStream msg, String origin, Map<String, Object> params) {
		try { return getInterface().importYAML(grant, msg, origin, params);
		} catch (ImportException e) { return e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importYAML", "Problem in YAML import", e); }
		return null;
	}

	@Override
	public Message runSQLScript(Grant grant, String datasource, InputStream msg, String origin, Map<String, Object> params) {
		try { return getInterface().runSQLScript(grant, datasource, msg, origin, params);
		} catch (ImportException e) { return e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "runSQLScript", "Problem in SQL import", e); }
		return null;
	}

	@Override
	public Message exportObject(Grant grant, ObjectDB obj, String id, boolean father, boolean child, Map<String, String> options, FlowXML flow, int limit, boolean timestamp, boolean zip, boolean inline) {
		// The action "upsert" is always supplied as the third bean argument; the remaining
		// parameters are forwarded in their declared order.
		try { return getInterface().exportObject(grant, obj, "upsert", id, father, child, options, flow, limit, timestamp, zip, inline);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportObject", "Export object issue", e); }
		return null;
	}

	@Override
	public Message exportObject(Grant grant, String object, boolean zip) {
		// The name-based export passes only the object name and zip flag, and a failure gives null
		// after logging.
		try { return getInterface().exportObject(grant, object, zip);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportObject", "Export object issue", e); }
		return null;
	}

	@Override
	public Map<String, String> moduleContent(Grant grant, String id) {
		// Null signals a logged failure, either in the lookup or in loading the content.
		try { return getInterface().moduleContent(grant, id);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "moduleContent", "Unable to load module content", e); }
		return null;
	}

	@Override
	public Message deleteModule(Grant grant, String module) {
		try { return getInterface().deleteModule(grant, module);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "deleteModule", "Unable to delete module", e); }
		return null;
	}

	@Override
	public void moduleDelete(Grant grant, Map<String, String> content) {
		// Takes a content map rather than a module name; being void, a failure shows only in the
		// log.
		try { getInterface().moduleDelete(grant, content);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "moduleDelete", "Unable to delete module content", e); }
	}

	@Override
	public Message exportModule(Grant grant, String name, boolean zip, boolean timestamps, boolean inline, boolean historize) {
		try { return getInterface().exportModule(grant, name, zip, timestamps, inline, historize);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportModule", "Unable to export module content", e); }
		return null;
	}

	@Override
	public Message exportModuleData(Grant grant, String name, boolean zip, boolean historize) {
		try { return getInterface().exportModuleData(grant, name, zip, historize);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportModuleData", "Unable to export module data", e); }
		return null;
	}


	@Override
	public Message importModule(Grant grant, String name, String version, InputStream in, boolean zip, boolean diff) {
		// Module import has no ImportException conversion, so every failure is logged and null is
		// returned.
		try { return getInterface().importModule(grant, name, version, in, zip, diff);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importModule", "Unable to import module content", e); }
		return null;
	}

	@Override
	public Message commitModule(Grant grant, String name, String msg) {
		try { return getInterface().commitModule(grant, name, msg);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "commitModule", "Unable to commit module to Git", e); }
		return null;
	}

	@Override
	public void indexation(Grant grant, boolean reset) {
		// The reset flag is forwarded unchanged; failures are logged only.
		try { getInterface().indexation(grant, reset);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "indexation", "Problem during indexation", e); }
	}

	@Override
	public Message serviceManager(Grant grant, String obj, String name, String[] param) {
		// Java selects this overload for a String[] argument and the Object[] overload for other
		// arrays; both log the same way on failure.
		try { return getInterface().serviceManager(grant, obj ,name, param);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "serviceManager", "Problem during service call", e); }
		return null;
	}

	@Override
	public Message serviceManager(Grant grant, String obj, String name, Object[] param) {
		try { return getInterface().serviceManager(grant, obj, name, param);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "serviceManager", "Problem during service call", e); }
		return null;
	}

	@Override
	public void purgeLogs(Grant grant) {
		// This and the following purge methods perform one lookup and one bean call each;
		// failures, including a failed lookup, are logged and swallowed.
		try { getInterface().purgeLogs(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "purgeLogs", "Problem during log purge", e); }
	}

	@Override
	public void purgeJobs(Grant grant) {
		try { getInterface().purgeJobs(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "purgeJobs", "Problem during job purge", e); }
	}

	@Override
	public void purgeSupervisions(Grant grant) {
		try { getInterface().purgeSupervisions(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "purgeSupervisions", "Problem during supervision purge", e); }
	}

	@Override
	public void purgeRecycleBin(Grant grant) {
		try { getInterface().purgeRecycleBin(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "purgeRecycleBin", "Problem during recycle bin purge", e); }
	}

	@Override
	public void purgeExports(Grant grant) {
		try { getInterface().purgeExports(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "purgeExports", "Problem during exports purge", e); }
	}

	@Override
	public void purgeTempFiles(Grant grant) {
		try { getInterface().purgeTempFiles(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "purgeTempFiles", "Problem during temporary files purge", e); }
	}

	@Override
	public String synchronizeDocs(Grant grant) {
		// The bean's string is returned directly; return null is reached only after a caught and
		// logged exception.
		try { return getInterface().synchronizeDocs(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "synchronizeDocs", "Problem during temporary documents stnchronization", e); }
		return null;
	}
}
