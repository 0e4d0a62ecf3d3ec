package com.lanvono.util;

import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.integration.AdapterInterface;
import com.lanvono.util.integration.SimpleAdapter;
import com.lanvono.util.integration.SimpleScriptedAdapter;
import com.lanvono.util.tools.JavaTool;
import com.lanvono.util.tools.StringIntern;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jawk.Awk;

/**
 * Run an adapter
 */
public class Adapter implements Serializable
{
	/**
	 * Not part of the persisted form: prepare() reloads every field from the database on each
	 * applyAdapter call.
	 */
	private static final long serialVersionUID = 1L;
	public static final String MODE_INDIRECT = "indirect";
	public static final String MODE_DIRECT = "direct";
	private static final Object AWK_LOCK = new Object();
 
	/**
	 * Get the ID of the adapter
	 * @return ID
	 */
	public String getId() { return m_id.getValue(); }
	private StringIntern m_id = null;
	/**
	 * Get the name of the adapter
	 * @return name
	 */
	public String getName() { return m_name.getValue(); }
	private StringIntern m_name = null;
	/**
	 * Get the type of the adapter
	 * @return type
	 */
	public String getType() { return m_type == null ? null : m_type.getValue(); }
	private StringIntern m_type = null;
	private StringIntern m_scriptId = null;
	private StringIntern m_script = null;
	private StringIntern m_class = null;
	private StringIntern m_moduleid = null;
	private StringIntern m_modulename = null;
	
	/**
	 * Get the script ID of the adapter
	 * @return ID
	 */
	public String getScriptId() { return m_scriptId.getValue(); }
	
	/**
	 * Get the script of the adapter
	 * @return script
	 */
	public String getScript() { return m_script.getValue(); }
	/**
	 * Get the name of the Java class to call
	 * @return class name
	 */
	public String getClassName() { return m_class.getValue(); }
	
	/**
	 * Get the current adapter module ID
	 * @return the module ID
	 */
	public String getModuleId() { return m_moduleid.getValue(); }
	
	/**
	 * Get the current adapter module name
	 * @return the module name
	 */
	public String getModuleName() { return m_modulename.getValue(); }

	/**
	 * Get the adapter shared scripts
	 * @param grant Grant (current or system grant)
	 * @return list of shared scripts, or null if none
	 */
	public List<SharedScript> getSharedScripts(Grant grant) {
		List<SharedScript> scripts = null;
		// Returns null rather than an empty list when the adapter has no script usage rows.
		List<String[]> rows = grant.query(null, "select scu_script_id from m_script_usage where scu_object = 'Adapter:" + getId() + "'");
		CoreCache cc = CoreCache.getInstance();
		
		if (!Tool.isEmpty(rows)) {
			scripts = new ArrayList<SharedScript>();
			for (String[] row : rows) {
				scripts.add(cc.getSharedScript(row[0]));
			}
		}
		return scripts;
	}
	
	private boolean m_atomic = false;
	/**
	 * Test whether this adapter is atomic or not
	 * @return atomic
	 */
	public boolean isAtomic() { return m_atomic; }

	private File m_out = null;
	private File m_err = null;
	private File m_log = null;

	/**
	 * Get the output file of the last adapter call
	 * @return output file
	 */
	public File getOutput() { return m_out; }

	/**
	 * Get the errors file of the last adapter call
	 * @return errors file
	 */
	public File getErrors() { return m_err; }

	/**
	 * Get the logs file of the last adapter call
	 * @return logs file
	 */
	public File getLogs() { return m_log; }

	/**
	 * Get adapter data
	 * @param name Name of adapter
	 */
	private void prepare(String name) {
		// Single quotes in the name are doubled for the SQL literal. Only the first matching row
		// is used.
		List<String[]> v = Grant.getSystemAdmin().query("select a.row_id, a.adp_type, a.adp_script, a.adp_class, a.adp_script_id, a.adp_atomic, m.row_id, m.mdl_name from m_adapter a, m_module m where a.row_module_id = m.row_id and a.adp_name='"+(name == null ? null : name.replace("'", "''"))+"'");
		if (v!=null && !v.isEmpty()) {
			String vals[] = v.get(0);
			m_id = StringIntern.get(vals[0]);
			m_name = StringIntern.get(name);
			m_type = StringIntern.get(vals[1]);
			m_script = StringIntern.get(vals[2]);
			m_class = StringIntern.get(vals[3]);
			
			// For JAVA adapters the class defaults to the adapter name. An unqualified class is
			// placed under com.lanvono.adapters.<module name without spaces>, for example
			// module "My Mod" with class Foo gives com.lanvono.adapters.MyMod.Foo.
			if ("JAVA".equals(m_type.getValue())) {
				if (Tool.isEmpty(m_class))
					m_class = StringIntern.get(name);
				if (m_class.indexOf('.') < 0)
					m_class = StringIntern.get("com.lanvono.adapters." + vals[7].replaceAll(" ","") + "." + m_class.getValue());
				m_scriptId = StringIntern.get(vals[4]);
			} else if(vals[2].toLowerCase().startsWith("file:")){
			 	// static resource file
			 	String file = vals[2].substring("file:".length());
		 		// Script text starting with "file:" is replaced by the static resource under
		 		// adapters/. On a read error the method returns here, before the atomic flag and
		 		// module fields are set.
		 		try { 
		 			m_script = StringIntern.get(new String(Tool.readStaticResource("adapters/"+ file)));
			 	} catch (Exception e) {
			 		AppLog.error(getClass(), "prepare", "Error reading static resource "+ file +" for adapter "+ name +" ("+ e.getMessage() +")", null, null);
			 		m_type = null;
			 		return;
			 	}
			}
			
			// Atomic only when the column is exactly "1".
			m_atomic = "1".equals(vals[5]);
			m_moduleid = StringIntern.get(vals[6]);
			m_modulename = StringIntern.get(vals[7]);
		} else {
			AppLog.error(getClass(), "prepare", "Unknown adapter "+name, null, null);
		}
	}

