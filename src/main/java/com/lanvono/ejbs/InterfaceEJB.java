package com.lanvono.ejbs;

import com.lanvono.objects.System.XMLSupervisor;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;

import java.io.InputStream;
import java.util.Map;

/**
 * Integration interface EJB local interface
 * <p>Methods that <code>Interface</code> offers to the EJB front-ends.
 */
public interface InterfaceEJB {
	/** @see com.lanvono.util.engine.Interface#authenticate */
	public Grant authenticate(String login, String password, int endpoint, Globals.InterfaceType interfaceType) throws Exception;
	/** @see com.lanvono.util.engine.Interface#clear */
	public void clear(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#clearCache */
	public void clearCache(Grant g, boolean logout, boolean notify, int preCompile) throws Exception;
	/** @see com.lanvono.util.engine.Interface#clearUserCache */
	public void clearUserCache(Grant g, String login, boolean logout, boolean notify) throws Exception;
	/** @see com.lanvono.util.engine.Interface#commitModule */
	public Message commitModule(Grant g, String name, String msg);
	/** @see com.lanvono.util.engine.Interface#deleteModule */
	public Message deleteModule(Grant g, String module) throws Exception;
	/** @see com.lanvono.util.engine.Interface#exportModule */
	public Message exportModule(Grant g, String name, boolean zip, boolean timestamps, boolean inline, boolean historize);
	/** @see com.lanvono.util.engine.Interface#exportModuleData */
	public Message exportModuleData(Grant g, String name, boolean zip, boolean historize);
	/** @see com.lanvono.util.engine.Interface#exportObject */
	public Message exportObject(Grant g, String obj, boolean zip) throws Exception;
	/** @see com.lanvono.util.engine.Interface#exportObject */
	public Message exportObject(Grant g, ObjectDB obj, String action, String id, boolean parent, boolean child, Map<String,String> h, FlowXML flow, int limit, boolean timestamp, boolean zip, boolean inline) throws Exception;
	/** @see com.lanvono.util.engine.Interface#importADP */
	public Message importADP(Grant g, String adapter, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importCSV */
	public Message importCSV(Grant g, String object, InputStream in, String origin, Map<String, Object> params) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importJSON */
	public Message importJSON(Grant g, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importModule */
	public Message importModule(Grant g, String name, String version, InputStream in, boolean zip, boolean diff) throws Exception;
	/** @see com.lanvono.util.engine.Interface#importSAX */
	public Message importSAX(Grant g, InputStream in, String docdir, String origin, Map<String, String> h);
	/** @see com.lanvono.util.engine.Interface#importSAX */
	public Message importSAX(XMLSupervisor xsp, String xspId, InputStream in, String docdir, Grant g, Map<String, String> h) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importXML */
	public Message importXML(Grant g, InputStream xml, String origin, String parser, Map<String, String> h) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importXML */
	public Message importXML(XMLSupervisor xsp, String xspId, FlowXML in, Grant g, Map<String, String> h) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importYAML */
	public Message importYAML(Grant g, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#importZIP */
	public Message importZIP(Grant g, InputStream data, String origin, String parser, Map<String, String> h) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#indexation */
	public int indexation(Grant g, boolean reset) throws Exception;
	/** @see com.lanvono.util.engine.Interface#moduleContent */
	public Map<String, String> moduleContent(Grant g, String id) throws Exception;
	/** @see com.lanvono.util.engine.Interface#moduleDelete */
	public void moduleDelete(Grant g, Map<String, String> h) throws Exception;
	/** @see com.lanvono.util.engine.Interface#process */
	public Message process(Grant g, String busserv, InputStream msg, Map<String, Object> params, String origin) throws Exception, ImportException, ActionException;
	/** @see com.lanvono.util.engine.Interface#purgeExports */
	public void purgeExports(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#purgeJobs */
	public void purgeJobs(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#purgeLogs */
	public void purgeLogs(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#purgeRecycleBin */
	public void purgeRecycleBin(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#purgeSupervisions */
	public void purgeSupervisions(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#purgeTempFiles */
	public void purgeTempFiles(Grant g) throws Exception;
	/** @see com.lanvono.util.engine.Interface#runSQLScript */
	public Message runSQLScript(Grant g, String datasource, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException;
	/** @see com.lanvono.util.engine.Interface#serviceManager */
	public Message serviceManager(Grant g, String obj, String name, String[] param) throws Exception;
	/** @see com.lanvono.util.engine.Interface#serviceManager */
	public Message serviceManager(Grant g, String obj, String name, Object[] param) throws Exception;
	/** @see com.lanvono.util.engine.Interface#synchronizeDocs */
	public String synchronizeDocs(Grant g) throws Exception;
}
