package com.lanvono.util.engine;

import com.lanvono.objects.System.AppLogger;
import com.lanvono.objects.System.AsyncJob;
import com.lanvono.objects.System.Module;
import com.lanvono.objects.System.XMLSupervisor;
import com.lanvono.util.Action;
import com.lanvono.util.Adapter;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.EnumItem;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Message;
import com.lanvono.util.ObjectCore;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.ObjectField;
import com.lanvono.util.ObjectFieldList;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.ActionException;
import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.DataXML;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.integration.ObjectXML;
import com.lanvono.util.integration.SAXImportXML;
import com.lanvono.util.integration.TagXML;
import com.lanvono.util.tools.CSVTool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.GitTool;
import com.lanvono.util.tools.HashPassword;
import com.lanvono.util.tools.JSONTool;
import com.lanvono.util.tools.Parameters;
import com.lanvono.util.tools.StringIntern;
import com.lanvono.util.tools.SystemTool;
import com.lanvono.util.tools.ZIPTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call interface for I/O processing
 */
public class Interface extends DBAccess implements com.lanvono.ejbs.InterfaceEJB
{
	private final Map<String, Grant> m_grantCache;

	private ObjectDB m_objectLink;

	/**
	 * Constructor
	 */
	public Interface()
	{
		m_grantCache = new HashMap<String, Grant>();
		m_objectLink = null;
	}

	/**
	 * Clear integration cache
	 */
	public void clear(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Clear integration cache not granted");

		m_grantCache.clear();
		m_objectLink = null;
	}

	/**
	 * Clear global cache
	 */
	public void clearCache(Grant g, boolean logout, boolean notify, int preCompile) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Clear global cache not granted");

