package com.lanvono.util.tools;

import com.lanvono.objects.Interface.Disposition;
import com.lanvono.objects.System.Adapter;
import com.lanvono.objects.System.ObjectExternal;
import com.lanvono.objects.System.ObjectInternal;
import com.lanvono.objects.System.Script;
import com.lanvono.objects.Workflow.BPMProcess;
import com.lanvono.util.AppLog;
import com.lanvono.util.DocumentDB;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectField;
import com.lanvono.util.SystemParameters;
import com.lanvono.util.Tool;
import com.lanvono.util.engine.CoreCache;
import com.lanvono.util.engine.DynamicClassLoader;
import com.lanvono.util.engine.Platform;
import com.lanvono.util.exceptions.JavaCompilationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Java related utilities
 */
public class JavaTool {
	/// Forbidden constructor
	private JavaTool() {
	}

	/*********************************************************
	 * Source / binary directories
	 *********************************************************/

	/**
	 * Source directory
	 * @return Source directory (if not set use "src" in the project or application base directory)
	 */
	public static String getSrcDir() {
		String srcDir = SystemParameters.getSrcDir();
		if (srcDir == null)
			srcDir = Tool.checkDir("src", Platform.getProjectDir());
		else
			srcDir = Tool.checkDir(srcDir, Platform.getProjectDir());
		return srcDir;
	}

	/**
	 * Binary directory
	 * @return Binary directory (if not set use "bin" in the project or application base directory)
	 */
	public static String getBinDir() {
		String binDir = SystemParameters.getBinDir();
		if (binDir == null)
			binDir = Tool.checkDir("bin", Platform.getProjectDir());
		else
			binDir = Tool.checkDir(binDir, Platform.getProjectDir());
		return binDir;
	}
	
	/**
	 * Clean source and binary directories
	 * @return true if source and binary directories cleaned successfully, false otherwise
	 */
	public static boolean cleanSrcAndBinDirs() {
		// Both directories are recreated even if deletion failed; the result is true only if both
		// deletions succeeded.
		String dir = JavaTool.getSrcDir();
		boolean s = FileTool.deleteFileOrDir(dir);
		(new File(dir)).mkdirs();
		dir = JavaTool.getBinDir();
		boolean b = FileTool.deleteFileOrDir(dir);
		(new File(dir)).mkdirs();
		return s && b;
	}
	
	/*********************************************************
	 * Utilities to execute java methods
	 *********************************************************/

	/**
	 * Run a method of a new instance of the class with no parameter
	 * @param cls Java class
	 * @param method Method name
	 * @return Output
	 * @throws Exception An exception occurred during class execution
	 */
	public static Object run(Class<?> cls, String method) throws Exception {
		return run(cls, method, (Object[]) null);
	}

	/**
	 * Run a method of a new instance of the class with a list of parameters
	 * @param cls Java class
	 * @param method Method name
	 * @param args Argument list
	 * @return Output
	 * @throws Exception An exception occurred during class execution
	 */
	public static Object run(Class<?> cls, String method, List<Object> args) throws Exception {
		return run(cls, method, args == null ? null : args.toArray(new Object[args.size()]));
	}

	/**
	 * Run a method of a new instance of the class with a list of parameters
	 * @param cls Java class
	 * @param method Method name
	 * @param args Argument list
	 * @return Output
	 * @throws Exception An exception occurred during class execution
	 */
	public static Object run(Class<?> cls, String method, Object[] args) throws Exception {
		Object obj = cls.newInstance();
		// With arguments, the target method must take one Object[] parameter; the array is wrapped
		// so invoke passes it as that single argument instead of spreading it. A null list or
		// array selects the no-argument method.
		return args == null ? cls.getMethod(method).invoke(obj)
				: cls.getMethod(method, new Class[] { Object[].class }).invoke(obj, new Object[] { args });
	}

	/**
	 * Run the main method of the class
	 * @param cls Java class
	 * @param method Method name
	 * @param args Argument list
	 * @throws Exception An exception occurred during class execution
	 */
	public static void runMain(Class<?> cls, String method, List<String> args) throws Exception {
		runMain(cls, method, args == null ? null : args.toArray(new String[args.size()]));
	}

