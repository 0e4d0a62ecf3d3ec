package com.lanvono.util.engine;

import com.lanvono.util.AppLog;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.DocTool;
import com.lanvono.util.tools.FileTool;
import com.lanvono.util.tools.JavaTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Dynamic class loader
 */
public class DynamicClassLoader extends URLClassLoader
{
	/**
	 * Constructor
	 * @param urls Paths
	 * @param parent parent
	 */
	public DynamicClassLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
		// Logs each instance's hash code so that its creation and finalize calls can be matched.
		AppLog.info(getClass(), "DynamicClassLoader", "Instanciate DynamicClassLoader " + this.hashCode(), null);
	}

	@Override
	public void finalize() {
		AppLog.info(getClass(), "finalize", "Finalize DynamicClassLoader " + this.hashCode(), null);
	}
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		return super.loadClass(name);
	}
			
	/**
	 * Load specified class from its compiled file
	 * @param binPath Binary directory (null => use the default bin directory)
	 * @param name Class name
	 * @return Class or null if the class file can't be read
	 */
	public Class<?> loadClass(String binPath, String name)
	{
		try
		{
			
			// A null binPath falls back to the default binary directory.
			if(binPath == null){				
					binPath = JavaTool.getBinDir();
			}		
			
			
			File file = new File(binPath + "/" + JavaTool.getBinaryPathFromClassName(name));
			byte[] data = FileTool.readFileAsBytes(file);
			// defineClass does not ask the parent first. Defining a name this loader already
			// defined throws LinkageError, which is not caught here.
			return defineClass(name, data, 0, data.length);
		}
		catch(IOException e)
		{
			// Null only when the class file cannot be read.
			return null;
		}
	}

	/**
	 * Packages and queries for all configuration objects having java sourcefiles
	 */
	private static final String[][] COMPILE_ALL = {
		{ "com.lanvono.commons", "select s.scr_code, m.mdl_name, d.dbd_path from m_script s, m_document d, m_module m where s.scr_file = d.row_id and s.row_module_id = m.row_id and d.dbd_name like '%.java'" },
		{ "com.lanvono.objects", "select o.obj_name, m.mdl_name, d.dbd_path from m_object o, m_document d, m_module m where o.obj_script_id = d.row_id and o.row_module_id = m.row_id and o.obj_type = 'O' and d.dbd_name like '%.java'" },
		{ "com.lanvono.workflows", "select p.pcs_name, m.mdl_name, d.dbd_path from bpm_process p, m_document d, m_module m where p.pcs_script_id = d.row_id and p.row_module_id = m.row_id and d.dbd_name like '%.java'" },
		{ "com.lanvono.extobjects", "select o.obj_name, m.mdl_name, d.dbd_path from m_object o, m_document d, m_module m where o.obj_script_id = d.row_id and o.row_module_id = m.row_id and o.obj_type = 'E' and d.dbd_name like '%.java'" },
		{ "com.lanvono.dispositions", "select x.dis_code, m.mdl_name, d.dbd_path from m_disposition x, m_document d, m_module m where x.dis_script_id = d.row_id and x.row_module_id = m.row_id and d.dbd_name like '%.java'" },
		{ "com.lanvono.adapters", "select a.adp_name, m.mdl_name, d.dbd_path from m_adapter a, m_document d, m_module m where a.adp_script_id = d.row_id and a.row_module_id = m.row_id and d.dbd_name like '%.java'" }
	};
	
	/**
	 * Compilation of all configuration java sourcefiles from documents to individual java classes
	 * @param force Set to true to delete directories before compilation
	 * @param validation Set to true to return the global compilation errors. Else, each class
	 * is then compiled individually.
	 * @return Compilation errors or null
	 */
	public static String compile(boolean force, boolean validation)
	{
		Grant g = Grant.getSystemAdmin();
		// Callers locking on the same system admin grant compile one at a time.
		synchronized (g)
		{
			String srcdir = JavaTool.getSrcDir();
			String bindir = JavaTool.getBinDir();
			
			if (force)
			{
				AppLog.info(DynamicClassLoader.class, "compile", "Deleting source and binary directories", g);
				FileTool.deleteFileOrDir(srcdir);
				FileTool.deleteFileOrDir(bindir);
			}
			
			ArrayList<String> cns = new ArrayList<String>();
			ArrayList<String> paths = new ArrayList<String>();			
			
			// Write sourcefiles
			for (int i = 0; i < COMPILE_ALL.length; i++)
			{
				// Each query returns the name, module name and document path, in that order.
				for (String[] row : g.query(COMPILE_ALL[i][1]))
				{
					String cn = JavaTool.getConfigurationObjectClassName(COMPILE_ALL[i][0], row[1], row[0]); // class name
					String path = JavaTool.getSourcePathFromClassName(cn); // path
					try{
						InputStream is = DocTool.readFile(row[2]);
						File f = new File(srcdir + "/" + path);
						FileTool.writeFile(is, f);
					} catch (Exception e)
					{
						// Even when writing fails, the class stays in the list, so the compiler
						// reports its missing source.
						AppLog.warning(DynamicClassLoader.class, "compile", "Unable to write source " + path, e, g);
					}
					cns.add(cn);
					paths.add(path);
				}
			}
			
			// No sources means no compile and a null result, even after force has deleted both
			// directories.
			if(cns.size() == 0){
				return null;
			}
			
			AppLog.info(DynamicClassLoader.class, "compile", "Compiling all classes from src:" + srcdir + " to bin:" + bindir, g);
			
			StringBuilder err = new StringBuilder();
			try {
				// All files compile in one call, so classes that reference each other resolve.
				err.append(JavaTool.compile(srcdir, bindir, paths.toArray(new String[paths.size()])));
			} catch (Exception e) {
				err.append(e.getMessage());
			}
			
			if (!Tool.isEmpty(err))
			{
				AppLog.error(DynamicClassLoader.class, "compile", "Unable to compile all classes", new Exception(err.toString()), g);
				
				// Validation mode returns the global errors at once, with the "JAVACOMPILATION:"
				// prefix.
				if (validation)
					return "JAVACOMPILATION:" + err.toString();
				
				// Else compilation of individual java files
				for (int i = 0; i < cns.size(); i++)
				{
					String errind = null;
					try {
						// Compiling each file alone still produces binaries for the classes that
						// compile. Failures are only logged.
						errind = JavaTool.compile(srcdir, bindir, paths.get(i));
					} catch (Exception e) {
						errind = e.getMessage();
					}
					if (!Tool.isEmpty(errind))
						AppLog.warning(DynamicClassLoader.class, "compile", "Unable to compile individual class " + cns.get(i) + " see global compilation error(s)", null, g);
				}
			}
			// Outside validation, a global failure is still reported even if every individual
			// compile succeeded.
			return !Tool.isEmpty(err) ? ("JAVACOMPILATION:" + err) : null;
		}
	}

}