		SystemTool.resetCache(true, true, logout, notify, preCompile);
	}

	/**
	 * Clear user cache
	 */
	public void clearUserCache(Grant g, String login, boolean logout, boolean notify) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Clear user cache not granted");

		m_grantCache.remove(login);
		SystemTool.resetCache(login, logout, notify);
	}

	/**
	 * Rebuild index
	 */
	public int indexation(Grant g, boolean reset) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Integration not granted");

		SystemTool.rebuildObjectIndex();
		SystemTool.rebuildIndex();
		return 0;
	}

	/**
	 * Generic process based on incoming flow content without control
	 * @param g User grant
	 * @param busserv Business service
	 * @param msg Input source
	 * @param origin To identify logs
	 * @return Output message
	 */
	@Deprecated
	public Message process(Grant g, String busserv, String msg, Map<String, Object> params, String origin)
		throws Exception, ImportException, ActionException
	{
		AppLog.deprecation(Interface.class, "process", "process with input stream", false);
		return process(g, busserv, new ByteArrayInputStream(msg.getBytes()), params, origin);
	}

	private XMLSupervisor getXMLSupervisor(Grant g) 
	{
		try
		{
			return (XMLSupervisor)getObject("XMLSupervisor", g);
		}
		catch(Exception e)
		{
			AppLog.log("WCOREIO001", Interface.class, "getXMLSupervisor", "Unable to get XML supervisor", null, g);
			return null;
		}
	}

	/**
	 * Generic process based on incoming flow content without control
	 * @param g User grant
	 * @param busserv Business service
	 * @param msg Input source
	 * @param origin To identify logs
	 * @return Output message
	 */
	public Message process(Grant g, String busserv, InputStream msg, Map<String, Object> params, String origin)
		throws Exception, ImportException, ActionException
	{
		Message m = new Message();
		
		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		if("IMPORTXML".equalsIgnoreCase(busserv))
		{
			m = importXML(g, msg, origin, null, new HashMap<String, String>());
		}
		else if("IMPORTCSV".equalsIgnoreCase(busserv))
		{
			String objName = (String)params.get("OBJECT_NAME");
			m = importCSV(g, objName, msg, origin, params);
		}
		else if("IMPORTJSON".equalsIgnoreCase(busserv))
		{
			m = importJSON(g, msg, origin, params);
		}
		else if("IMPORTYAML".equalsIgnoreCase(busserv))
		{
			m = importYAML(g, msg, origin, params);
		}
		else if("IMPORTADP".equalsIgnoreCase(busserv))
		{
			String adapter = (String)params.get("ADAPTER_NAME");
			m = importADP(g, adapter, msg, origin, params);
		}
		else if("IMPORTZIP".equalsIgnoreCase(busserv))
		{
			m = importZIP(g, msg, origin, null, new HashMap<String, String>());
		}
		else if("QUERY".equalsIgnoreCase(busserv))
		{
			m.setResultData(queryXML(g, msg));
		}
		else if("SERVICE".equalsIgnoreCase(busserv))
		{
			String ret = serviceXML(g, msg);
			m.setResultData(ret);
		}
		else if("EXPORTCSV".equalsIgnoreCase(busserv))
		{
			String objName = (String)params.get("OBJECT_NAME");
			m = exportCSV(g, objName, origin);
		}
		else if("EXPORTJSON".equalsIgnoreCase(busserv))
		{
			String objName = (String)params.get("OBJECT_NAME");
			m = exportJSON(g, objName, origin);
		}
		else if("EXPORTYAML".equalsIgnoreCase(busserv))
		{
			String objName = (String)params.get("OBJECT_NAME");
			m = exportYAML(g, objName, origin);
		}
		else if("SQLSCRIPT".equalsIgnoreCase(busserv))
		{
			String datasource = (String)params.get("DATASOURCE_NAME");
			m = runSQLScript(g, datasource, msg, origin, params);
		}
		else
			m.raiseError("SERVICE_UNKNOWN:"+busserv);
		return m;
	}

	/**
	 * Check login/password
	 */
	public boolean checkLoginPassword(String login, String password)
	{
		// Check existing user
		Grant sys = Grant.getSystemAdmin();

		// Escape quotes to keep the login as a plain SQL literal
		String sqlLogin = login != null ? login.replace("'", "''") : null;

		String sql = "select usr_password"+
					" from m_user"+
					" where usr_login = '"+sqlLogin+"'";

		if(sys.simpleQuery(sql).equals(HashPassword.hash(password, SystemParameters.getHashAlgorithm(), SystemParameters.getHashEncoding())))
			return true;

		// If not found : Check for login in System parameters
		sql	= "select sys_value"+
				" from m_system"+
				" where sys_code like 'EAI%'"+
				" and sys_value like '"+sqlLogin+":%'";

		String p[] = sys.simpleQuery(sql).split(":");
		return p.length==2 && p[1].equalsIgnoreCase(password);
	}

	/**
	 * Check authentication with the default interface type
	 * @param login Login
 	 * @param password Password
 	 * @param endpoint Endpoint hook
 	 * @return Authenticated grant or null if access denied
 	 * @throws Exception
	 */
	public Grant authenticate(String login, String password, int endpoint) throws Exception
	{
		return authenticate(login, password, endpoint, Globals.getInterfaceType());
	}

	/**
	 * Check authentication
	 * @param login Login
 	 * @param password Password
 	 * @param endpoint Endpoint hook
 	 * @param interfaceType Interface type
 	 * @return Authenticated grant or null if access denied
 	 * @throws Exception
	 */
	public Grant authenticate(String login, String password, int endpoint, Globals.InterfaceType interfaceType) throws Exception
	{
		if(!Tool.isEmpty(login) && !Tool.isEmpty(password))
		{
			Grant g = null;

			try
			{
				if(!checkLoginPassword(login, password))
					throw new Exception();

				if(m_grantCache.containsKey(login))
				{
					g = m_grantCache.get(login);
					g.setInterfaces(interfaceType);
				}
				else
				{
					g = new Grant();
					g.init(login, "IO_SESSION_"+login, endpoint, false, null, interfaceType, null, null);
					m_grantCache.put(login, g);
				}
			}
			catch(Exception e)
			{
				AppLog.log("ECORED0001", getClass(), "authenticate", "Unable authenticate user "+login, e, null);
				g = null;
			}

			return g;
		}
		return null;
	}

	/**
	 * Load XML data from file str (XML format) with control
	 * @param g User grant
	 * @param xml XML data
	 * @param origin Origin
	 * @return Result message
	 * @throws ImportException
	 */
	public Message importXML(Grant g, InputStream xml, String origin, String parser, Map<String, String> h) throws Exception, ImportException
	{
		String fileName = XMLSupervisor.genFileName("xml");
		Map<String, Object> p = new HashMap<String, Object>();
		if(parser != null) p.put("XML_PARSER", parser);
		return importData(fileName, xml, false, g, origin, null, null, p, h);
	}

	/**
	 * Load XML data from InputStream with control
	 * @param g User grant
	 * @param xml XML data as an optimized flow
	 * @param origin Origin
	 * @return Result message
	 * @throws ImportException
	 */
	public Message importXML(Grant g, FlowXML xml, String origin, Map<String, String> h) throws Exception, ImportException
	{
		return importXML(g, xml.getInputStream(), origin, null, h);
	}

	/**
	 * Load XML data from ZIP
	 * @param g User grant
	 * @param data ZIP data
	 * @param origin Origin
	 * @return Result message
	 * @throws ImportException
	 */
	public Message importZIP(Grant g, InputStream data, String origin, String parser, Map<String, String> h) throws Exception, ImportException
	{
		String fileName = XMLSupervisor.genFileName("zip");
		Map<String, Object> p = new HashMap<String, Object>();
		if(parser != null) p.put("XML_PARSER", parser);
		return importData(fileName, data, true, g, origin, null, null, p, h);
	}

	/**
	 * Load text data with an adapter
	 * @param g User grant
	 * @param adapter Hook
	 * @param msg Text data
	 * @param origin Origin
	 * @return Result message
	 * @throws ImportException
	 */
	public Message importADP(Grant g, String adapter, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException
	{
		String fileName = XMLSupervisor.genFileName("txt");
		return importData(fileName, msg, false, g, origin, adapter, null, params, new HashMap<String, String>());
	}

	private Message importData(String fileName, InputStream data, boolean zipped, Grant g, String origin, String adapter, String xspId, Map<String, Object> params, Map<String, String> h) throws Exception, ImportException
	{
		Message m = new Message();

		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		FlowXML in = null;
		Grant sys = Grant.getAdmin(g);
		XMLSupervisor xsp = getXMLSupervisor(sys);
		File dataFile = null;
		File adapterOut = null;
		
		try
		{
			// Do not register sub files without xspId (xspId != null when processing ZIP or SAX data)
			if(xsp != null && xspId == null)
			{
				String dataPath = sys.getTmpDir()+"/data_"+Tool.randomString(64);
				dataFile = new File(dataPath);
				FileTool.writeFile(data, dataFile);
				xspId = xsp.initTracking(fileName, dataFile, g.getLogin(), origin, adapter);
				data = new FileInputStream(dataFile);
			}

			// Adapters
			if(!Tool.isEmpty(adapter))
			{
				AppLog.log("ICOREIO001", Interface.class, "importData", "Applying adapter "+adapter+" to data, origin: "+origin, null, g);
				Adapter adp = new Adapter();
				char status = adp.applyAdapter(adapter, g, data, params, xspId, origin);
				data.close();
				adapterOut = adp.getOutput();
				File log = adp.getLogs();
				File err = adp.getErrors();
				String adpLog = log != null && log.exists() ? FileTool.readFile(log) : null;
				if(xsp != null) xsp.storeAdapterResult(xspId, adapterOut, log, err, status);
				if(adp.getType() == null)
				{
					m.raiseError("UNKOWN_ADAPTER:"+adapter);
				}
				else if(!Tool.isEmpty(adapterOut))
				{
					m = importData(null, new FileInputStream(adapterOut), false, g, origin, null, xspId, params, h);
				}
				else
				{
					m.put("xsp_id", xspId);
					m.put("h", h);
				}
				m.setAdapterLog(adpLog);
				return m;
			}

			String parser = params != null ? (String)params.get("XML_PARSER") : null;
			if(parser == null) parser = g.getParameter("XML_PARSER", "sax");

			if("dom".equals(parser))
			{
				AppLog.log("ICOREIO001", Interface.class, "importData", "Start loading data, origin: "+origin, null, g);
				try
				{
					if(zipped)
						in = new FlowXML(data);
					else if(!Tool.isEmpty(data))
						in = new FlowXML(data, origin);
					else
						// Create empty flow
						in = new FlowXML(false);
				}
				catch(Exception e)
				{
					String err = e.getMessage();
					if(err == null) err = e.toString();
					throw new ImportException(err);
				}
				finally
				{
					data.close();
					if(dataFile != null) dataFile.delete();
				}

				AppLog.log("ICOREIO001", Interface.class, "importData", "End loading data, origin: "+origin, null, g);

				Date effect = in.getEffectiveDate();
				if(xsp != null && effect != null) // Delayed import cases (ZIP with files that needs the full package to be applied)
				{
					xsp.forImport(xspId, effect);
					m.put("h", h);
					in.removeTempDir();
				}
				else
				{
					m = importXML(xsp, xspId, in, g, h);
				}
			}
			else if("sax".equals(parser))
			{
				AppLog.log("ICOREIO001", Interface.class, "importData", "Start scanning data, origin: "+origin, null, g);
				// Case ZIP file
				if(zipped)
				{
					// Create tmp dir
					String tmpdir = sys.getTmpDir()+"/zip-"+System.currentTimeMillis()+"-"+Tool.randomString(20);
					try
					{
						// Extract Zip Files
						File files[] = ZIPTool.extractXMLFiles(data, tmpdir);
						for(int i=0; files!=null && i<files.length; i++)
						{
							String name = files[i].getName();
							String path = tmpdir+"/"+name;
							AppLog.log("ICOREIO001", Interface.class, "importData", "scanning xml file: "+name+" from ZIP data", null, g);
							File f = new File(path);
							if(f.isFile())
							{
								m = importSAX(xsp, xspId, new FileInputStream(f), tmpdir, g, h);

								// Arret au premier flux KO
								if(!m.isOk())
									return m;
							}
						}
					}
					catch(Exception e)
					{
						String err = e.getMessage();
						if(err == null) err = e.toString();
						throw new ImportException(err);
					}
					finally
					{
						// Remove tmp dir
						FileTool.deleteFileOrDir(tmpdir);
					}
				}
				// Case simple XML
				else
				{
					m = importSAX(xsp, xspId, data, null, g, h);
				}
			}
			else
			{
				m.raiseError("Unknown parser: "+parser);
			}

			return m;
		}
		finally
		{
			if(dataFile != null) dataFile.delete();
			if(adapterOut!= null) adapterOut.delete();
		}
	}

	/**
	 * Load XML data from a FlowXML in memory
	 * @param g User grant
	 * @param in XML stream
	 * @return Result message
	 * @throws Exception
	 * @throws ImportException
	 */
	public Message importXML(XMLSupervisor xsp, String xspId, FlowXML in, Grant g, Map<String, String> h) throws Exception, ImportException
	{
		Date begin = new Date();
		char status = 'T';
		boolean rollback = false;
		String tmp = g.getTmpDir()+"/importxml_"+Tool.randomString(64);
		File log = new File(tmp+".log");
		PrintWriter outLog = new PrintWriter(log);
		File err = new File(tmp+".err");
		PrintWriter outErr = new PrintWriter(err);

		// Verbose logs
		AppLog.log(g, outLog, "ICOREIO001", 0, "Start import:");
		AppLog.log(g, outLog, "ICOREIO001", 0, "  User: "+g.getLogin());
		AppLog.log(g, outLog, "ICOREIO001", 0, "  XMLSupervisor: "+xspId);

		// Authorizes link creation
		boolean bAdmin = g.hasResponsibility(Globals.getAdminGroup());
		if(bAdmin)
		{
			// Add link grants
			g.addAccessCreate("Link");
			g.addAccessDelete("Link");
		}

		Message m = new Message();
		boolean directTran = g.getBooleanParameter("DIRECT_TRANSACTION", false);
		
		try
		{
			if(xsp != null) xsp.inProgress(xspId);

			if(in.getClearCache() != null && ("before".equals(in.getClearCache()) || "both".equals(in.getClearCache())))
				g.clearCache(true, true, 0);
			
			if(in.isAtomic())
			{
				// Verbose logs
				AppLog.log(g, outLog, "ICOREIO001", 0, "BEGIN TRANSACTION");
				// DIRECT_TRANSACTION: bypass implicit commits in insert and update methods
				g.setParameter("DIRECT_TRANSACTION", "yes");
			}
			else
			{
				// Verbose logs
				AppLog.log(g, outLog, "ICOREIO001", 0, "AUTO COMMIT");
				g.setParameter("DIRECT_TRANSACTION", "no");
			}
			
			String diff = g.getParameter("_IMPORT_MODULE_");
			
			for(int i=0; i<in.getObjects().size(); i++)
			{
				ObjectXML o = in.getObjects().get(i);
				// Get external resources in origin directory or, if not filled, default to temporary import dir of the XML itself
				String docdir = in.getExternalDir() == null ? in.getTempDir() : in.getExternalDir();
				StringWriter localWriter = new StringWriter();
				PrintWriter localLog = new PrintWriter(localWriter);
				boolean ok = importObject(g, o, h, localLog, outErr, docdir);
				localLog.close();
				String local = localWriter.toString();
				if(ok)
				{
					AppLog.log("DCOREIO001", Interface.class, "importXML", "result = "+local, null, g);
					AppLog.log("ICOREIO001", Interface.class, "importObject", "Import object "+o.getName()+", status = OK", null, g);
				}
				else
					AppLog.log("ECOREIO001", Interface.class, "importXML", "Import object "+o.getName()+", status = KO"+"\n"+"result = "+local, null, g);
				outLog.print(local);
				if(!ok)
				{
					status = 'E';
					if(!in.isAtomic())
					{
						// Best effort: continue even in case of error
						// But still acknowledge that there was an error (error status and logs)
						continue;
					}
					else
						break;
				}
			}
			if("diff".equals(diff)) {
				AppLog.info(Interface.class, "importXML", "Import: diff requested...", g);
				if(status == 'T')
					moduleDelete(g, h, outLog);
				else AppLog.error(Interface.class, "importXML", "Import contains errors: diff is aborted to preserve the previous configuration. Fix the module and re-import.", null, g);
			}
		}
		catch(Exception e)
		{
			AppLog.log(g, outLog, "ECOREIO001", 0, "Import error "+e.getMessage());
			status = 'E';
		}
		finally
		{
			g.setParameter("DIRECT_TRANSACTION", Boolean.valueOf(directTran));
			if(in.isAtomic())
			{
				if(status == 'T')
				{
					// Verbose logs
					AppLog.log(g, outLog, "ICOREIO001", 0, "COMMIT TRANSACTION");
				}
				else
				{
					rollback = true;

					// Verbose logs
					AppLog.log(g, outLog, "ICOREIO001", 0, "ROLLBACK TRANSACTION");
				}
			}

			if(in.getClearCache() != null && ("after".equals(in.getClearCache()) || "both".equals(in.getClearCache())))
				g.clearCache(true, true, 0);
			
			in.removeTempDir();

			Date end = new Date();
			double time = (end.getTime() - begin.getTime()) / 1000.0;
			String label = status == 'T' ? "OK" : "KO";

			// Verbose logs
			AppLog.log(g, outLog, "ICOREIO001", 0, "Close import:");
			AppLog.log(g, outLog, "ICOREIO001", 0, "  Status: "+label);
			AppLog.log(g, outLog, "ICOREIO001", 0, "  Time(sec): "+time);

			m.setResultLog("Status: "+label+"\nTime: "+time+"s");
            outLog.close();
			outErr.close();
			m.put("xsp_id", xspId);
			m.put("h", h);

			if(status == 'E')
			{
				m.raiseError("Error in import XML, see logs for details");
			}
			if(xsp != null) 
				xsp.closeTracking(xspId, status, log, err);

			if(bAdmin)
			{
				// Remove link grants
				g.delAccessCreate("Link");
				g.delAccessDelete("Link");
			}
		}

		if(rollback)
			throw new ImportException(m);

		return m;
	}

	/**
	 * Load XML data with SAX parser
	 * @param g Grant
	 * @param in Stream containing Data
	 * @param docdir Directory containing external resources
	 * @param origin To identify logs
	 */
	public Message importSAX(Grant g, InputStream in, String docdir, String origin, Map<String, String> h)
	{
		Message m = new Message();

		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		synchronized(g)
		{
			Grant sys = Grant.getAdmin(g);
			XMLSupervisor xsp = getXMLSupervisor(sys);
			File dataFile = null;
			String xspId = null;
			try
			{
				String fileName = XMLSupervisor.genFileName("xml");

				String dataPath = sys.getTmpDir()+"/datasax_"+Tool.randomString(64);
				dataFile = new File(dataPath);
				FileTool.writeFile(in, dataFile);

				if(xsp != null) 
					xspId = xsp.initTracking(fileName, dataFile, g.getLogin(), origin, null);
				in = new FileInputStream(dataFile);

				return importSAX(xsp, xspId, in, docdir, g, h);
			}
			catch(Exception e)
			{
				AppLog.log("WCOREIO001", Interface.class, "importSAX", "Unable to get supervisor", null, g);
				m.raiseFatal("Unable to start import: "+e.getMessage());
				return m;
			}
			finally
			{
				if(dataFile != null)
					dataFile.delete();
			}
		}
	}

	/**
	 * Load XML data with SAX parser
	 * @param xsp XML supervisor
	 * @param xspId XML supervisor tracking id
	 * @param in Stream containing Data
	 * @param docdir Directory containing external resources
	 * @param g Grant
	 */
	public Message importSAX(XMLSupervisor xsp, String xspId, InputStream in, String docdir, Grant g, Map<String, String> h) throws Exception, ImportException
	{
		Message m = new Message();

		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		// Without a supervisor object the imports are serialized on the class instead
		synchronized(xsp != null ? xsp : Interface.class)
		{
			Date begin = new Date();
			boolean rollback = false;

			String tmp = g.getTmpDir()+"/importsax_"+Tool.randomString(64);
			File log = new File(tmp+".log");
			OutputStream outLog = new FileOutputStream(log);
			File err = new File(tmp+".err");
			OutputStream outErr = new FileOutputStream(err);
			PrintWriter logWriter = null;

			SAXImportXML adp = new SAXImportXML(docdir, h);
	
			try
			{
				adp.init("SAXImportXML", g, in, null, outErr, outLog, null, xspId, "ImportXML");

				logWriter = adp.getLogWriter();

				// Verbose logs
				AppLog.log(g, logWriter, "ICOREIO001", 0, "Start import SAX:");
				AppLog.log(g, logWriter, "ICOREIO001", 0, "  User: "+g.getLogin());
				AppLog.log(g, logWriter, "ICOREIO001", 0, "  XMLSupervisor: "+xspId);

				if(xsp != null) 
					xsp.inProgress(xspId);

				adp.process();
			}
			catch(Exception e)
			{
				AppLog.log(g, logWriter, "ECOREIO001", 0, "Import error "+e.getMessage());
				adp.setStatus('E');
			}
			finally
			{
				char status = adp.getStatus();

				if(adp.isAtomic())
				{
					if(status == 'T')
					{
						// Verbose logs
						AppLog.log(g, logWriter, "ICOREIO001", 0, "COMMIT TRANSACTION");
					}
					else
					{
						rollback = true;

						// Verbose logs
						AppLog.log(g, logWriter, "ICOREIO001", 0, "ROLLBACK TRANSACTION");
					}
				}

				Date end = new Date();
				double time = (end.getTime()-begin.getTime()) / 1000.0;
				String label = (status == 'T') ? "OK" : "KO";
	
				AppLog.log(g, logWriter, "ICOREIO001", 0, "Close import SAX:");
				AppLog.log(g, logWriter, "ICOREIO001", 0, "  Status: "+label);
				AppLog.log(g, logWriter, "ICOREIO001", 0, "  Time(sec): "+time);
	
				m.setResultLog("Status: "+label+"\nTime: "+time+"s");

				adp.close();

				outLog.close();
				outErr.close();
				m.put("xsp_id", xspId);
				m.put("h", h);

				if(status == 'E')
				{
					m.raiseError("Error in import XML, see logs for details");
				}
	
				if(xsp != null) xsp.closeTracking(xspId, status, log, err);
			}

			if(rollback)
				throw new ImportException(m);
		}

		return m;
	}

	/**
	 * Check if an adapter data exists for name
	 * @param name Name
	 * @return True if adapter exists
	 */
	private boolean adapterExists(String name)
	{
		try
		{
			return Tool.parseInt(simpleQuery(null, null, "select count(*) from m_adapter where adp_name='"+name+"'"), 0)>0;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Import data from CSV
	 * @param g User grant
	 * @param object Object name
	 * @param in CSV data
	 * @param origin Origin
	 * @return Result message
	 * @throws ImportException
	 */
	public Message importCSV(Grant g, String object, InputStream in, String origin, Map<String, Object> params) throws Exception, ImportException
	{
		Message m = new Message();

		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		if(Tool.isEmpty(object))
		{
			m.raiseError("No object name.");
			return m;
		}

		if(!g.accessObject(object))
		{
			m.raiseError("Object "+object+" not granted.");
			return m;
		}

		// Standard adapter
		if(!adapterExists("CSVAdapter")) throw new Exception("Unable to find standard CSV adapter for name: CSVAdapter");
		String fileName = XMLSupervisor.genFileName("csv");
		if(params == null) params = new HashMap<String, Object>();
		params.put("OBJECT_NAME", object);
		return importData(fileName, in, false, g, origin, "CSVAdapter", null, params, new HashMap<String, String>());
	}
	
	/**
	 * Export data to CSV
	 * @param g User grant
	 * @param object Object name
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 * @deprecated @see {@link #exportCSV(Grant, String, String)}
	 */
	@Deprecated
	public Message exportCSV(Grant g, String object, Message msg, String origin) throws Exception
	{
		AppLog.deprecation(getClass(), "exportCSV", "exportCSV", true);
		return exportCSV(g, object, origin);
	}
	
	/**
	 * Export data to CSV
	 * @param g User grant
	 * @param object Object name
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 */
	public Message exportCSV(Grant g, String object, String origin) throws Exception
	{
		try
		{
			if(g == null) throw new Exception("Not authenticated");
			if(Tool.isEmpty(object)) throw new Exception("Error exporting CSV: Object "+object+" unknown");
			if(!g.accessObject(object)) throw new Exception("Object "+object+" not granted");

			ObjectDB obj = getObject(object, g);
			List<String[]> res = obj.search(false);

			String csv = CSVTool.objectToCSV(obj, res, "full", ";", null, true);
			Message m = new Message();
			m.setResultData(csv);
			return m;
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "exportCSV", e.getMessage(), null, g);
			Message m = new Message();
			m.raiseError(e);
			return m;
		}
	}
	
	/**
	 * Import data in JSON format
	 * @param g User grant
	 * @param msg Input data
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 * @throws ImportException
	 */
	public Message importJSON(Grant g, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException
	{
		try
		{
			if(g == null) throw new Exception("Not authenticated");

			// Standard adapter
			if(!adapterExists("JSONAdapter")) throw new Exception("Unable to find standard JSON adapter for name: JSONAdapter");
			String fileName = XMLSupervisor.genFileName("json");
			return importData(fileName, msg, false, g, origin, "JSONAdapter", null, params, new HashMap<String, String>());
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "importJSON", e.getMessage(), null, g);
			Message m = new Message();
			m.raiseError(e);
			return m;
		}
	}
	
	/**
	 * Export data in JSON format
	 * @param g User grant
	 * @param object Object name
	 * @param msg Action data or null if not needed
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 * @deprecated @see {@link Interface#exportJSON(Grant, String, String)}
	 */
	@Deprecated
	public Message exportJSON(Grant g, String object, Message msg, String origin) throws Exception
	{
		AppLog.deprecation(getClass(), "exportJSON", "exportJSON", true);
		return exportJSON(g, object, origin);
	}
	
	/**
	 * Export data in JSON format
	 * @param g User grant
	 * @param object Object name
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 */
	public Message exportJSON(Grant g, String object, String origin) throws Exception
	{
		try
		{
			if(g == null) throw new Exception("Not authenticated");
			if(Tool.isEmpty(object)) throw new Exception("Error exporting JSON: Object "+object+" unknown");
			if(!g.accessObject(object)) throw new Exception("Object "+object+" not granted");

			ObjectDB obj = getObject(object, g);
			List<String[]> res = obj.search(false);

			String json = JSONTool.listToJson(obj, res, new Parameters.InlineParam(true, true, true), 16, null, false, false, false, null);
			Message m = new Message();
			m.setResultData(json);
			return m;
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "exportJSON", e.getMessage(), null, g);
			Message m = new Message();
			m.raiseError(e);
			return m;
		}
	}
	
	/**
	 * Import data in YAML format
	 * @param g User grant
	 * @param msg Input data
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 * @throws ImportException
	 */
	public Message importYAML(Grant g, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException
	{
		try
		{
			if(g == null) throw new Exception("Not authenticated");

			// Standard adapter
			if(!adapterExists("YAMLAdapter")) throw new Exception("Unable to find standard YAML adapter for name: YAMLAdapter");
			String fileName = XMLSupervisor.genFileName("yaml");
			return importData(fileName, msg, false, g, origin, "YAMLAdapter", null, params, new HashMap<String, String>());
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "importYAML", e.getMessage(), null, g);
			Message m = new Message();
			m.raiseError(e);
			return m;
		}
	}

	/**
	 * Export data in YAML format
	 * @param g User grant
	 * @param object Object name
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 */
	public Message exportYAML(Grant g, String object, String origin) throws Exception
	{
		try
		{
			if(g == null) throw new Exception("Not authenticated");
			if(Tool.isEmpty(object)) throw new Exception("Error exporting YAML: Object "+object+" unknown");
			if(!g.accessObject(object)) throw new Exception("Object "+object+" not granted");

			ObjectDB obj = getObject(object, g);
			List<String[]> res = obj.search(false);

			String yaml = JSONTool.toYAML(JSONTool.listToJson(obj, res, new Parameters.InlineParam(true, true, true), 16, null, false, false, false, null));
			Message m = new Message();
			m.setResultData(yaml);
			return m;
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "exportYAML", e.getMessage(), null, g);
			Message m = new Message();
			m.raiseError(e);
			return m;
		}
	}

	/**
	 * SQL script.
	 * @param g User grant
	 * @param datasource (optionnal, may be null)
	 * @param msg Input data
	 * @param origin Origin
	 * @return Result message
	 * @throws Exception
	 * @throws ImportException
	 **/
	public Message runSQLScript(Grant g, String datasource, InputStream msg, String origin, Map<String, Object> params) throws Exception, ImportException
	{
		try
		{
			if(g == null)
				throw new Exception("Not authenticated");
			if(!g.hasResponsibility(Globals.getAdminGroup()) && !g.accessObject("DBAccess"))
				throw new Exception("SQL script service is not granted to user "+g.getLogin());
			if(!adapterExists("SQLScript")) throw new Exception("Unable to find standard SQL adapter for name: SQLScript");
			String fileName = XMLSupervisor.genFileName("sql");
			if (!Tool.isEmpty(datasource))
			{
				if (params == null) params = new HashMap<String, Object>();
				params.put("DATASOURCE_NAME", datasource);
			}
			return importData(fileName, msg, false, g, origin, "SQLScript", null, params, new HashMap<String, String>());
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "runSQLScript", e.getMessage(), null, g);
			Message m = new Message();
			m.raiseError(e);
			return m;
		}
	}


	/**
	 * Import module XML or ZIP 
	 * @param g Grant, must have the system admin rights.
	 * @param name Module name.
	 * @param version Module version.
	 * @param in XML or ZIP inputstream.
	 * @param zip If false the inputstream contains XML, if true the inputstream contains a ZIP.
	 * @param diff If true, the module data but not present in the newly imported module is erased from base.
	 * @return Result message 
	 */
	public Message importModule(Grant g, String name, String version, InputStream in,
			boolean zip, boolean diff) throws Exception
	{
		Message m = null;

        try
        {
			if(g == null)
				throw new Exception("Not authenticated");
			if(!g.hasResponsibility(Globals.getAdminGroup()))
				throw new Exception("Import module service is not granted to user "+g.getLogin());

			if(Tool.isEmpty(name))
				throw new Exception("No module name");

			String idModule = null;
			if(version == null) version = "0.1";

			Module module = (Module)getObject("Module", g);
			module.resetFilters();
			module.setFieldFilter("mdl_name", name);
			List<String[]> v = module.search();
			if(!v.isEmpty())
			{
				idModule = v.get(0)[0];
				if(module.select(idModule))
				{
					module.setFieldValue("mdl_version", version);
					module.update();
				}
			}
			else
			{
				module.resetValues(true, ObjectField.DEFAULT_ROW_ID);
				module.setFieldValue("mdl_name", name);
				module.setFieldValue("mdl_version", version);
				String err = module.create();
				if(err != null)
					throw new Exception("Error creating module ("+err+")");
				idModule = module.getRowId();
			}

			Map<String, String> h = diff ? moduleContent(g, idModule) : null;
			g.setParameter("_IMPORT_MODULE_", diff ? "diff" : "upsert");

			if(zip)
				m = importZIP(g, in, "Import module: "+name, null, h);
			else
				m = importXML(g, in, "Import module: "+name, null, h);
			
			g.removeParameter("_IMPORT_MODULE_");

			if(m == null || !m.isOk())
				throw new Exception("Error importing module "+name+(m != null ? ": "+m.getError(): ""));

			module.moduleHistorize(idModule, null, null);
		}
        catch(Exception e)
        {
			AppLog.error(getClass(), "importModule", "Module: "+name+": "+e.getMessage(), null, g);
            if(m == null) m = new Message();
			m.raiseError(e);
			return m;
		}
		
		return m;
	}

	/**
	 * Returns module content (used for diff-based synchronization)
	 * @param h the map to fill with object link
	 * @param repository the object to scan for module objects
	 * @param g the grant to use for searches
	 * @param id module identifier
	 */
	private void moduleContentRep(Map<String, String> h, String[] repository, Grant g, String id)
		throws Exception
	{
		g = Grant.getAdmin(g);
		for(int i=0; i<repository.length; i++)
		{
			ObjectDB o = getObject(repository[i], g);
			synchronized(o)
			{
				ObjectField row_module_id = o.getField("row_module_id", false);
				if(row_module_id != null)
				{
					o.resetFilters();
					// the spec a hook set (e.g. User's, hiding the system user) is put back after the search
					String spec = o.getSearchSpec();
                    o.setSearchSpec(o.getDefaultSearchSpec());
					row_module_id.setFilter(id);
					List<String[]> v = o.search(false);
					o.setSearchSpec(spec);
					for(int j=0; v!=null && j<v.size(); j++)
					{
						String key = o.getName()+":"+v.get(j)[0];
						h.put(key, StringIntern.NO);
					}
				}
			}
		}
	}

	/**
	 * Returns module content (used for diff-based synchronization)
	 * @param id module identifier
	 */
	public Map<String, String> moduleContent(Grant g, String id) throws Exception
	{
		Map<String, String> h = new HashMap<String, String>();
		moduleContentRep(h, Module.getRepository(), g, id);
		return h;
	}

	/**
	 * Delete all imported objects which are in the h map and not already processed, anonym version
	 * @param g the grant to use for searches and deletes
	 * @param h the map containing object link and a boolean which indicates if has been re-imported ('Y' if imported, 'N' not)
	 */
	public void moduleDelete(Grant g, Map<String, String> h) throws Exception
	{
		moduleDelete(g, h, null);
	}

	/**
	 * Delete all imported objects which are in hash h and not already processed
	 * @param g the grant to use for searches and deletes
	 * @param h the map containing object link and a boolean which indicates if has been re-imported ('Y' if imported, 'N' not)
	 * @param log if not null a message is logged on this log init if an object is deleted
	 */
	public static void moduleDelete(Grant g, Map<String, String> h, PrintWriter log) throws Exception
	{
		if(Tool.isEmpty(h)) return;
		
		int n = 0;
		g = Grant.getAdmin(g);
		for(Map.Entry<String, String> entry : h.entrySet())
		{
			String key = entry.getKey();
			if(entry.getValue().equals(StringIntern.NO))
			{
				String arg[] = key.split(":");
				String obj = arg[0];
				String id = arg[1];

	            if("Link".equals(obj))
	            	continue; // Not managed by import

				ObjectDB o = getObject(obj, g);
				synchronized(o)
				{
					o.resetFilters();
					if(o.select(id))
					{
						String msg = "Delete obsolete object "+obj+" id="+id+" key="+o.getUserKeyLabel(null);
						AppLog.info(Interface.class, "moduleDelete", msg, g);
						if(log!=null) log.println("Module diff: "+msg);
						String err = o.delete();
						if(err != null && Message.isError(err))
							AppLog.error(Interface.class, "moduleDelete", "Delete error: "+err, null, g);
						else n++;
					}
				}
			}
		}

		String msg = "Module diff: "+n+" obsolete object(s) deleted."; 
		if(log!=null) log.println(msg);
		AppLog.info(Interface.class, "moduleDelete", "Module diff: "+n+" obsolete object(s) deleted.", g);
	}

	/**
	 * Delete the module
	 * @param g the grant to use for deletes
	 * @param module Module name
	 * @return only message error
	 */
	public Message deleteModule(Grant g, String module) throws Exception
	{
		Message m = new Message();
		boolean b = false;

        try
        {
			if(g == null)
				throw new Exception("Not authenticated");
			if(!g.hasResponsibility(Globals.getAdminGroup()))
				throw new Exception(Globals.getAdminGroup()+" is not granted to user "+g.getLogin());

			b = g.accessDelete("Module");
			if(!b) g.addAccessDelete("Module");

			Module mdl = (Module)getObject("Module", g);
			mdl.resetFilters();
			mdl.setFieldFilter("mdl_name", module);
			List<String[]> v = mdl.search();
			
			if(v.isEmpty() || !mdl.select(v.get(0)[0])) throw new Exception("Not found");
			String err = mdl.delete();
			if(!Tool.isEmpty(err)) throw new Exception(err);			
		}
        catch(Exception e)
        {
			AppLog.error(getClass(), "deleteModule", "Module: "+module+": "+e.getMessage(), null, g);
			m.raiseError(e);
			return m;
		}
        finally
        {
			if(!b && g!=null) g.delAccessDelete("Module");
		}
		
		return m;
	}
	/**
	 * Process QUERY
	 * @param g User grant
	 * @param msg Input stream
	 * @return Output message
	 */
	private String queryXML(Grant g, InputStream msg)
	{
		FlowXML flowOut = new FlowXML(false);
		try
		{
			FlowXML flowIn = new FlowXML(msg, "queryXML");

			for(int i=0; flowIn != null && i<flowIn.getObjects().size(); i++)
			{
				ObjectXML o = flowIn.getObjects().get(i);
				String err = queryObject(g, o, flowOut);
				if(err != null)
					return err;
			}
		}
		catch(Exception e)
		{
			return AppLog.format('E', 0, "Query error: "+e.getMessage());
		}

		return flowOut.toString();
	}

	/**
	 * Process SERVICE
	 * @param g User grant
	 * @param msg Input stream
	 * @return Output message
	 * @throws ActionException
	 */
	private String serviceXML(Grant g, InputStream msg) throws ActionException
	{
		String ret = "";
		try
		{
			FlowXML flowIn = new FlowXML(msg, "serviceXML");
	
			for(int i=0; flowIn!= null && i<flowIn.getObjects().size(); i++)
			{
				ObjectXML o = flowIn.getObjects().get(i);
				ret = ret + serviceObject(g, o);
			}
		}
		catch(ActionException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			return AppLog.format('E', 0, "Service error: "+e.getMessage());
		}
	
		return ret;
	}

	/**
	 * Process action for one object
	 * @param g User grant
	 * @param oxml ObjectXML
	 * @param h Map
	 * @param outLog The outputStream where logs have to be written.
	 * @param outSrc The outputStream where the DataXML that cause an error have to be written
	 * WARNING: meant to be used for DataXML handled one by one (SAX use)
	 * @param docdir Directory containing external doc
	 * @return true if successfully processed
	 */
	public static boolean importObject(Grant g, ObjectXML oxml, Map<String,String> h,
									   PrintWriter outLog, PrintWriter outSrc, String docdir)
	{
		boolean isOk = true;
		String name = oxml.getName();
		String action = oxml.getAction();
		List<DataXML> vdata = oxml.getData();
		boolean crud[] = null;

		if(g.getParameter("_GRANT_ALL_")!=null) crud = g.changeAccess(name, true, true, true, true);

		try
		{
			if(!g.accessObject(name))
			{
				String err = "Access denied for user "+g.getLogin()+" to object "+name;
				AppLog.log(g, outLog, "FCOREIO001", 0, err);
				isOk = false;
			}
			else
			{
				ObjectDB o = getObject(name, g);
	
				// If no Data but Action, invoke action ; else treat Data ...
				if(!Tool.isEmpty(action) && vdata.isEmpty() && g.accessAction(name, action))
				{
					Action a = g.getAction(name, action);
					// If not enabled : don't execute
					if(a.isEnabled() && a.isListVisible())
					{
						try
						{
							AppLog.log(g, outLog, "ICOREIO001", 0, "  Invoke action: "+action);
							String s = o.invokeAction(g.getAction(name, action));
							AppLog.log(g, outLog, "ICOREIO001", 0, "  Result: "+(s==null ? "[]" : "["+s+"]"));
						}
						catch(Exception e)
						{
							AppLog.log(g, outLog, "ECOREIO001", 0, "Action invocation error for action "+action+": "+e.getMessage());
							isOk = false;
						}
					}
					else
					{
						AppLog.log(g, outLog, "ECOREIO001", 0, "Access denied to action "+action+" on list for object "+name);
						isOk = false;
					}
				}
				else
				{
					// For each data provided
					for(int d=0; d<vdata.size(); d++)
					{
						if(!importDataXML(vdata.get(d), o, g, oxml, h, outLog, outSrc, docdir)) isOk = false;
					}
				}
			}
		}
		finally
		{
			if(crud != null) g.changeAccess(name, crud);
		}
		
		return isOk;
	}

	/**
	 * Process action for one object
	 * @param g User grant
	 * @param oxml ObjectXML
	 * @param h Map
	 * @param outLog The outputStream where logs have to be written.
	 * @param outSrc The outputStream where the DataXML that cause an error have to be written
	 * WARNING: meant to be used for DataXML handled one by one (SAX use)
	 * @param docdir Directory containing external doc
	 * @return true if successfully processed
	 */
	public static boolean importDataXML(DataXML data, ObjectDB o, Grant g, ObjectXML oxml,
	                                    Map<String,String> h, PrintWriter outLog, PrintWriter outSrc,
										String docdir)
	{
		boolean innerError = false, existBypass = false;
	    ObjectField rowIdField = o.getRowIdField();
		String rowIdName = rowIdField.getName(), name = oxml.getName(), action = oxml.getAction();
		Map<String,Parameters.DocParam> fieldDoc = new HashMap<>();
        List<String> fkErrors;

		AppLog.log(g, outLog, "ICOREIO001", 0, "Start import object "+name+":");

		o.resetValues(true);
		o.setRowId("");
		o.resetRequireds();

		String err = "";
		for(int i=0; i<data.getTags().size(); i++)
		{
			TagXML t = data.getTags().get(i);
			ObjectField f = o.getInput(t.getTag(), false);

			importField(g, o, f, t, outLog, docdir, fieldDoc);
		}

		if(!innerError)
		{
			try
			{
				err = o.preImport();
				innerError = (err != null && err.length() > 0 && Message.isError(err));
			}
			catch(Exception e)
			{
				innerError = true;
				err = e.getMessage();
			}

			if(innerError)
			{
				AppLog.log(g, outLog, "ECOREIO001", 0, "Error in preImport hook for object "+o.getName()+": "+err);
			}
		}

		if(!innerError)
		{
			// Complete foreign keys if empty and new
			fkErrors = o.completeForeignKeys();
			if(!innerError && o.isNew())
			{
				for(int i=0; fkErrors!=null && i<fkErrors.size(); i++)
					AppLog.log(g, outLog, "WCOREIO001", 0, fkErrors.get(i));
			}

			String idFound = o.searchRowId(ObjectField.DEFAULT_ROW_ID);
			if(idFound==null) idFound = "";

			if(h!=null && idFound.length()>0) h.put(o.getName()+":"+idFound, StringIntern.YES);

			// Add specific verification for rowId

			if(rowIdField.getValue().length()>0 && idFound.length()>0)
			{
				if(!rowIdField.getValue().equals(idFound))
				{
					err = "Object "+o.getName()+" conflict: Id sent:"+rowIdField.getValue()+", Id found:"+idFound;
					AppLog.log(g, outLog, "ECOREIO001", 0, err);
					innerError = true;
				}
				else
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Found internal key "+rowIdName+" = "+idFound);
			}
			else if(rowIdField.getValue().length() == 0 && idFound.length() == 0)
			{
				rowIdField.setValue(ObjectField.DEFAULT_ROW_ID);
				rowIdField.setOldValue("");
				AppLog.log(g, outLog, "ICOREIO001", 0, "  New record key "+rowIdName);
			}
			else if(rowIdField.getValue().length() == 0 && idFound.length() > 0)
			{
				rowIdField.setValue(idFound);
				AppLog.log(g, outLog, "ICOREIO001", 0, "  Found internal key "+rowIdName+" = "+idFound);
			}
			else
			{
				AppLog.log(g, outLog, "ICOREIO001", 0, "  Requested key "+rowIdName+" = "+rowIdField.getValue());
				if("UPSERT".equalsIgnoreCase(action))
				{
					String count = Grant.getSystemAdmin().simpleQuery("select count("+rowIdField.getDBName()+") from "+o.getTable()+" where "+rowIdField.getDBName()+"='"+rowIdField.getValue().replace("'", "''")+"'");
					action = Tool.parseInt(count, 0) == 0 ? "INSERT" : "UPDATE";
				}
			}

			// Select if just in update
			if(!innerError && !o.isNew() && o.select(rowIdField.getValue()))
			{
				for(int i=0; i<data.getTags().size(); i++)
				{
					TagXML t = data.getTags().get(i);
					ObjectField f = o.getInput(t.getTag(), false);
					if(f!=null && fieldDoc.get(f.getInput())!=null)
					{
						// Field with document => save again
						f.setValue(ObjectField.DEFAULT_ROW_ID);
					}
					else if(f!=null && !Tool.isTimestampField(f.getName()))
					{
						// if select, populate fields !
						f.setValue(t.getValue());
					}
				}

				fkErrors = o.completeForeignKeys();
				for(int i=0; fkErrors!=null && i<fkErrors.size(); i++)
					AppLog.log(g, outLog, "WCOREIO001", 0, fkErrors.get(i));
			}

			// Init javascript list display
			ObjectCore.initLists(o, false);

			if("UPSERT".equalsIgnoreCase(action))
				action = rowIdField.getValue().equals(ObjectField.DEFAULT_ROW_ID) ? "INSERT" : "UPDATE";

			AppLog.log(g, outLog, "ICOREIO001", 0, "  Action: "+action);

			err = "";

			if (!innerError)
			{
				if("INSERT".equalsIgnoreCase(action))
				{
					if(!g.accessCreate(name))
					{
						AppLog.log(g, outLog, "ECOREIO001", 0, "No create right for object "+name);
						innerError = true;
					}
				}
				else if("UPDATE".equalsIgnoreCase(action))
				{
					if(!g.accessUpdate(name))
					{
						AppLog.log(g, outLog, "ECOREIO001", 0, "No update right grant for object "+name);
						innerError = true;
					}
				}
				else if("DELETE".equalsIgnoreCase(action))
				{
					if(!g.accessDelete(name))
					{
						AppLog.log(g, outLog, "ECOREIO001", 0, "No delete grant for object "+name);
						innerError = true;
					}
				}
				else if(!Tool.isEmpty(action))
				{
					if(!g.accessAction(name, action))
					{
						AppLog.log(g, outLog, "ECOREIO001", 0, "No right on action "+action+" for items of object "+name);
						innerError = true;
					}
					else
					{
						Action a = g.getAction(name, action);
						// If not enabled : don't execute
						if(!a.isEnabled() || (!a.isFormVisible() && !a.isListItemVisible()))
						{
							AppLog.log(g, outLog, "ECOREIO001", 0, "Action "+action+" is not available for items of object "+name);
							innerError = true;
						}
					}
				}
			}

			String ifExists = oxml.getIfExists();
			if("INSERT".equalsIgnoreCase(action) && idFound.length()>0)
			{
				if(ObjectXML.IF_NOT_EXISTS.equals(ifExists))
				{
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Insert if not exists: found id "+idFound+", bypass this action.");
					existBypass = true;
				}
				else
				{
					AppLog.log(g, outLog, "ECOREIO001", 0, "  Found id "+idFound+", duplicate key.");
					innerError = true;
				}
			}
			else if("UPDATE".equalsIgnoreCase(action) && idFound.length()==0)
			{
				if(ObjectXML.IF_EXISTS.equals(ifExists))
				{
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Update if exists: not found, bypass this action.");
					existBypass = true;
				}
				else
				{
					AppLog.log(g, outLog, "ECOREIO001", 0, "  No row found.");
					innerError = true;
				}
			}
			else if("DELETE".equalsIgnoreCase(action) && idFound.length()==0)
			{
				if(ObjectXML.IF_EXISTS.equals(ifExists))
				{
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Delete if exists: not found, bypass this action.");
					existBypass = true;
				}
				else
				{
					AppLog.log(g, outLog, "ECOREIO001", 0, "  No row found.");
					innerError = true;
				}
			}

			if(!innerError && !existBypass && ("INSERT".equalsIgnoreCase(action) || "UPDATE".equalsIgnoreCase(action)))
			{
				// Save the record if no error
				// Force action only for Insert or Update

				err = "";
				List<String> errors = Message.getErrors(o.validate());
				for(int j=0; errors!=null && j<errors.size(); j++)
					err += "["+errors.get(j)+"]";

				if(err.length()>0)
				{
					AppLog.log(g, outLog, "ECOREIO001", 0, "Validation error: "+err);
					innerError = true;
				}
				else
				{
					String r = o.save();
					if(r!=null && r.length()>0 && Message.isError(r))
					{
						AppLog.log(g, outLog, "ICOREIO001", 0, "Error SAVE: ["+r+"]");
						innerError = true;
					}
					else
					{
						// import files if no error
						if(!importFiles(o, fieldDoc, docdir, outLog))
						{
							AppLog.log(g, outLog, "ECOREIO001", 0, "Error SAVE: import files");
							innerError = true;
						}
						else
							AppLog.log(g, outLog, "ICOREIO001", 0, "  Save ok.");
					}
				}
			}
			else if(!innerError && !existBypass && "DELETE".equalsIgnoreCase(action))
			{
				// Simple delete
				String r = o.delete();
				if(r!=null && r.length()>0 && Message.isError(r))
				{
					AppLog.log(g, outLog, "ECOREIO001", 0, "Error delete: ["+r+"]");
					innerError = true;
				}
				else
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Delete ok.");
			}
			else if(!innerError && !existBypass && !"INSERT".equalsIgnoreCase(action) && !"UPDATE".equalsIgnoreCase(action) && !"DELETE".equalsIgnoreCase(action))
			{
				try
				{
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Invoke action: "+action);
					String s = o.invokeAction(g.getAction(name, action));
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Result: "+(s==null ? "[]" : "["+s+"]"));
				}
				catch(Exception e)
				{
					AppLog.log(g, outLog, "ECOREIO001", 0, "Action invocation error for action "+action+": "+e.getMessage());
					innerError = true;
				}
			}
		}

		if(!innerError && !existBypass)
		{
			try
			{
				err = o.postImport();
				innerError = (err != null && err.length() > 0 && Message.isError(err));
			}
			catch(Exception e)
			{
				innerError = true;
				err = e.getMessage();
			}

			if(innerError)
			{
				AppLog.log(g, outLog, "ECOREIO001", 0, "Error in postImport hook for object "+o.getName()+": "+err);
			}
		}

		// Delete temp files
		for(Map.Entry<String,Parameters.DocParam> entry : fieldDoc.entrySet())
		{
			Parameters.DocParam d = entry.getValue();
			if(d.tmpFile!=null) FileTool.deleteFileOrDir(d.tmpFile.getParent());
		}

		// If error raised during this import, copy source only if innerError and source provided
		// (no error raised outside or before this import to avoid replay of wrong an insufficient data)
		if(innerError && outSrc!=null && data.getSource()!=null) outSrc.println(data.getSource());

		return !innerError;
	}

	/**
	 * Import XML field
	 * @param g Grant
	 * @param o Object
	 * @param f Field
	 * @param t Tag
	 * @param outLog The stream where logs has to be written
	 * @param docdir Directory containing external doc
	 * @param fieldDoc Map of fields
	 */
	private static void importField(Grant g, ObjectDB o, ObjectField f, TagXML t, PrintWriter outLog, String docdir, Map<String,Parameters.DocParam> fieldDoc)
	{
		if(f!=null && f.getType()==ObjectField.TYPE_OBJECT)
		{
			// Link specific management
			List<String> limited = f.getMetaObjectList();

			String code = "";
			ObjectDB obj = null;
			if(t.getObject()!=null)
			{
				// Object link management
				obj = t.getObject().loadObject(g);
				if(limited != null && !limited.contains(obj.getName()))
				{
					AppLog.log(g, outLog, "WCOREIO001", 0, "Object unauthorized for "+t.getTag()+": "+obj.getName());
					code = null;
				}
				else
				{
					obj.completeForeignKeys(false);
					String rowId = obj.searchRowId();
					
					if(Tool.isEmpty(rowId))
					{
						AppLog.log(g, outLog, "WCOREIO001", 0, "Object not found for "+t.getTag()+": "+obj.getName()+" "+obj.getUserKeyLabel(null));
						code = null;
					}
					else
					{
						code = obj.getName()+":"+rowId;
					}
				}
			}

			String oldCode = "";
			ObjectDB oldObj = null;
			if(code!=null && t.getOldObject()!=null)
			{
				// Old object link management
				oldObj = t.getOldObject().loadObject(g);
				if(limited != null && !limited.contains(oldObj.getName()))
				{
					AppLog.log(g, outLog, "WCOREIO001", 0, "Old object unauthorized for "+t.getTag()+": "+oldObj.getName());
					oldCode = null;
				}
				else
				{
					oldObj.completeForeignKeys(false);
					String rowId = oldObj.searchRowId();
					if(Tool.isEmpty(rowId))
					{
						AppLog.log(g, outLog, "WCOREIO001", 0, "Old object not found for "+t.getTag()+": "+oldObj.getName()+" "+oldObj.getUserKeyLabel(null));
						oldCode = null;
					}
					else
						oldCode = oldObj.getName()+":"+rowId;
				}
			}

			if(code!=null && oldCode!=null)
			{
				AppLog.log(g, outLog, "ICOREIO001", 0, "  Found field "+t.getTag()+" = "+(obj!=null ? "Object["+obj.getName()+":"+obj.getUserKeyLabel(null)+"]" : "")+(oldObj!=null ? " Old object["+oldObj.getName()+":"+oldObj.getUserKeyLabel(null)+"]" : ""));
				// If not defined replace object, keep import link otherwise for old object replacement
				t.setValue(code);
				f.setValue(code);
				if(!Tool.isEmpty(oldCode)) f.setValue(oldCode);
			}
		}
		else if(f!=null)
		{
			String v = t.getValue();
			f.setValue(v);
			String oldvalue = t.getOldValue();

			// If oldvalue has sent, take it
            // If not sent, keep the value of search by keys (live value).
            // This avoids to consider a new insert key value has an old value (and then a search by old value is ignored in this case).
            // But if the oldvalue is sent and does not exist, then no key will be found in search so the record is considered as a new value.
            if(oldvalue != null)
                f.setValue(oldvalue);

			// Management of document fields
			if(f.isDocument() && !Tool.isEmpty(v))
			{
				Object[] doc = DocumentDB.parse(v);
				if(doc != null)
				{
					String path = (String)doc[0];
					byte[] data = (byte[])doc[1];
					AppLog.log(g, outLog, "ICOREIO001", 0, "  Found field "+t.getTag()+" = "+(path!=null ? "path "+path : "")+(data!=null ? " (inline data)" : ""));
					Parameters.DocParam d = getImportFile(o, path, data, docdir, outLog);
					if(d!=null)
					{
						fieldDoc.put(f.getInput(), d);
						f.setValue(ObjectField.DEFAULT_ROW_ID);
					}
					else
					{
						if(v.startsWith("DATA:")) f.setValue("");
					}
				}
			}
			else
			{
				AppLog.log(g, outLog, "ICOREIO001", 0, "  Found field "+t.getTag()+" = ["+v+"]"+(oldvalue!=null ? " oldvalue = ["+oldvalue+"]" : ""));
			}

			// Date or format date problem ...
			if(f.getType() == ObjectField.TYPE_DATE && t.getValue().length() == 8)
			{
				String dt = t.getValue().substring(0,4)+"-"+t.getValue().substring(4,6)+"-"+t.getValue().substring(6,8);
				t.setValue(dt);
				f.setValue(dt);
			}
			else if(f.getType() == ObjectField.TYPE_DATE && t.getValue().length() == 10 && (t.getValue().charAt(2) == '/' || t.getValue().charAt(2) == '-'))
			{
				String dt = t.getValue().substring(6,10)+"-"+t.getValue().substring(3,5)+"-"+t.getValue().substring(0,2);
				t.setValue(dt);
				f.setValue(dt);
			}

			// Cas field Email ... to warning if ","
			if(f.getType() == ObjectField.TYPE_ENUM_MULTI)
			{
				String em = Tool.replaceText(t.getValue(), ",", ";");
				t.setValue(em);
				f.setValue(em);
			}

			// In case of French, convert numbers with , as decimal separator
			if("FRA".equals(g.getLang()) && (f.getType() == ObjectField.TYPE_FLOAT || f.getType() == ObjectField.TYPE_BIGDECIMAL))
			{
				String em = Tool.replaceText(t.getValue(), ",", ".");
				em = Tool.replaceText(em, " ", "");
				t.setValue(em);
				f.setValue(em);
			}

			// Enumeration values in import with label translation

			// Cas value List : ; separator ?
			if((f.getType() == ObjectField.TYPE_ENUM || f.getType() == ObjectField.TYPE_ENUM_MULTI) && !Tool.isEmpty(t.getValue()))
			{
				String s[] = t.getValue().split(";|/");
				ObjectFieldList list = f.getList();
				String code = "";
				for(int i=0; i<s.length; i++)
				{
					if(!Tool.isEmpty(s[i]))
					{
						EnumItem item = list.getItem(s[i], true);
						if(item == null)
							item = list.getItemByValue(s[i], true);

						if(item!=null)
							code = code + (i>0 ? ";" : "") + item.getCode();
						else if(f.getName().endsWith("_lang"))
							code = s[i]; // For new lang added
					}
				}
				t.setValue(code);
				f.setValue(code);
			}
		}
		else
			AppLog.log(g, outLog, "WCOREIO001", 0, "Field "+t.getTag()+" unknown, this value is bypassed.");
	}

	/**
	 * Search import file
	 * @param obj Object instance
	 * @param rpath Relative path
	 * @param data File data as a byte array
	 * @param docdir Directory containing external doc
	 * @param outLog The outputStream to write logs (for example in the field outLog)
	 * @return Document parameters or null if no file
	 */
	private static Parameters.DocParam getImportFile(ObjectDB obj, String rpath, byte[] data, String docdir, PrintWriter outLog)
	{
		if(Tool.isEmpty(rpath)) return null;

		Grant admin = Grant.getSystemAdmin();
		Parameters.DocParam d = new Parameters.DocParam();
		File file = resolveInDir(docdir, rpath);

		// 1 - If no data, test if the path is valid, test in importdir process, if it doesn't exist test in the recyclebin
		// 2 - If there is data, write the file in the temp dir
		if(Tool.isEmpty(data))
		{
			// If file does not exist, try with only the file name in import dir, and in the recycle bin
			if((file == null || !file.exists()) && data==null)
				file = resolveInDir(admin.getImportDir(), new File(rpath).getName());
			if(file == null || !file.exists())
				file = resolveInDir(admin.getImportDir(), rpath);
			if(file == null || !file.exists())
				file = resolveInDir(admin.getRecycleBinDir(), rpath);
		}
		else
		{
			try
			{
				file = resolveInDir(admin.getTmpDir()+"/importfile-"+System.currentTimeMillis()+"-"+Tool.randomString(10), rpath);
				if(file == null) throw new IOException("Invalid path "+rpath);
				FileTool.writeFile(file, data);
				d.tmpFile = file;
			}
			catch(Exception e)
			{
				String err = "Write data error in "+(file != null ? file.getAbsolutePath() : rpath)+": "+e.getMessage();
				AppLog.log(admin, outLog, "WCOREIO001", 0, err);
				file = null;
				return null;
			}
		}

		if(file == null || !file.exists() || !file.isFile())
		{
			String err = "File ignored: "+(file != null ? file.getAbsolutePath() : rpath)+" not found or not a file and no data.";
			AppLog.log(admin, outLog, "WCOREIO001", 0, err);
			return null;
		}

		d.path = file.getAbsolutePath();

		return d;
	}

	/**
	 * Resolve a relative path within a directory
	 * @param dir Base directory (current directory if empty)
	 * @param rpath Relative path
	 * @return Resolved file or null if it is not located inside the directory
	 */
	private static File resolveInDir(String dir, String rpath)
	{
		try
		{
			boolean noDir = Tool.isEmpty(dir);
			String base = new File(noDir ? "." : dir).getCanonicalPath();
			if(!base.endsWith(File.separator)) base += File.separator;
			File f = new File((noDir ? "" : dir+"/")+rpath).getCanonicalFile();
			return f.getPath().startsWith(base) ? f : null;
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * Import files for the object
	 * @param obj Object instance
	 * @param fieldDoc Map of fields
	 * @param docdir Directory containing external doc
	 * @param outLog The Print where logs have to be written
	 * @return True if successfully imported
	 */
	private static boolean importFiles(ObjectDB obj, Map<String,Parameters.DocParam> fieldDoc, String docdir, PrintWriter outLog)
	{
		boolean isOk = true;

		if(fieldDoc.isEmpty())
			return isOk;

		// System grant for rights
		Grant admin = Grant.getAdmin(obj.getGrant());
		try
		{
			for(Map.Entry<String,Parameters.DocParam> entry : fieldDoc.entrySet())
			{
				String input = entry.getKey();
				Parameters.DocParam d = entry.getValue();
				ObjectField f = obj.getInput(input);
				Message m = null;
				String refId = null;
				File file = new File(d.path);
				long size = file.length();

				if(!f.isReferenced()) 
				{
					m = DocTool.upload(obj.getGrant(), null, d.path, null, d.tmpFile, null, false, obj.getName(), f.getName(), obj.getRowId(), null, null, null, null, false);
				} 
				else 
				{
					refId = obj.getFieldValue(f.getRefFieldName());
					if(Tool.isEmpty(refId))
						continue;
					m = DocTool.upload(obj.getGrant(), null, d.path, null, d.tmpFile, null, false, f.getRefObjectName(), f.getName(), refId, null, null, null, null, false);
				}

				if(m.isOk())
				{
					String docId = (String)m.get("docId");

					if (!f.isReferenced()) 
					{
						obj.getGrant().update("update "+obj.getTable()+" set "+f.getDBName()+"="+docId+" where "+obj.getRowIdField().getDBName()+"="+obj.getRowId());
					}
					else 
					{
						obj.getGrant().update("update "+f.getRefTable()+" set "+f.getDBName()+"="+docId+" where "+f.getRefRowId()+"="+refId);
					}

					String log = "  Import file: "+file.getName()+" in "+f.getInput()+" size="+size;
					AppLog.log(admin, outLog, "ICOREIO001", 0, log);
				}
				else
				{
					String err = "  Import file error: "+file.getName()+" in "+f.getInput()+", "+m.getError();
					AppLog.log(admin, outLog, "ECOREIO001", 0, err);
					isOk = false;
				}
			}
		}
		catch(Exception ex) // Document service error
		{
			AppLog.log(admin, outLog, "ECOREIO001", 0, "Import file error: "+ex.getMessage());
			isOk = false;
		}
		
		return isOk;
	}

	/**
	 * Process action for one object
	 * @param g User grant
	 * @param obj ObjectXML
	 * @param flow FlowXML resulting
	 * @return Log message if error
	 * @throws Exception
	 */
	private String queryObject(Grant g, ObjectXML obj, FlowXML flow) throws Exception
	{
		if(obj == null || !ObjectXML.ACTION_QUERY.equalsIgnoreCase(obj.getAction()) || obj.getData().size()!=1)
			return AppLog.format('F', 0, "Error in query, specifiy one action 'query' with DataXML filters");

		String name = obj.getName();
		boolean bFull = obj.getMode() == null || ObjectXML.MODE_FULL.equalsIgnoreCase(obj.getMode());

		DataXML data = obj.getData().get(0);

		if(!g.accessObject(name))
			return AppLog.format('F', 0, "Access denied to object "+name);
		
		ObjectDB o = getObject(name, g);

		o.resetFilters();

		String err = "";
		for(int i=0; i<data.getTags().size(); i++)
		{
			TagXML t = data.getTags().get(i);
			String input = t.getTag();
			String value = t.getValue();
			ObjectField f = o.getInput(input);
			if(f!=null)
				f.setFilter(value);
			else
				err += input+" ";
		}

		if(err.length()>0) return AppLog.format('E', 0, "Field unknown "+err);

		// OK execute action

		Map<String,String> h = new HashMap<String,String>();

		List<String[]> v = o.search(false);

		for(int i=0; i<v.size(); i++)
		{
			String[] val = v.get(i);

			exportObject(g, o, ObjectXML.ACTION_UPSERT, val[0], false, bFull, h, flow, o.getSearchLimit(), true, false, false);
		}

		return null;
	}

	/** 
	 * Export all data records of the objects of a module.
	 */
	public Message exportModuleData(Grant g, String name, boolean zip, boolean historize)
	{
		Message m = new Message();
		FlowXML xml = new FlowXML(false);

		try
		{
			String id = Module.getModuleId(name);

			Module module = (Module)getObject("Module", g);
			module.resetFilters();
			if(!module.select(id))
			{
				m.raiseWarning("Module "+name+" does not exist.");
				return m;
			}

			ObjectDB obj = getObject("ObjectInternal", g);
			obj.resetFilters();
			obj.getField("row_module_id").setFilter(id);
			obj.getField("obo_name").setOrder(0);
			obj.getField("obo_exportorder").setOrder(1);
			int nameIndex = obj.getFieldIndex("obo_name");
			int orderIndex = obj.getFieldIndex("obo_exportorder");
			List<String[]> res = obj.search(false);
			for(int i=0; i<res.size(); i++)
			{
				String order = res.get(i)[orderIndex];
				if(Tool.parseInt(order, -1)>0)
				{
					String objName = res.get(i)[nameIndex];
					ObjectXML oxml = new ObjectXML(objName, ObjectXML.ACTION_UPSERT);
					xml.addObject(oxml);
					FlowXML objxml = exportObject(g, objName, false).getResultXML();
					for(int j=0; j<objxml.getObjects().size(); j++)
						oxml.addDataList(objxml.getObject(j).getData());
				}
			}
			
			String arch = name+"_data";
			File fz = zip ? xml.toZIP(arch) : null;
			InputStream data = zip ? new FileInputStream(fz) : xml.getInputStream();
			try (data)
			{
				if(data == null) throw new Exception("Error during export, files or images are missing.");
	
				if(historize)
				{
					// Save
					DocumentDB doc = new DocumentDB(null, arch+(zip ? ".zip" : ".xml"), data, "Module", "mdl_xml", id);
					module.getField("mdl_xml").setDocument(doc);
					module.save();
		
					// Historize
					module.moduleHistorize(id, null, null);
					if(fz != null) fz.delete();
				}
				else if(fz != null) m.setResultZIP(fz);
				else m.setResultXML(xml);
			}
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "exportModuleData", name, e, g);
			m.raiseError(e);
		}

		return m;
	}

	/**
	 * Export all records related to a module.
	 */
	public Message exportModule(Grant g, String name, boolean zip, boolean timestamps, boolean inline, boolean historize)
	{
		Message m = new Message();
		FlowXML xml = new FlowXML(false);

		try
		{
			String id = Module.getModuleId(name);

			Module module = (Module)getObject("Module", g);
			module.resetFilters();
			if(!module.select(id))
			{
				m.raiseWarning("Module "+name+" does not exist.");
				return m;
			}

			String mdl = module.getFieldValue("mdl_name");
			String ver = module.getFieldValue("mdl_version");

			ObjectXML mxml = new ObjectXML("Module", ObjectXML.ACTION_UPSERT);
			DataXML dxml = new DataXML();
			dxml.add("mdl_name", mdl);
			dxml.add("mdl_version", ver);
			dxml.add("mdl_url", module.getFieldValue("mdl_url"), true);
			dxml.add("mdl_lastupd", module.getFieldValue("mdl_lastupd"));
			dxml.add("mdl_comment", module.getFieldValue("mdl_comment"), true);
			mxml.addData(dxml);
			xml.addObject(mxml);

			String repository[] = Module.getRepository();
			Map<String,String> h = new HashMap<String,String>();
			for(int i=0; i<repository.length; i++)
				exportModuleObject(g, repository[i], id, xml, timestamps, inline, h);
			
			List<String> notSystemModuleObjectList = Module.notSystemModuleObjectList(g, id);
			for(int i=0; i<notSystemModuleObjectList.size(); i++)
				exportModuleObject(g, notSystemModuleObjectList.get(i), id, xml, timestamps, inline, h);
			
			String arch = mdl+"_"+ver;
			File fz = zip ? xml.toZIP(arch) : null;
			InputStream data = zip ? new FileInputStream(fz) : xml.getInputStream();
			try (data)
			{
				if(data == null) throw new Exception("Error during export, files or images are missing.");

				if(historize)
				{
				    // Save
				    DocumentDB doc = new DocumentDB(null, arch+(zip ? ".zip" : ".xml"), data, "Module", "mdl_xml", id);
					module.getField("mdl_xml").setDocument(doc);
					module.save();
					
					// Historize
					module.moduleHistorize(id, null, null);
                    if(fz != null) fz.delete();
				}
				else if(fz != null) m.setResultZIP(fz);
				else m.setResultXML(xml);
			}
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "exportModule", name, e, g);
			m.raiseError(e);
		}

		return m;
	}

    /**
     * Commit a module to GIT.
     * @param g Input grant.
     * @param name the module name.
     * @param msg Commit message.
     * @return Result message w/o error.
     */
    public Message commitModule(Grant g, String name, String msg)
    {
        Message m = new Message();

        try
        {
            // Get module
            String id = Module.getModuleId(name);
            Module module = (Module)getObject("Module", g);
            module.resetFilters();
            if(!module.select(id))
            {
                m.raiseWarning("Module "+name+" does not exist.");
                return m;
            }

            // Commit module to GIT
            String rev = GitTool.commitModule(module, msg);
            if(rev == null)
            {
                m.raiseWarning("Unable to commit module "+name+" to Git.");
                return m;
            }

            m.setResultLog("Module "+name+" commited to revision "+rev+".");
        }
        catch(Exception e)
        {
            AppLog.error(getClass(), "commitModule", "Error", e, g);
            m.raiseError(e);
        }

        return m;
    }

	private void exportModuleObjectData(Grant g, ObjectDB o, String[] val, ObjectXML oxml, boolean timestamp, boolean inline)
	{
		DataXML dxml = new DataXML();
		oxml.addData(dxml);
		for(int j=0; j<val.length; j++)
		{
			ObjectField f = o.getField(j);

			if(f.getType()!=ObjectField.TYPE_ID && f.isPersistent())
			{
				if(timestamp || !Tool.isTimestampField(f.getName()))
				{
					String value = val[j];
					if(f.getType()!=ObjectField.TYPE_OBJECT)
					{
						String doc = null, docmap = null;
						if(!Tool.isEmpty(value) && f.isDocument())
						{
							if(inline) // inline export
							{
								DocumentDB d = DocumentDB.getDocument(value, g);
								if(d!=null) doc = d.inline();
							}
							else // external resource to copy later
							{
								doc = o.getFilePath(value);
								f.setValue(value);
								docmap = o.getMappedFilePath(f);
							}
						}

						dxml.add(f.getInput(), value, f.isFunctId(), null, f.getType(), doc, docmap);
					}
					else // id link value
					{
						ObjectXML moXML = null;
						String meta[] = value.split("[:]");
						if(meta!=null && meta.length==2)// Link
						{
							String objName = meta[0];
							String rowId = meta[1];
							boolean bRead = g.accessObject(objName);
							if(!bRead) g.addAccessObject(objName);
							ObjectDB metaObject = getObject(objName, g);
							metaObject.resetFilters();
							if(metaObject.select(rowId))
								moXML = new ObjectXML(metaObject, null, false, false, true, false);
							if(!bRead) g.delAccessObject(objName);
						}

						dxml.add(f.getInput(), value, moXML, f.isFunctId(), null);
					}
				}
			}
		}
	}

	private void exportModuleParentObject(Grant g, ObjectDB o, ObjectField parentField, String parentId, String moduleId, ObjectXML oxml, boolean timestamp, boolean inline, Map<String,String> h)
	{
		if(Tool.isEmpty(parentId)) return;
		if(h.containsKey(o.getName()+":"+parentId)) return; // Ok if parent exported
		
		try
		{
			String sql = "select "+parentField.getDBName()+" from "+o.getTable()+" where row_id="+parentId;
			if(!Tool.isEmpty(moduleId)) sql += " and row_module_id="+moduleId;
			exportModuleParentObject(g, o, parentField, g.simpleQuery(sql), moduleId, oxml, timestamp, inline, h);
			
			o.resetFilters();
			o.select(parentId);
			exportModuleObjectData(g, o, o.getValues(), oxml, timestamp, inline);
			h.put(o.getName()+":"+parentId, StringIntern.YES);
		}
		catch(Exception e)
		{
			AppLog.error(getClass(), "exportModuleParentObject", "Error", e, g);
		}
	}

	private void exportModuleObject(Grant g, String obj, String moduleId, FlowXML xml, boolean timestamp, boolean inline, Map<String,String> h)
	{
		if(!g.accessObject(obj)) return;
		
		ObjectDB o = getObject(obj, g);
		if(o==null || !o.isLoaded()) return;
		
		o.resetFilters();
		ObjectField row_module_id = o.getField("row_module_id", false);
		if(row_module_id==null) return;
		row_module_id.setFilter(moduleId);
		o.resetOrders(false);
		List<String[]> v = o.search(false);
		if(Tool.isEmpty(v)) return;

		ObjectXML oxml = new ObjectXML(o.getName(), ObjectXML.ACTION_UPSERT);
		xml.addObject(oxml);

		for(int i=0; i<v.size(); i++)
		{
			String[] val = v.get(i);
			o.setValues(val);
			
			String key = obj+":"+val[0];
			if(h.containsKey(key)) continue;
			
			// Parent management link
			for(int j=1; j<o.getFields().size(); j++)
			{
				ObjectField f = o.getField(j);
				if(Tool.isEmpty(f.getRefFieldName()) && !Tool.isEmpty(f.getRefObjectName()) && !Tool.isEmpty(f.getRefTable())
						&&(f.getRefObjectName().equals(o.getName()) || f.getRefTable().equals(o.getTable())))
				{
					// Search parent
					String parentId = val[j];
					exportModuleParentObject(g, o, f, parentId, moduleId, oxml, timestamp, inline, h);
					o.setValues(val); // Restore
				}
			}

			exportModuleObjectData(g, o, val, oxml, timestamp, inline);

			h.put(key, StringIntern.YES);
		}
	}

	/**
	 * Execute export for one object in one FlowXML
	 * @param g User grant
	 * @param obj Object name
	 * @param zip If true, generate a ZIP file
	 * @return Final message
	 * @throws Exception
	 */
	public Message exportObject(Grant g, String obj, boolean zip) throws Exception
	{
		Message m = new Message();

		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		if(!g.accessObject(obj))
		{
			m.raiseFatal("Object "+obj+" not granted");
			return m;
		}

		FlowXML flow = new FlowXML(false);
		ObjectDB o = getObject(obj, g);

		// Search and export all records of the object
		o.resetFilters();
		List<String[]> v = o.search(false);
		for(int i=0; i<v.size(); i++)
		{
			String id = v.get(i)[0];
			if(o.select(id))
			{
				flow.addObject(o, ObjectXML.ACTION_UPSERT, false, !zip);
			}
		}

		if(zip)
		{
			try
			{
				// Create tmp Zip file
				File zb = flow.toZIP(o.getName());
				m.setResultZIP(zb);
			}
			catch(Exception e)
			{
				AppLog.log("ECOREIO001", getClass(), "exportObject", "Unable to build zip", e);
				m.raiseError(e);
			}
		}
		else
			m.setResultXML(flow);

		return m;
	}

	/**
	 * Execute export with default mode inputs content, optionally with parent or children constraint
	 * @param g User grant
	 * @param obj Object name
	 * @param id Id
	 * @param parent If true, export all parent links
	 * @param child If true, export all children links
	 * @return Result message
	 * @throws Exception
	 */
	public Message exportObject(Grant g, ObjectDB obj, String action, String id, boolean parent, boolean child, Map<String,String> h, FlowXML flow, int limit, boolean timestamp, boolean zip, boolean inline) throws Exception
	{
		Message m = new Message();

		if(zip)
		{
            // Case export with ZIP
            if(id != null)
            {
            	m = exportObject(obj.getGrant(), obj, action, id, parent, child, h, flow, obj.getSearchLimit(), timestamp, false, inline);
            }
            else
            {
                List<String[]> v = obj.searchExport();
                for(int i=0; i<v.size(); i++)
                {
                    id = v.get(i)[0];
                    m = exportObject(obj.getGrant(), obj, action, id, parent, child, h, flow, obj.getSearchLimit(), timestamp, false, inline);
                }
            }

			// Finally, convert flow XML to Zip
            if(m != null && m.isOk())
            {
    			try
    			{
    				// Create tmp Zip file
    				flow = m.getResultXML();
    				File zb = flow.toZIP(obj.getName());
    				m.setResultZIP(zb);
    			}
    			catch(Exception e)
    			{
    				AppLog.log("ECOREIO001", getClass(), "exportObject", "Unable to build zip", e);
    				m.raiseError(e);
    			}
            }

			return m;
		}

		if(g == null)
		{
			m.raiseFatal("Not authenticated");
			return m;
		}

		// Return flow
		m.put("h", h);
		m.setResultXML(flow);

		// If no access, don't do anything
		if(!g.accessObject(obj.getName())) return m;

		// If no id, don't do anything
		if(Tool.isEmpty(id)) return m;

		// limit reached
		if(limit > 0 && h.size() >= limit)
		{
			AppLog.warning(getClass(), "exportObject", "Export has been limited to "+limit+" objects", null, g);
			return m;
		}

		obj.resetFilters();
		if(!obj.select(id)) return m;

		if(m_objectLink == null)
			m_objectLink = getObject("Link", Grant.getAdmin(g));

		String row[] = obj.getValues();

		// First, see parents
		if(parent)
		{
			m_objectLink.resetFilters();
			m_objectLink.setFieldFilter("obj_name", obj.getName());
			m_objectLink.setFieldFilter("obf_ref_export", "1");

			List<String[]> v = m_objectLink.search(false);

			int iObj = m_objectLink.getFieldIndex("obo_name");
			int iFld = m_objectLink.getFieldIndex("fld_name");

			for(int i=0; i<v.size(); i++)
			{
				String[] val = v.get(i);
				String objLink = val[iObj];
				String fldLink = val[iFld];

				String idParent = obj.getFieldValue(fldLink);
				if(idParent!=null && idParent.length()>0 && g.accessObject(objLink))
				{
					if(!h.containsKey(objLink+":"+idParent)) // Ok if parent exported
					{
						ObjectDB p = getObject(objLink, g);
						exportObject(g, p, action, idParent, true, false, h, flow, limit, timestamp, false, inline);
						if(p.getName().equals(obj.getName())) obj.setValues(row);
					}
				}
			}
		}

		// Add object in flow
		if(!h.containsKey(obj.getName()+":"+id))
		{
			flow.addObject(obj, action, timestamp, inline);
			h.put(obj.getName()+":"+id, StringIntern.YES);
		}

		// Now, see children (recursive)
		if(child)
		{
			m_objectLink.resetFilters();
			m_objectLink.setFieldFilter("obo_name", obj.getName());
			m_objectLink.setFieldFilter("obf_ref_export", "1");

			List<String[]> v = m_objectLink.search(false);

			int iObj = m_objectLink.getFieldIndex("obj_name");
			int iFld = m_objectLink.getFieldIndex("fld_name");

			for(int i=0; i<v.size(); i++)
			{
				String[] val = v.get(i);
				String objLink = val[iObj];
				String fldLink = val[iFld];

				if(g.accessObject(objLink))
				{
					ObjectDB f = ObjectDB.storeParentContext("eai_", obj, objLink, fldLink, null);
					f.resetFilters();
					f.setFieldFilter(fldLink, id);
					List<String[]> r = f.search(false);
					for(int j=0; j<r.size(); j++)
					{
						String idChild = r.get(j)[0];
						if(idChild!=null && idChild.length()>0 && !h.containsKey(objLink+":"+idChild))
						{
							exportObject(g, f, action, idChild, false, true, h, flow, limit, timestamp, false, inline);
						}
					}
					if(f.getName().equals(obj.getName())) obj.setValues(row);
				}
			}
		}

		return m;
	}

	/**
	 * Process action for one object
	 * @param g User grant
	 * @param obj ObjectXML
	 * @return Result message
	 * @throws ActionException
	 */
	private String serviceObject(Grant g, ObjectXML obj) throws ActionException
	{
		String ret = "";

		String name = obj.getName();
		String action = obj.getAction();
		List<DataXML> data = obj.getData();

		if(!g.accessObject(name))
			return AppLog.format('F', 0, "Access denied to object "+name);
		if(!accessService(g, name, action))
			return AppLog.format('F', 0, "Access denied to action "+action+" of object "+name);

		ObjectDB o = getObject(name, g);

		// Get parameters
		List<String> param = new ArrayList<String>();
		if(data != null && !data.isEmpty())
		{
			DataXML d = data.get(0);
			for(int i=0;i<d.getTags().size();i++)
			{
				TagXML t = d.getTags().get(i);
				if("param".equalsIgnoreCase(t.getTag()))
					param.add(t.getValue());
			}
		}

		try
		{
			Class<?>[] type = { Class.forName("java.util.List") };
			Method m = o.getClass().getMethod(action, type);
			ret = (String)m.invoke(o, param);
			if(ret == null) ret = "";
		}
		catch(Exception e)
		{
			if(param.isEmpty())
			{
				try
				{
					Method m = o.getClass().getMethod(action);
					ret = (String)m.invoke(o);
					if(ret == null) ret = "";
				}
				catch(Exception ex)
				{
					ret = AppLog.format('E', 0, "Bad action "+action+": "+ex.getMessage());
				}
			}
			else ret = AppLog.format('E', 0, "Bad action "+action+": "+e.getMessage());
		}

		if(ret!=null && ret.length()>0)
			throw new ActionException(ret);

		return ret;
	}

	/**
	 * Execute generic service
	 * @param g User grant
	 * @param objName Object
	 * @param service Service method
	 * @param param Parameter
	 */
	private String serviceObject(Grant g, String objName, String service, Object[] param)
	{
		String ret = "";
		if(!g.accessObject(objName)) return AppLog.format('F', 0, "Access denied to object: "+objName);
		if(!accessService(g, objName, service)) return AppLog.format('F', 0, "Access denied to action "+service+" of object: "+objName);

		ObjectDB o = getObject(objName, g);

		try
		{
			Class<?>[] type = { Object[].class };
			Method m = o.getClass().getMethod(service, type);
			ret = (String)m.invoke(o, new Object [] { param });
			if(ret == null) ret = "";
		}
		catch(Exception e)
		{
			ret = AppLog.format('E', 0, "Bad action "+service+": "+e.getMessage());
		}

		return ret;
	}

	/**
	 * Can the user run a method of an object as a service: as for the object's actions in the UI and the API,
	 * the method must be called by an enabled action of the object granted to the user, named by the action or by its method
	 * @param g User grant
	 * @param obj Object name
	 * @param method Method name
	 * @return true if the method can be run
	 */
	private static boolean accessService(Grant g, String obj, String method)
	{
		if(g.accessAction(obj, method)) return true;
		List<Action> actions = g.getActions(obj);
		for(int i=0; method!=null && actions!=null && i<actions.size(); i++)
		{
			Action a = actions.get(i);
			if(a!=null && a.isEnabled() && method.equals(a.getMethod())) return true;
		}
		return false;
	}

	private static ObjectDB getObject(String name, Grant g)
	{
		// see DBAccess

		if(g==null) return null;

		return g.getBatchObject(name);
	}

	/**
	 * Execute serviceManager
	 * @param g User grant
	 * @param obj Object
	 * @param name Name
	 * @param param Parameter
	 * @return Result message
	 * @throws Exception
	 */
	public Message serviceManager(Grant g, String obj, String name, String[] param) throws Exception
	{
		String msg = FlowXML.xmlHeader() + "<object>\n<name>"+obj+"</name>\n<action>"+name+"</action>\n<data>\n";

		for(int i=0; param!=null && i<param.length; i++)
			msg += "<param>"+Tool.toXML(param[i])+"</param>\n";

		msg += "</data>\n</object>\n" + FlowXML.xmlFooter();

		return process(g, "SERVICE", msg, null, null);
	}

	/**
	 * Execute serviceManager
	 * @param g User grant
	 * @param obj Object
	 * @param name Name
	 * @param param Parameter
	 * @return Result message
	 * @throws Exception
	 */
	public Message serviceManager(Grant g, String obj, String name, Object[] param) throws Exception
	{
		Message m = new Message();
		String ret = serviceObject(g, obj, name, param);
		m.setResultData(ret);

		return m;
	}

	/**
	 * Service to purge system
	 * @param g User grant
	 * @throws Exception
	 */
	public void purgeLogs(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");

		AppLogger o = (AppLogger)getObject("AppLogger", g);
		if(o == null) throw new Exception("Logs purge not granted");

		o.resetFilters();
		o.invokeAction("SYS_CLEAR_LOGS");
	}

	/**
	 * Service to purge jobs
	 * @param g User grant
	 * @throws Exception
	 */
	public void purgeJobs(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");

		AsyncJob o = (AsyncJob)getObject("AsyncJob", g);
		if(o == null) throw new Exception("Jobs purge not granted");

		o.resetFilters();
		o.invokeAction("SYS_CLEAR_JOBS");
	}

	/**
	 * Service to purge XMLSupervisor
	 * @param g User grant
	 * @throws Exception
	 */
	public void purgeSupervisions(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");

		XMLSupervisor xsp = getXMLSupervisor(g);
		if(xsp == null) throw new Exception("Supervisions purge not granted");

		xsp.resetFilters();
		xsp.invokeAction("SYS_CLEAR_SUPERV");
	}

	/**
	 * Service to purge recycle bin directory
	 * @param g User grant
	 * @throws Exception
	 */
	public void purgeRecycleBin(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Recycle bin purge not granted");
		SystemTool.clearRecycleBin();
	}

	/**
	 * Service to purge export directory
	 * @param g User grant
	 * @throws Exception
	 */
	public void purgeExports(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Exports purge not granted");
		SystemTool.clearExportDir();
	}

	/**
	 * Service to purge temporary files
	 * @param g User grant
	 * @throws Exception
	 */
	public void purgeTempFiles(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		
		if(!g.hasResponsibility(Globals.getAdminGroup())) throw new Exception("Temporary files purge not granted");
		SystemTool.clearTempDir();
	}

	/**
	 * Service to synchronize docs
	 * @param g User grant
	 * @throws Exception
	 */
	public String synchronizeDocs(Grant g) throws Exception
	{
		if(g == null) throw new Exception("Not authenticated");
		
		return DocTool.synchronize();
	}
}