	/**
	 * Apply an adapter to an input stream
	 * @param name Name of the adapter
	 * @param grant Grant
	 * @param in Input stream
	 * @param params Parameters
	 * @param trackId Track ID
	 * @param origin Origin
	 * @return adapter call return code
	 */
	public char applyAdapter(String name, Grant grant, InputStream in, Map<String, Object> params, String trackId, String origin)
	{
		prepare(name);
		
		// 'R' is returned for AWK runs. Java adapters replace it with their own status, and any
		// exception gives 'L'.
		char status = 'R';
		AdapterInterface adp = null;

		// A fresh instance given an unknown adapter name has no type, so the call stops with 'L'
		// before any file is created.
		if (Tool.isEmpty(m_type)) {
			return 'L';
		} 
			
		// The random string plus millisecond time keeps concurrent calls from sharing temp files.
		// The three files share this base name and differ only by extension.
		String tmp = Grant.getSystemAdmin().getTmpDir()+"/adp_"+m_name+"_"+Tool.randomString(32)+(new Date()).getTime();
		m_out = new File(tmp+".xml");
		m_err = new File(tmp+".err");
		m_log = new File(tmp+".log");
		OutputStream out = null, err = null, log = null;
		try {
			out = new FileOutputStream(m_out);
			err = new FileOutputStream(m_err);
			log = new FileOutputStream(m_log);
		} catch (FileNotFoundException e) {
			AppLog.error(getClass(), "applyAdapter", "Output files error", e, grant);
			try { if (out != null) out.close(); } catch (Exception e1) {}
			try { if (err != null) err.close(); } catch (Exception e1) {}
			return 'L';
		}

		try {
			if ("AWK".equals(m_type.getValue())) {
				// prepare stdin input
				String encoding = params != null ? (String)params.get(Integration.PARAM_ENCODING) : Globals.getPlatformEncoding();
				String content = Tool.readStream(in, encoding);
				
				ByteArrayInputStream st = new ByteArrayInputStream(Tool.toByteArray(Tool.fixCRLF(content)));
		   	
				// launch AWK
				PrintStream stdout = new PrintStream(out); PrintStream stderr = new PrintStream(err);
				synchronized (AWK_LOCK) {
					// System streams are process-wide. They are swapped so AWK reads and writes
					// the adapter streams, and restored in finally even if AWK throws. Output from
					// other threads during the call lands in these files.
					InputStream sysin = System.in;
					PrintStream sysout = System.out;
					PrintStream syserr = System.err;
					System.setIn(st); System.setOut(stdout); System.setErr(stderr);
					try {
						Awk.invoke(new String[] {m_script.getValue()});
					} finally {
						System.setIn(sysin); System.setOut(sysout); System.setErr(syserr);
						stdout.flush(); stderr.flush();
					}
				} 
			} else {
				// Java
				// If script ID not set
				if (Tool.isEmpty(getScriptId()) || ObjectField.DEFAULT_ROW_ID.equals(getScriptId())) {
					try {
						adp = (AdapterInterface)Beans.instantiate(getClass().getClassLoader(), getClassName());
					} catch(ClassNotFoundException e) {
						throw new Exception("Unable to instantiate Java class "+getClassName());
					}
				}
				// Else script ID set: instantiate the adapter from the script
				else {
					DocumentDB script = DocumentDB.getDocument(getScriptId(), grant);

					if (Tool.isEmpty(script))
						throw new Exception("No script for document ID "+getScriptId());
					
					// Java source is looked up as a compiled class by module and adapter name,
					// with SimpleAdapter as the fallback. Other script text runs through
					// SimpleScriptedAdapter by script ID.
					if (JavaTool.isJavaSource(script)) {
						Class<?> cls = CoreCache.getInstance().getClass(JavaTool.getAdapterClassName(getModuleName(), getName()));
						if (cls==null)
							cls = SimpleAdapter.class;
						adp = (AdapterInterface)cls.newInstance();
						adp.setConsole(new Console(grant, getName()));
					} else {
						SimpleScriptedAdapter sadp = new SimpleScriptedAdapter();
						sadp.setScriptId(getScriptId());
						adp = sadp;
					}
				}
				if (adp == null)
					throw new Exception("No adapter implementation");

				// Init, pre-process, process, post-process
				adp.init(name, grant, in, out, err, log, params, trackId, origin);
				String error = adp.preProcess();
				if (!Tool.isEmpty(error))
					throw new Exception(error);
				adp.process();
				adp.postProcess();

				status = adp.getStatus();
			}
		} catch (Exception e) {
			status = 'L';
			try {
				err.write(("Adapter error: "+e.getMessage()).getBytes());
			} catch (IOException e1) {
				AppLog.error(getClass(), "applyAdapter", "Adapter error", e, grant);
			}
		} finally {
			// The adapter is closed first, then each stream separately, so one failed close does
			// not skip the others.
			if (adp != null)
				adp.close();
			try { out.close(); } catch (Exception e) {}
			try { err.close(); } catch (Exception e) {}
			try { log.close(); } catch (Exception e) {}
		}

		return status;
	}
}
