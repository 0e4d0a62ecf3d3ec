package com.lanvono.util.tools;

import com.lanvono.util.Tool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

/**
 * JAR file utilities
 */

public class JARTool {
	/// Forbidden constructor
	private JARTool() {
	}


	/*********************************************************
	 * Read
	 *********************************************************/

	/**
	 * Get JAR file content listing
	 * @param path File path
	 * @return List of entries
	 * @throws Exception Standard exception
	 */
	public static String content(String path) throws Exception {
		return content(new File(path));
	}
	
	/**
	 * Get JAR file content listing
	 * @param f File object
	 * @return List of entries
	 * @throws Exception Standard exception
	 */
	public static String content(File f) throws Exception {
		return content(FileTool.readFileAsBytes(f));
	}
	
	/**
	 * Get JAR file content listing
	 * @param jar JAR file content as a byte array
	 * @return List of entries
	 * @throws Exception Standard exception
	 */
	public static String content(byte[] jar) throws Exception {
		return content(new ByteArrayInputStream(jar));
	}

	/**
	 * Get JAR file content listing
	 * @param in JAR file input stream
	 * @return List of entries
	 * @throws Exception Standard exception
	 */
	public static String content(InputStream in) throws Exception {
		StringBuilder c = new StringBuilder();
		JarInputStream jis = null;
		try {
			jis = new JarInputStream(in);
			JarEntry e;
			// Directories are left out of the listing; getSize() can be -1 when the size is not
			// stored in the entry header.
			while ((e = jis.getNextJarEntry()) != null)
				if (!e.isDirectory())
					c.append(e.getName() + " (" + e.getSize() + ")\n");
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (jis != null)
					jis.close();
			} catch (Exception e) {
			}
		}
		return c.toString();
	}


	/*********************************************************
	 * Create / update
	 *********************************************************/

	/**
	 * Add a file or directory to a JAR
	 * @param dir Reference directory
	 * @param src Source file to add
	 * @param jos Target JAR stream
	 * @param entries List of current entries in the JAR to avoid having duplicate entries
	 * @throws Exception Standard exception
	 */
	private static void add(File dir, File src, JarOutputStream jos, ArrayList<String> entries) throws Exception {
		BufferedInputStream in = null;
		try {
			// The file is resolved under dir, while the entry name stays relative to dir and
			// always uses "/" separators, as JAR entry names require on every platform.
			File f = new File(dir.getAbsolutePath() + "/" + src.getPath().replace(File.separator, "/"));
			if (f.isDirectory()) {
				String n = src.getPath().replace(File.separator, "/");
				// Directory entry names must end with "/" to be read back as directories.
				if (!n.endsWith("/"))
					n += "/";
				if (entries.contains(n))
					return;
				JarEntry je = new JarEntry(n);
				je.setTime(f.lastModified());
				jos.putNextEntry(je);
				entries.add(n);
				jos.closeEntry();
				for (File s : f.listFiles()) {
					// Strips dir's absolute path plus one separator so the child is passed on
					// relative to dir: with dir /a/src, /a/src/com/x becomes com/x.
					String p = s.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1);
					add(dir, new File(p), jos, entries);
				}
				return;
			} else if (!f.canRead()) {
				return;
			}

			String n = src.getPath().replace(File.separator, "/");
			// The entries list stops a second entry with the same name, which JarOutputStream
			// rejects with a ZipException.
			if (entries.contains(n))
				return;
			JarEntry je = new JarEntry(n);
			je.setTime(f.lastModified());
			jos.putNextEntry(je);
			entries.add(n);
			in = new BufferedInputStream(new FileInputStream(f));

			byte[] buffer = new byte[4096];
			for (;;) {
				int count = in.read(buffer);
				if (count == -1)
					break;
				jos.write(buffer, 0, count);
			}
			jos.closeEntry();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 *
	 * @param dir Source directory
	 * @param pkgs Array of package names
	 * @return JAR file content as a byte array
	 */
	public static byte[] create(String dir, String[] pkgs) throws Exception {
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		create(boas, dir, pkgs);
		// The bytes are only complete after create has closed the JAR stream, which writes the
		// central directory.
		return boas.toByteArray();
	}
	
	/**
	 *
	 * @param path JAR file path
	 * @param dir Source directory
	 * @param pkgs Array of package names
	 * @throws Exception Standard exception
	 */
	public static void create(String path, String dir, String[] pkgs) throws Exception {
		create(new File(path), dir, pkgs);
	}

	/**
	 * Created JAR file from a set of packages
	 * @param file JAR file
	 * @param dir Source directory
	 * @param pkgs Array of package names
	 * @throws Exception Standard exception
	 */
	public static void create(File file, String dir, String[] pkgs) throws Exception {
		File jar = file.getAbsoluteFile();
		// An existing file is deleted first; if that fails, nothing is written.
		if (jar.exists() && !jar.delete())
			throw new Exception("Unable to delete file " + jar.getAbsolutePath());
		jar.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(jar);
		create(out, dir, pkgs);
	}

	/**
	 * Created JAR file from a set of packages
	 * @param out JAR file output stream
	 * @param dir Source directory
	 * @param incs Array of package names
	 * @throws Exception Standard exception
	 */
	public static void create(OutputStream out, String dir, String[] incs) throws Exception {
		JarOutputStream jos = null;
		try {
			ArrayList<String> entries = new ArrayList<String>();
			jos = new JarOutputStream(out);
			File d = new File(dir);
			// Each include is a path relative to dir, for example com/foo.
			if (!Tool.isEmpty(incs)) {
				for (int i = 0; i < incs.length; i++)
					add(d, new File(incs[i]), jos, entries);
			} else {
				for (File s : d.listFiles())
					add(d, new File(s.getName()), jos, entries);
			}
			jos.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (jos != null)
					jos.close();
			} catch (Exception e) {
			}
		}
	}
}