	/**
	 * Run the main method of the class
	 * @param cls Java class
	 * @param method Method name
	 * @param args Argument list
	 * @throws Exception An exception occurred during class execution
	 */
	public static void runMain(Class<?> cls, String method, String[] args) throws Exception {
		Object obj = cls.newInstance();
		// The String[] is wrapped so it reaches main as one argument. An instance is created
		// first, so the class needs an accessible no-argument constructor.
		cls.getMethod("main", new Class[] { String[].class }).invoke(obj, new Object[] { args });
	}

	/**
	 * Get system class path items as URL array
	 * @return URL array
	 */
	public static URL[] getClassPathItems() {
		ClassLoader cl = JavaTool.class.getClassLoader();
		if (cl instanceof URLClassLoader)
			return ((URLClassLoader) cl).getURLs();
		// Application class loader of Java 9 and later: the items of the class path setting
		String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[cp.length];
		for (int i = 0; i < cp.length; i++) {
			try {
				urls[i] = new File(cp[i]).toURI().toURL();
			} catch (MalformedURLException e) {
				AppLog.error(JavaTool.class, "getClassPathItems", "Class path item " + cp[i], e, null);
			}
		}
		return urls;
	}

	/**
	 * Get system class path
	 * @return The system class path as a single string using the platform path separator
	 */
	public static String getClassPath() {
		StringBuilder cp = new StringBuilder();
		URL[] items = getClassPathItems();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				URI uri = null;
				try {
					// URLs that cannot be turned into a URI are left out of the class path without
					// error.
					uri = items[i].toURI();
				} catch (Exception e) { // unable to convert URL to URI
				}
				if (uri != null) {
					// getPath() decodes escapes, so "%20" becomes a space; the separator goes only
					// between items.
					cp.append((cp.length() == 0 ? "" : File.pathSeparator) + uri.getPath());
				}
			}
		}
		return cp.toString();
	}

	/*********************************************************
	 * Class name / file path conversions
	 *********************************************************/

	/**
	 * Get base directory (relative file system path) from a class name
	 * @param className Class name
	 * @return Base directory
	 */
	public static String getBasePathFromClassName(String className) {
		// Drops the last segment: "com.x.Foo" gives "com/x". A name with no dot stays unchanged,
		// because the pattern needs a "/".
		return className.replace('.', '/').replaceFirst("\\/[a-zA-Z0-9_]*$", "");
	}

	/**
	 * Get source path (relative file system path) from a class name
	 * @param className Class name
	 * @return Source path
	 */
	public static String getSourcePathFromClassName(String className) {
		return className.replace('.', '/') + ".java";
	}
	
	/**
	 * Get binary path (relative file system path) from a class name
	 * @param className Class name
	 * @return Binary path
	 */
	public static String getBinaryPathFromClassName(String className) {
		return className.replace('.', '/') + ".class";
	}

	/**
	 * Get class name from source path
	 * @param sourcePath Full source path (absolute or relative)
	 * @param baseDir Base source directory (if any, can be relative or absolute but in the same path style)
	 * @return Fully-qualified class name
	 */
	public static String getClassNameFromSourcePath(String sourcePath, String baseDir) {
		String path = sourcePath;
		if (!Tool.isEmpty(baseDir)) {
			baseDir = baseDir.replace('\\', '/');
			if (!baseDir.endsWith("/"))
				baseDir += "/";
			// Only baseDir's length is used, so sourcePath must start with it:
			// "src/com/x/Foo.java" with base "src" gives "com/x/Foo.java", then "com.x.Foo".
			path = path.substring(baseDir.length());
		}
		return path.replace('\\', '/').replace('/', '.').replaceFirst(".java$", "");
	}

	/**
	 * Get class name from binary path
	 * @param binaryPath Full binary path (absolute or relative)
	 * @param baseDir Base binary directory (if any, can be relative or absolute but in the same path style)
	 * @return Fully-qualified class name
	 */
	public static String getClassNameFromBinaryPath(String binaryPath, String baseDir) {
		String path = binaryPath;
		if (!Tool.isEmpty(baseDir)) {
			baseDir = baseDir.replace('\\', '/');
			if (!baseDir.endsWith("/"))
				baseDir += "/";
			// Same rule as for sources: "bin/com/x/Foo.class" with base "bin" gives "com.x.Foo".
			path = path.substring(baseDir.length());
		}
		return path.replace('\\', '/').replace('/', '.').replaceFirst(".class$", "");
	}
	
	/**
	 * Get configuration object class name<br/>
	 * For internal use only
	 * @param pkg Package name
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getConfigurationObjectClassName(String pkg, String mdl, String name) {
		// For example, package "com.lanvono.objects", module "MyModule" and name "MyObject"
		// give "com.lanvono.objects.MyModule.MyObject".
		return pkg + "." + mdl + "." + name;
	}

	/**
	 * Get business object class name from business name and module<br/>
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getBusinessObjectClassName(String mdl, String name) {
		return getConfigurationObjectClassName("com.lanvono.objects", mdl, name);
	}

	/**
	 * Get class name from a business object<br/>
	 * For convenience
	 * @param obj Business object
	 * @return Java class name
	 */
	public static String getClassName(ObjectInternal obj) {
		// An explicit class name in the record wins over the name derived from module and object
		// name.
		String cls = obj.getFieldValue("obo_class");
		if (!Tool.isEmpty(cls))
			return cls;
		return getBusinessObjectClassName(obj.getFieldValue("row_module_id.mdl_name"), obj.getFieldValue("obo_name"));
	}
	
	/**
	 * Get source path (relative file system path) from a business object<br/>
	 * For convenience
	 * @param obj Business object
	 * @return Java source path
	 */
	public static String getSourcePath(ObjectInternal obj) {
		return JavaTool.getSourcePathFromClassName(getClassName(obj));
	}
	
	/**
	 * Get binary path (relative file system path) from a business object<br/>
	 * For convenience
	 * @param obj Business object
	 * @return Java binary path
	 */
	public static String getBinaryPath(ObjectInternal obj) {
		return JavaTool.getBinaryPathFromClassName(getClassName(obj));
	}

	/**
	 * Compile and add to the classpath the Java class of a business object if needed
	 * Uses DynamicClassLoader and add the class to CoreCache
	 * @param obj Business object
	 * @param force Forced (re)compilation
	 * @return str Error
	 */
	public static String compileAndLoadClass(ObjectInternal obj, boolean force) {
		try {
			// Errors come back as a message string; this method never throws.
			DocumentDB src = obj.getField("obo_script_id").getDocument(obj.getGrant());
			return compileAndLoadClass(getClassName(obj), src, force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}
	
	/**
	 * Get business process class name from business name and module<br/>
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getBusinessProcessClassName(String mdl, String name) {
		return getConfigurationObjectClassName("com.lanvono.workflows", mdl, name);
	}
	
	/**
	 * Get class name from business name and module<br/>
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */

	public static String getWorkflowClassName(String mdl, String name) {
		return getBusinessProcessClassName(mdl, name);
	}


	/**
	 * Get class name from a business process<br/>
	 * For convenience
	 * @param pcs Business process
	 * @return Java class name
	 */
	public static String getClassName(BPMProcess pcs) {
		String cls = pcs.getFieldValue("pcs_class");
		if (!Tool.isEmpty(cls))
			return cls;
		return getBusinessProcessClassName(pcs.getFieldValue("row_module_id.mdl_name"), pcs.getFieldValue("pcs_name"));
	}
	
	/**
	 * Get source path (relative file system path) from a business process<br/>
	 * For convenience
	 * @param pcs Business process
	 * @return Java source path
	 */
	public static String getSourcePath(BPMProcess pcs) {
		return JavaTool.getSourcePathFromClassName(getClassName(pcs));
	}
	
	/**
	 * Get binary path (relative file system path) from a business process<br/>
	 * For convenience
	 * @param pcs Business process
	 * @return Java binary path
	 */
	public static String getBinaryPath(BPMProcess pcs) {
		return JavaTool.getBinaryPathFromClassName(getClassName(pcs));
	}

	/**
	 * Compile and add to the classpath the Java class of a business process if needed
	 * Uses DynamicClassLoader and add the class to CoreCache
	 * @param pcs Business process
	 * @param force Forced (re)compilation
	 * @return str Error
	 */
	public static String compileAndLoadClass(BPMProcess pcs, boolean force) {
		try {
			DocumentDB src = pcs.getField("pcs_script_id").getDocument(pcs.getGrant());
			return compileAndLoadClass(getClassName(pcs), src, force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}
	
	/**
	 * Get external object class name from business name and module
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getExternalObjectClassName(String mdl, String name) {
		return getConfigurationObjectClassName("com.lanvono.extobjects", mdl, name);
	}
	
	/**
	 * Get class name from a external object<br/>
	 * For convenience
	 * @param ext External object
	 * @return Java class name
	 */
	public static String getClassName(ObjectExternal ext) {
		String cls = ext.getFieldValue("obe_class");
		if (!Tool.isEmpty(cls))
			return cls;
		return getExternalObjectClassName(ext.getFieldValue("row_module_id.mdl_name"), ext.getFieldValue("obe_name"));
	}
	
	/**
	 * Get source path (relative file system path) from an external object<br/>
	 * For convenience
	 * @param ext External object
	 * @return Java source path
	 */
	public static String getSourcePath(ObjectExternal ext) {
		return JavaTool.getSourcePathFromClassName(getClassName(ext));
	}
	
	/**
	 * Get binary path (relative file system path) from an external object<br/>
	 * For convenience
	 * @param ext External object
	 * @return Java binary path
	 */
	public static String getBinaryPath(ObjectExternal ext) {
		return JavaTool.getBinaryPathFromClassName(getClassName(ext));
	}

	/**
	 * Compile and add to the classpath the Java class of a external object if needed
	 * Uses DynamicClassLoader and add the class to CoreCache
	 * @param ext External object
	 * @param force Forced (re)compilation
	 * @return str Error
	 */
	public static String compileAndLoadClass(ObjectExternal ext, boolean force) {
		// The class name is computed outside the try, so a failure here propagates instead of
		// becoming an error string.
		String cn = getClassName(ext);
		try { 
			DocumentDB src = ext.getField("obe_script_id").getDocument(ext.getGrant());
			return compileAndLoadClass(cn, src, force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}

	/**
	 * Get disposition class name from business name and module<br/>
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getDispositionClassName(String mdl, String name) {
		return getConfigurationObjectClassName("com.lanvono.dispositions", mdl, name);
	}

	/**
	 * Get class name from a disposition<br/>
	 * For convenience
	 * @param dis Disposition
	 * @return Java class name
	 */
	public static String getClassName(Disposition dis) {
		String cls = dis.getFieldValue("dis_class");
		if (!Tool.isEmpty(cls))
			return cls;
		return getDispositionClassName(dis.getFieldValue("row_module_id.mdl_name"), dis.getFieldValue("dis_code"));
	}
	
	/**
	 * Get base directory (relative file system path) from a disposition<br/>
	 * For convenience
	 * @param dis Disposition
	 * @return Base directory
	 */
	public static String getBasePath(Disposition dis) {
		return getBasePathFromClassName(getClassName(dis));
	}

	/**
	 * Get source path (relative file system path) from a disposition<br/>
	 * For convenience
	 * @param dis Disposition
	 * @return Java source path
	 */
	public static String getSourcePath(Disposition dis) {
		return getSourcePathFromClassName(getClassName(dis));
	}

	/**
	 * Get binary path (relative file system path) from a disposition<br/>
	 * For convenience
	 * @param dis Disposition
	 * @return Java binary path
	 */
	public static String getBinaryPath(Disposition dis) {
		return getBinaryPathFromClassName(getClassName(dis));
	}

	/**
	 * Compile and add to the classpath the Java class of a disposition if needed
	 * Uses DynamicClassLoader and add the class to CoreCache
	 * @param dis Disposition
	 * @param force Forced (re)compilation
	 * @return str Error
	 */
	public static String compileAndLoadClass(Disposition dis, boolean force) {
		try {
			DocumentDB src = dis.getField("dis_script_id").getDocument(dis.getGrant());
			return compileAndLoadClass(getClassName(dis), src, force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}

	/**
	 * Get adapter class name from business name and module<br/>
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getAdapterClassName(String mdl, String name) {
		return getConfigurationObjectClassName("com.lanvono.adapters", mdl, name);
	}

	/**
	 * Get class name from an adapter<br/>
	 * For convenience
	 * @param adp Adapter
	 * @return Java class name
	 */
	public static String getClassName(Adapter adp) {
		String cls = adp.getFieldValue("adp_class");
		if (!Tool.isEmpty(cls))
			return cls;
		return getAdapterClassName(adp.getFieldValue("row_module_id.mdl_name"), adp.getFieldValue("adp_name"));
	}

	/**
	 * Get base directory (relative file system path) from an adapter<br/>
	 * For convenience
	 * @param adp Adapter
	 * @return Base directory
	 */
	public static String getBasePath(Adapter adp) {
		return getBasePathFromClassName(getClassName(adp));
	}

	/**
	 * Get source path (relative file system path) from an adapter<br/>
	 * For convenience
	 * @param adp Adapter
	 * @return Java source path
	 */
	public static String getSourcePath(Adapter adp) {
		return getSourcePathFromClassName(getClassName(adp));
	}

	/**
	 * Get binary path (relative file system path) from an adapter<br/>
	 * For convenience
	 * @param adp Adapter
	 * @return Java binary path
	 */
	public static String getBinaryPath(Adapter adp) {
		return getBinaryPathFromClassName(getClassName(adp));
	}

	/**
	 * Compile and add to the classpath the Java class of an adapter if needed
	 * Uses DynamicClassLoader and add the class to CoreCache
	 * @param adp Adapter
	 * @param force Forced (re)compilation
	 * @return str Error
	 */
	public static String compileAndLoadClass(Adapter adp, boolean force) {
		try {
			DocumentDB src = adp.getField("adp_script_id").getDocument(adp.getGrant());
			return compileAndLoadClass(getClassName(adp), src, force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}

	/**
	 * Get shared code class name from business name and module<br/>
	 * For internal use only
	 * @param mdl Module name
	 * @param name Java class business name
	 * @return Java class name
	 */
	public static String getSharedCodeClassName(String mdl, String name) {
		return getConfigurationObjectClassName("com.lanvono.commons", mdl, name);
	}

	/**
	 * Get class name from a shared code<br/>
	 * For convenience
	 * @param scr Shared code
	 * @return Java class name
	 */
	public static String getClassName(Script scr) {
		// Shared code has no explicit class field, so the name is always derived from module and
		// code.
		return getSharedCodeClassName(scr.getFieldValue("row_module_id.mdl_name"), scr.getFieldValue("scr_code"));
	}

	/**
	 * Get base directory (relative file system path) from a shared code<br/>
	 * For convenience
	 * @param scr Shared code
	 * @return Base directory
	 */
	public static String getBasePath(Script scr) {
		return getBasePathFromClassName(getClassName(scr));
	}

	/**
	 * Get source path (relative file system path) from a shared code<br/>
	 * For convenience
	 * @param scr Shared code
	 * @return Java source path
	 */
	public static String getSourcePath(Script scr) {
		return getSourcePathFromClassName(getClassName(scr));
	}

	/**
	 * Get binary path (relative file system path) from a shared code<br/>
	 * For convenience
	 * @param scr Shared code
	 * @return Java binary path
	 */
	public static String getBinaryPath(Script scr) {
		return getBinaryPathFromClassName(getClassName(scr));
	}

	/**
	 * Compile and add to the classpath the Java class of a shared code if needed
	 * Uses DynamicClassLoader and add the class to CoreCache
	 * @param scr Shared code
	 * @param force Forced (re)compilation
	 * @return str Error
	 */
	public static String compileAndLoadClass(Script scr, boolean force) {
		try {
			DocumentDB src = scr.getField("scr_file").getDocument(scr.getGrant());
			return compileAndLoadClass(getClassName(scr), src, force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}

	/*********************************************************
	 * Document handling for Java source compilation
	 *********************************************************/

	/**
	 * Get Java source document (for compilation) from a document ID<br/>
	 * For internal use only
	 * @param g Grant
	 * @param docId Document ID
	 * @return Java source document if not empty and valid, null if not a Java source
	 * @throws IOException Empty document ID or empty document
	 */
	public static DocumentDB getJavaDocument(Grant g, String docId) throws IOException {
		// The default row ID counts as no document. A document that is not Java yields null
		// instead of an exception.
		if (!Tool.isEmpty(docId) && !ObjectField.DEFAULT_ROW_ID.equals(docId)) {
			DocumentDB doc = DocumentDB.getDocument(docId, g);
			if (Tool.isEmpty(doc))
				throw new IOException("Empty document");
			return isJavaSource(doc) ? doc : null;
		} else
			throw new IOException("Empty document ID");
	}

	/*********************************************************
	 * Java source compilation
	 *********************************************************/

	/**
	 * Compile as Java class the given file<br/>
	 * For internal use only
	 * @param srcDir Source directory
	 * @param binDir Binary directory
	 * @param files Paths of the source file relative to the source directory
	 * @return str Compilation messages (warnings...)
	 * @throws JavaCompilationException
	 */
	public static String compile(String srcDir, String binDir, String[] files) throws JavaCompilationException {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		String[] srcs = new String[files.length];
		for (int i = 0; i < files.length; i++)
			srcs[i] = srcDir + "/" + files[i];
		new File(binDir).mkdirs();
		new File(srcDir).mkdirs();
		String[] args = new String[] {
			"-d", binDir,
			"-cp", getClassPath() + File.pathSeparator + binDir,
			"-g",
		};
		// The binary directory is appended to the class path so classes compiled earlier resolve;
		// "-g" keeps full debug information. A non-zero status means failure.
		int res = compiler.run(null, out, err, Tool.concat(args, srcs));
		if (res != 0) {
			String e = null;
			// The error stream is decoded with the platform default charset and added to the
			// exception message.
			try { e = new String(err.toByteArray()); } catch (Exception e1) {}
			throw new JavaCompilationException("Class compilation error (status " + res + ")" + (e==null?"":"\n" + e));
		}
		String o = "";
		try { o = new String(out.toByteArray()); } catch (Exception e) {}
		return o;
	}

	/**
	 * Compile as Java class the given file<br/>
	 * For internal use only
	 * @param srcDir Source directory
	 * @param binDir Binary directory
	 * @param file Path of the source file relative to the source directory
	 * @return str Compilation messages (warnings...)
	 * @throws JavaCompilationException
	 */
	public static String compile(String srcDir, String binDir, String file) throws JavaCompilationException {
		return compile(srcDir, binDir, new String[] { file });
	}
	
	/**
	 * Test Java class compilation and logs error if any<br/>
	 * If a source is provided, it is persisted in the source directory
	 * For internal use only
	 * @param srcDir Source directory (if null the default source directory is used)
	 * @param binDir Binary directory (if null the default binary directory is used)
	 * @param cn Fully-qualified class name
	 * @param src Java source code (if null use the source file already in place if any)
	 * @param force Forced (re)compilation (even if already existing because valid)
	 * @return Compilation messages if any, null if compilation was a success
	 */
	public static String compile(String srcDir, String binDir, String cn, byte[] src, boolean force) {
		if(srcDir == null) srcDir = JavaTool.getSrcDir();
		if(binDir == null) binDir = JavaTool.getBinDir();
		// Let's get binary
		File binFile = new File(JavaTool.getBinaryPathFromClassName(cn));
		File bf = new File(binDir + "/" + binFile.getPath()).getAbsoluteFile();
		// Then source file
		File srcFile = new File(JavaTool.getSourcePathFromClassName(cn));
		File sf = new File(srcDir + "/" + srcFile.getPath()).getAbsoluteFile();
		// With a null source, an empty file is written only when none exists yet or when forced.
		if (force || src != null || !sf.exists()) {
			// Write the source file if forced, if a source is given or if it does not exist yet (empty if source is null)
			try {
				if (!FileTool.writeFile(sf, (src == null ? new byte[0] : src)))
					return "Unable to write file " + sf.getPath();
			} catch (Exception e) {
				return "Compile error:" + e.getMessage();
			}
		}
		// Compile class file (if it doesn't already exist, is older than the source or if forced)
		String res = null;
		// Recompiles when forced, when there is no class file, or when the class file is older
		// than the source. Writing a given source updates its time stamp, so a new source normally
		// triggers compilation.
		if (force || !bf.exists() || bf.lastModified() < sf.lastModified()) {
			try {
				res = compile(srcDir, binDir, srcFile.getPath());
			} catch (Exception e) {
				res = "Compile error:"+e.getMessage();
			}
			AppLog.info(JavaTool.class, "getClass", "Java class " + cn + " compiled", null);
			AppLog.debug(JavaTool.class, "getClass", "Java class " + cn + " compilation output: " + res, null);
		}
		// An empty compiler output is turned into null, meaning success.
		return Tool.isEmpty(res) ? null : res;
	}

	/**
	 * Compile and add to the classpath a document source code if needed<br/>
	 * The class is added to CoreCache in case of successful compilation
	 * For internal use only
	 * @param g Grant to access document ID
	 * @param cn Fully-qualified class name
	 * @param docId Source document ID
	 * @param force Forced compilation (even if already existing because valid)
	 * @return Compilation messages if any, null if compilation was a success or compilation not needed
	 */
	public static String compileAndLoadClass(Grant g, String cn, String docId, boolean force) {
		try {
			DocumentDB doc = getJavaDocument(g, docId);
			if (doc == null)
				return "Document for ID is not a Java source";
			return compileAndLoadClass(cn, doc, force);
		} catch (IOException e) {
			return "Compile error: " + e.getMessage();
		}
	}


	/**
	 * Compile and add to the classpath a document source code if needed<br/>
	 * No Java source document => nothing is compiled
	 * The class is added to CoreCache in case of successful compilation
	 * For internal use only
	 * @param cn Fully-qualified class name
	 * @param doc Java source code document
	 * @param force Forced compilation (even if already existing because valid)
	 * @return Compilation messages if any, null if compilation was a success or not needed
	 */
	public static String compileAndLoadClass(String cn, DocumentDB doc, boolean force) {
		try {
			// A missing or non-Java document is not an error: nothing is compiled and null is
			// returned.
			if (doc == null || !isJavaSource(doc))
				return null;
			return compileAndLoadClass(null, null, cn, doc.getBytes(true), force);
		} catch (Exception e) {
			return "Compile error: " + e.getMessage();
		}
	}
	
	/**
	 * Compile and add to the classpath a source code if needed<br/>
	 * If no source is provided, uses existing source file if any
	 * The class is added to CoreCache in case of successful compilation
	 * For internal use only
	 * @param cn Fully-qualified class name
	 * @param src Java source code (if null use the source file already in place if any)
	 * @param force Forced compilation (even if already existing because valid)
	 * @return Compilation messages if any, null if compilation was a success
	 */
	public static String compileAndLoadClass(String cn, byte[] src, boolean force) {
		return compileAndLoadClass(null, null, cn, src, force);
	}

	/**
	 * Compile and add to the classpath a source code if needed<br/>
	 * If no source is provided, uses existing source file if any
	 * The class is added to CoreCache in case of successful compilation
	 * For internal use only
	 * @param srcDir Source directory (if null the default source directory is used)
	 * @param binDir Binary directory (if null the default binary directory is used)
	 * @param cn Fully-qualified class name
	 * @param src Java source code (if null use the source file already in place if any)
	 * @param force Forced compilation (even if already existing because valid)
	 * @return Compilation messages if any, null if compilation was a success
	 */
	public static String compileAndLoadClass(String srcDir, String binDir, String cn, byte[] src, boolean force) {
		String err = compile(srcDir, binDir, cn, src, force);
		// Any non-empty javac output, warnings included, counts as an error here, so the class is
		// then neither reloaded nor cached.
		if (Tool.isEmpty(err)) // Compile built class loaded from DynamicClassLoader 
			err = DynamicClassLoader.compile(false, true);
		if (Tool.isEmpty(err)) { // Add class to core cache 
			CoreCache.getInstance().addClass(cn);
			return null;
		}
		// The prefix marks the message as a compilation failure for callers that read the returned
		// string.
		return "JAVACOMPILATION:" + err;
	}

	/**
	 * Check if a document is a Java file
	 * @param docId Document ID
	 * @return True if valid Java source 
	 */
	public static boolean isJavaSource(String docId) {
		// The document is read with the system admin grant, whatever the caller's rights.
		return isJavaSource(DocumentDB.getDocument(docId, Grant.getSystemAdmin()));
	}

	/**
	 * Check if a document is a Java file
	 * @param doc Java source code document
	 * @return True if valid Java source 
	 */
	public static boolean isJavaSource(DocumentDB doc) {
		// The extension is compared exactly, so "JAVA" does not match.
		return doc != null && "java".equals(doc.getExtension());
	}
	
	/**
	 * Compile all the sources in the source directory
	 * @param srcDir Source directory
	 * @param binDir Target binary directory
	 * @param force true to clean the binary directory before compiling
	 * @return List of the compiled class files (empty if compilation failed)
	 */
	public static List<String> compileAndGetClassFiles(String srcDir, String binDir, boolean force) throws Exception {
		List<String> cls = new ArrayList<>();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager fm = compiler.getStandardFileManager(null, null, null)) {
			File bin = new File(binDir);
			if (force) {
				// Only a forced run wipes the binary directory; otherwise older class files stay and
				// are listed too.
				FileTool.deleteFileOrDir(bin);
				bin.mkdirs();
			}
			fm.setLocation(StandardLocation.CLASS_OUTPUT, Collections.singleton(bin));
			List<String> fs = FileTool.getAllFiles(srcDir, "^.*\\.java", true);
			File[] files = new File[fs.size()];
			for (int i = 0; i < files.length; i++)
				files[i] = new File(fs.get(i));

			JavaCompiler.CompilationTask task = compiler.getTask(null, fm, null, null, null, fm.getJavaFileObjects(files));
			if (task.call()) {
				// Lists every class file under the output directory, recursively, and only when
				// compilation succeeded; on failure the list stays empty.
				for (JavaFileObject f : fm.list(StandardLocation.CLASS_OUTPUT, "", Collections.singleton(JavaFileObject.Kind.CLASS), true))
					cls.add(f.getName());
			}
		}
		return cls;
	}

	/**
	 * Load class from core cache
	 * @param name Name of the class
	 * @return Class found in the cache
	 */
	public static Class<?> getClass(String name) {
		return CoreCache.getInstance().getClass(name);
	}

	/*********************************************************
	 * JAR building
	 *********************************************************/
	
	public static String getJarDir() {
		return Tool.checkDir("build", Platform.getProjectDir());
	}
	
	public static String getJarPath(String jarName) {
		return getJarDir() + "/" + jarName;
	}
	
	public static String buildJar(String binDir, String jarName) {
		try {
			String jarPath = getJarPath(jarName);
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

			// Closing the stream writes the manifest and central directory before the path is
			// returned.
			try (JarOutputStream target = new JarOutputStream(new FileOutputStream(jarPath), manifest)) {
				addJar(new File(binDir), binDir, target);
			}
			return jarPath;
		} catch (Exception e) {
			AppLog.error(JavaTool.class, "buildJar", "Unable to build jar", e, null);
			// Failure is logged and signalled by null rather than by an exception.
			return null;
		}
	}
	
	private static void addJar(File source, String root, JarOutputStream target) throws IOException {
		BufferedInputStream in = null;
		try {
			if (source.isDirectory()) {
				String name = source.getPath().replace("\\", "/");
				if (!name.endsWith("/"))
					name += "/";
				// Entry names are relative to root: the path minus root and one separator.
				name = name.substring(root.length() + 1);
				if (!name.isEmpty()) {
					JarEntry entry = new JarEntry(name);
					entry.setTime(source.lastModified());
					target.putNextEntry(entry);
					target.closeEntry();
				}
				for (File f : source.listFiles())
					addJar(f, root,  target);
			} else {
				String name = source.getPath().replace("\\", "/");
				name = name.substring(root.length() + 1);
				JarEntry entry = new JarEntry(name);
				entry.setTime(source.lastModified());
				target.putNextEntry(entry);
				in = new BufferedInputStream(new FileInputStream(source));

				byte[] buffer = new byte[2048];
				for (;;)  {
					int count = in.read(buffer);
					// A negative count means end of stream.
					if (count < 0)
						break;
					target.write(buffer, 0, count);
				}
				target.closeEntry();
			}
		} finally {
			if (in != null)
				in.close();
		}
	}
}
