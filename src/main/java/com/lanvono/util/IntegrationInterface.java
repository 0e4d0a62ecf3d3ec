/*
 * Declares the integration service contract: authentication, cache clearing, imports in several
 * formats, object and module export, module import and deletion, indexation, service calls and
 * purges. authenticate is the only method that takes no Grant and it returns one, while every
 * other method takes a Grant as a parameter. Most operations report their outcome as a Message
 * rather than a bare value.
 */
package com.lanvono.util;

import com.lanvono.objects.System.XMLSupervisor;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;

import java.io.InputStream;
import java.util.Map;

/**
 * Implemented by objects implementing integration service methods
 */
public interface IntegrationInterface {
	
	Grant authenticate(String login, String password, int authType);	
	
	void clear(Grant g);
	void clearCache(Grant g, final boolean invalidQueriesCache, final boolean clearCoreCache, final int scope);
	void clearUserCache(Grant g, String userId, boolean invalidOwnQueries, boolean invalidSharedQueries);
	
	// Generic processing
	Message process(Grant g, String name, InputStream in, Map<String, Object> params, String token);
	
	// XML import
	Message importXML(Grant g, InputStream is, String token, String logName, Map<String, String> options);
	Message importZIP(Grant g, InputStream is, String token, String logName, Map<String, String> options);
	/**
	 * Unlike the stream overload above, this one takes an already built FlowXML and a parent
	 * XMLSupervisor, and declares ImportException instead of reporting failure only through the
	 * returned Message.
	 */
	Message	importXML(XMLSupervisor parent, String token, FlowXML flow, Grant g, Map<String, String> options) throws ImportException;
	Message importSAX(Grant g, InputStream is, String token, String logName, Map<String, String> options);
	/**
	 * Like the supervised importXML, this overload receives a parent XMLSupervisor and declares
	 * ImportException.
	 */
	Message importSAX(XMLSupervisor parent, String token, InputStream is, String name, Grant g, Map<String, String> options) throws ImportException;

	// ADP import
	Message importADP(Grant g, String adpName, InputStream isADP, String tokenADP, Map<String, Object> processes);
	
	// CSV import
	Message importCSV(Grant g, String className, InputStream iCSV, String token, Map<String, Object> options);
	
	// JSON import
	Message importJSON(Grant g, InputStream is, String scriptName, Map<String, Object> parameters);
	
	// YAML import
	Message importYAML(Grant g, InputStream is, String scriptName, Map<String, Object> parameters);
	
	// SQL scripts running
	Message runSQLScript(Grant g, String token, InputStream is, String logName, Map<String, Object> options);

	// Export
	Message	exportObject(Grant g, ObjectDB obj, String token, boolean sys, boolean metadata, Map<String, String> options, FlowXML flow, int status, boolean trans, boolean force, boolean charset);
	Message	exportObject(Grant g, String token, boolean sys);
	
	// Modules management
	Map<String, String>	moduleContent(Grant g, String token);
	Message	deleteModule(Grant g, String token);
	/**
	 * Takes a Map<String, String>, the same type moduleContent returns, whereas deleteModule above
	 * identifies the module by token and returns a Message.
	 */
	void moduleDelete(Grant g, Map<String, String> map);
	
	Message	exportModule(Grant g, String token, boolean incMetadata, boolean incData, boolean incLists, boolean incJSCSS);
	Message	exportModuleData(Grant g, String token, boolean incMetadata, boolean incLists);
	
	Message	importModule(Grant g, String token, String userId, InputStream is, boolean backup, boolean testMode);
	Message	commitModule(Grant g, String token, String userId);

	// Object indexation
	void indexation(Grant g,final boolean onlyMissingIndexes);
	
	// Services management
	Message	serviceManager(Grant g, String servicePath, String method, String[] parameters);
	
	/**
	 * Differs from the other serviceManager only in its array type; a call passing a String[]
	 * resolves at compile time to the String[] overload, since it is the more specific one.
	 */
	Message	serviceManager(Grant g, String object, String method, Object[] parameters);
	
	// Logs and other data purge
	void purgeLogs(Grant g);
	void purgeJobs(Grant g);
	void purgeSupervisions(Grant g);
	void purgeRecycleBin(Grant g);
	void purgeExports(Grant g);
	void purgeTempFiles(Grant g);
	
	String synchronizeDocs(Grant g);
	
}
