/*
 * Exposes the integration operations by forwarding each call to one in-process Interface object,
 * which is created on first use and then kept for the life of this instance. Most methods follow
 * the same pattern: call the engine method with the same arguments, and turn an ImportException
 * (and, in process, an ActionException) into the Message the exception carries. Any other
 * exception is logged under code ECORED0001, and the method returns null or, if it is void,
 * returns normally. The supervisor-based importXML and importSAX overloads instead rethrow
 * ImportException to their caller.
 */
package com.lanvono.util;

import com.lanvono.objects.System.XMLSupervisor;
import com.lanvono.util.engine.Interface;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;

import java.io.InputStream;
import java.util.Map;

/**
 * Implementation of the IntegrationInterface for the direct API
 */
public class IntegrationDirect implements IntegrationInterface {
	/**
	 * Engine instance shared by every method of this object; it stays null until getInterface
	 * first runs and is then reused for all later calls.
	 */
	private Interface io = null;

	/**
	 * Lazy accessor: the first call creates the Interface and stores it, and later calls return
	 * the stored one. Methods must go through this accessor rather than read the field, because
	 * the field may still be null.
	 */
	private Interface getInterface(){
		if (io==null) io = new Interface();
		return io;
	}
	@Override
	public Grant authenticate(String login, String password, int endpoint) {
		Grant grant = null;
		// The globally configured interface type is passed along with the caller's credentials, so
		// authentication is tied to the integration mode set in Globals. On any failure the login
		// (not the password) goes into the log message and null is returned, so callers must check
		// for a null Grant.
		try {	grant = getInterface().authenticate(login, password, endpoint, Globals.getInterfaceType()); // We link interface type with call integration type
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "authent", "authentication fault for login "+login, e); }
		return grant;
	}
	@Override
	public void clear(Grant grant) {
		// Failures are logged and swallowed; because the method is void, the caller gets no signal
		// that clearing did not take place.
		try { getInterface().clear(grant);
			} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "clear", "Problem during clearing", e); }
	}

	@Override
	public void clearCache(Grant grant, boolean logout, boolean notify, int preCompile) {
		Interface io = null;
		// A local variable takes the shared engine before the call; logout, notify and preCompile
		// are forwarded exactly as given, and any failure is only logged.
		try { io = getInterface(); io.clearCache(grant, logout, notify, preCompile);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "clearCache", "Problem during clearing", e); }
	}

	@Override
	public void clearUserCache(Grant grant, String login, boolean logout, boolean notify) {
		try { Interface io = this.getInterface(); io = this.getInterface(); io.clearUserCache(grant, login, logout, notify);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "clearUserCache", "Problem during clearing", e); }
	}

	@Override
	public Message process(Grant grant, String service, InputStream msg, Map<String, Object> params, String origin) {
		Message ret = null;
		// ImportException and ActionException already carry a Message, so it is returned as the
		// result instead of being logged. Catch clauses are tried in order, so these two are
		// matched before the general handler, which logs the error and leaves the result null.
		try { ret = getInterface().process(grant, service, msg, params, origin);
		} catch (ImportException e) { ret = e.getFullMessage();
		} catch (ActionException e) { ret = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "process", "Problem in process flow", e); }
		return ret;
	}
	@Override
	public Message importXML(Grant grant, InputStream msg, String origin, String parser, Map<String, String> options) {
		Message result = null;
		// Only ImportException is turned into a Message here; any other caught exception is logged
		// and the method returns null.
		try { result = getInterface().importXML(grant, msg, origin, parser, options);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importXML", "Problem in XML import", e); }
		return result;
	}

	@Override
	public Message importXML(XMLSupervisor xsp, String xspId, FlowXML in, Grant grant, Map<String, String> options) throws ImportException {
		Message ret = null;
		// Unlike the stream-based overload, this one rethrows ImportException unchanged, so the
		// caller handles import failures itself; any other exception is still logged and yields
		// null.
		try { ret = getInterface().importXML(xsp, xspId, in, grant, options);
		} catch (ImportException e) { throw e; // On exception propagates the exception to the upper level
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importXML", "Problem in process flow", e); }
		return ret;
	}

	@Override
	public Message importSAX(Grant grant, InputStream msg,String docdir, String origin, Map<String, String> options) {
		Message result = null;
		// There is no ImportException branch here, so no error Message is built; anything caught
		// is logged and the caller receives null.
		try { result = getInterface().importSAX(grant, msg, docdir, origin, options);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importSAX", "Problem in SAX import", e); }
		return result;
	}

	@Override
	public Message importSAX(XMLSupervisor xsp, String xspId, InputStream in, String docdir, Grant grant, Map<String, String> options) throws ImportException {
		Message ret = null;
		// ImportException is passed up as the throws clause declares, while other failures are
		// logged and give null.
		try { ret = getInterface().importSAX(xsp, xspId, in, docdir, grant, options);
		} catch (ImportException e) { throw e; // On exception propagates the exception to the upper level
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importSAX", "Problem in SAX flow", e); }
		return ret;
	}

	@Override
	public Message importADP(Grant grant, String adp, InputStream msg, String origin, Map<String, Object> params) {
		Message result = null;
		// The adapter name is appended to the log text so a failure can be traced to the adapter
		// that was requested.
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
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importZIP", "Problem in ZIP import", e); }
		return result;
	}

	@Override
	public Message importCSV(Grant grant, String obj, InputStream msg, String origin, Map<String, Object> params) {
		Message result = null;
		try { result = getInterface().importCSV(grant, obj, msg, origin, params);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importCSV", "Problem in CSV import", e); }
		return result;
	}

	@Override
	public Message importJSON(Grant grant, InputStream msg, String origin, Map<String, Object> params) {
		Message result = null;
		try { result = getInterface().importJSON(grant, msg, origin, params);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importJSON", "Problem in JSON import", e); }
		return result;
	}

	@Override
	public Message importYAML(Grant grant, InputStream msg, String origin, Map<String, Object> params) {
		Message result = null;
		try { result = getInterface().importYAML(grant, msg, origin, params);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importYAML", "Problem in YAML import", e); }
		return result;
	}

	@Override
	public Message runSQLScript(Grant grant, String datasource, InputStream msg, String origin, Map<String, Object> params) {
		Message result = null;
		// Although this runs an SQL script on the named datasource, it fails the same way as the
		// data imports: an ImportException becomes the returned Message, and anything else is
		// logged and gives null.
		try { result = getInterface().runSQLScript(grant, datasource, msg, origin, params);
		} catch (ImportException e) { result = e.getFullMessage();
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "runSQLScript", "Problem in SQL import", e); }
		return result;
	}

	@Override
	public Message exportObject(Grant grant, ObjectDB obj, String id, boolean father, boolean child, Map<String, String> options, FlowXML flow, int limit, boolean timestamp, boolean zip, boolean inline) {
		Message result = null;
		// The fixed action "upsert" is inserted as the third engine argument, so every export
		// through this overload is requested with that action. The other flags, options, flow and
		// limit follow in the same order as the parameters.
		try { result = getInterface().exportObject(grant, obj, "upsert", id, father, child, options, flow, limit, timestamp, zip, inline);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportObject", "Export object issue", e); }
		return result;
	}

	@Override
	public Message exportObject(Grant grant, String object, boolean zip) {
		Message result = null;
		// Export by object name: no action, flow or limit is passed to the engine, and a failure
		// is logged and returns null.
		try { result = getInterface().exportObject(grant, object, zip);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportObject", "Export object issue", e); }
		return result;
	}


	@Override
	public Map<String, String> moduleContent(Grant grant, String id) {
		Map<String, String> content = null;
		// A null map means the load failed and was logged; callers must check for it before
		// reading entries.
		try { content = getInterface().moduleContent(grant, id);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "moduleContent", "Unable to load module content", e); }
		return content;
	}

	@Override
	public Message deleteModule(Grant grant, String module) {
		Message result = null;
		try { result = getInterface().deleteModule(grant, module);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "deleteModule", "Unable to delete module", e); }
		return result;
	}

	@Override
	public void moduleDelete(Grant grant, Map<String, String> content) {
		// Takes a content map rather than the module name that deleteModule takes; being void, a
		// failure shows only in the log.
		try { getInterface().moduleDelete(grant, content);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "moduleDelete", "Unable to delete module content", e); }
	}

	@Override
	public Message exportModule(Grant grant, String name, boolean zip, boolean timestamps, boolean inline, boolean historize) {
		Message result = null;
		try { result = getInterface().exportModule(grant, name, zip, timestamps, inline, historize);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportModule", "Unable to export module content", e); }
		return result;
	}

	@Override
	public Message exportModuleData(Grant grant, String name, boolean zip, boolean historize) {
		Message result = null;
		try { result = getInterface().exportModuleData(grant, name, zip, historize);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "exportModuleData", "Unable to export module data", e); }
		return result;
	}


	@Override
	public Message importModule(Grant grant, String name, String version, InputStream in, boolean zip, boolean diff) {
		Message result = null;
		// The version, zip and diff flags are forwarded unchanged. Unlike the data imports there
		// is no ImportException conversion, so every failure is logged and gives null.
		try { result = getInterface().importModule(grant, name, version, in, zip, diff);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "importModule", "Unable to import module content", e); }
		return result;
	}

	@Override
	public Message commitModule(Grant grant, String name, String msg) {
		Message result = null;
		try { result = getInterface().commitModule(grant, name, msg);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "commitModule", "Unable to commit module to Git", e); }
		return result;
	}

	@Override
	public void indexation(Grant grant, boolean reset) {
		// The reset flag is forwarded as given; a failed indexation is visible only in the log.
		try { getInterface().indexation(grant, reset);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "indexation", "Problem during indexation", e); }
	}

	@Override
	public Message serviceManager(Grant grant, String obj, String name, String[] param) {
		Message result = null;
		// The two serviceManager overloads differ only in the array type; Java picks this one for
		// a String[] argument and the Object[] one for other arrays.
		try { result = getInterface().serviceManager(grant, obj ,name, param);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "indexation", "Problem during indexation", e); }
		return result;
	}

	@Override
	public Message serviceManager(Grant grant, String obj, String name, Object[] param) {
		Message result = null;
		try { result = getInterface().serviceManager(grant, obj, name, param);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "indexation", "Problem during indexation", e); }
		return result;
	}

	@Override
	public void purgeLogs(Grant grant) {
		// This and the following purge methods forward only the grant; their failures are logged
		// and swallowed, so a purge that fails looks the same to the caller as one that succeeded.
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
		// The engine's string is returned from inside the try; the final return null is reached
		// only after an exception has been caught and logged.
		try { return getInterface().synchronizeDocs(grant);
		} catch (Exception e) { AppLog.log("ECORED0001", this.getClass(), "synchronizeDocs", "Problem during temporary documents stnchronization", e); }
		return null;
	}
}
