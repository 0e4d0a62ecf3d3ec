package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * ZIP file helper class. Provides methods to build and read ZIP files.
 */
public class ZIPTool 
{
	/** Hidden constructor, prevent instanciation. */
	private ZIPTool()
	{
	}

	/**
	 * Build a ZIP archive from all files in a given directory (rootDir).
	 * @param rootDir Root dir path
	 * @param out ZIP file output stream
	 * @throws Exception error during archiving process
	 */
	public static void build(String rootDir, OutputStream out) throws Exception
	{
		build(rootDir, out, null);
	}
	/**
	 * Build a ZIP archive from a list of files in a given directory (rootDir).
	 * If the list is null or empty, all files of rootDir are added.
	 * @param rootDir Root dir path (without trailing slash)
	 * @param out ZIP file output stream
	 * @param files files to add (relative to rootDir)
	 * @throws Exception error during archiving process
	 */
	public static void build(String rootDir, OutputStream out, List<String> files) throws Exception
	{
		// A null rootDir becomes "", so relative names resolve as "/" + file.
		if(rootDir==null) rootDir = "";
		if(files==null) files = new ArrayList<>();
		// A null or empty list means all files under rootDir, recursively.
		if(files.isEmpty())
		{
			files = new ArrayList<>();
			for(File f: FileUtils.listFiles(new File(rootDir), null, true))
			{
				// This strips the "rootDir/" prefix. For example, rootDir "/tmp/a" and file
				// "/tmp/a/b/c.txt" give "b/c.txt". It needs rootDir without a trailing slash.
				if(f.isFile()) files.add(f.getPath().substring(rootDir.length() + 1));	
			}
		}

		// Closing the ZipOutputStream also closes the caller's out.
		try(ZipOutputStream zip = new ZipOutputStream(out))
		{
			byte[] buf = new byte[128 * 1024];
			
			String file;		
			File f;
			boolean abs;
			
			for (int i = 0; i < files.size(); i++)
			{
				// ZIP entry names use '/', so Windows separators are converted.
				file = files.get(i).replace('\\', '/');
				
				f = new File(file);
				abs = f.isAbsolute();
				
				if(!abs) f = new File(rootDir + "/" + file);
				
				if (f.exists())
				{
					try(FileInputStream in = new FileInputStream(f))
					{
						// Absolute paths keep only the file name. Two files with the same name
						// make putNextEntry throw a duplicate-entry ZipException.
						zip.putNextEntry(new ZipEntry(abs ? f.getName() : file));
					
						int len;
						while ((len = in.read(buf)) > 0)
						{
							zip.write(buf, 0, len);
						}
	
						zip.closeEntry();
					}
				}
				else
				{
					// Missing files are logged and skipped, and the archive is still built.
					AppLog.warning(ZIPTool.class, "build", "File " + f.getPath() + " does not exists", null, null);
				}
			}
		}
	}

	/**
	 * Build a ZIP archive from a list of files in a given directory (rootDir).
	 * @param rootDir Root dir path (without trailing slash)
	 * @param zipFile ZIP file path
	 * @param files list of files (relative to rootDir) to add in ZIP
	 * @return built ZIP file
	 * @throws Exception error during archiving process
	 */
	public static File build(String rootDir, String zipFile, List<String> files) throws Exception
	{
		// A null list returns null, while an empty list archives the whole of rootDir.
		if (files == null)
			return null;
		
		if(zipFile == null) zipFile = "archive.zip";
		File z = new File(zipFile);
		// A relative zipFile is placed under rootDir, or "." when rootDir is null. For example,
		// rootDir "/tmp/a" and "x.zip" give "/tmp/a/x.zip".
		if(!z.isAbsolute()) z = new File((rootDir == null ? "." : rootDir) + "/" + zipFile);
		
		// The false flag means an existing archive is overwritten, not appended to.
		try
		(
			FileOutputStream out = new FileOutputStream(z, false)
		)
		{
			build(rootDir, out, files);
		}
		
		return z;
	}
	
	/**
	 * Build a ZIP archive from a map of files
	 * @param out ZIP file output stream
	 * @param files map of file name => file content
	 * @throws Exception error during archiving process
	 */
	public static void build(OutputStream out, Map<String, byte[]> files) throws Exception
	{
		if(files == null) files = new HashMap<>();
		
		try
		(
			ZipOutputStream zip = new ZipOutputStream(out);
		)
		{
			byte[] buf = new byte[4096];
			
			// Entry order follows the map's iteration order.
			for (String file : files.keySet())
			{
				byte[] content = files.get(file);
				// Null content becomes an empty entry.
				try
				(
					ByteArrayInputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
				)
				{
					// putNextEntry closes the previous entry, and close() closes the last one, so
					// no closeEntry call is needed.
					zip.putNextEntry(new ZipEntry(file));
				
					int len;
					while ((len = in.read(buf)) > 0)
					{
						zip.write(buf, 0, len);
					}
				}
			}
		}
	}

	/**
	 * Build a ZIP archive from a map of files
	 * @param zipFile ZIP file path
	 * @param files map of file name => file content
	 * @return built ZIP file content
	 * @throws Exception error during archiving process
	 */
	public static byte[] build(String zipFile, Map<String, byte[]> files) throws Exception
	{
		if (files == null)
			return null;
		
		if(zipFile == null) zipFile = "archive.zip";
		// Unlike the rootDir overload, a relative path here resolves against the working
		// directory. The file stays on disk after it is read back.
		File z = new File(zipFile);
		
		try
		(
			FileOutputStream out = new FileOutputStream(z, false)
		)
		{
			build(out, files);
		}
		
		return FileTool.readFileAsBytes(z);
	}
	
	/**
	 * Extract ZIP files.
	 * @param zipFilePath file path
	 * @param destDir destination directory
	 * @throws Exception error during extraction process
	 */
	public static void extract(String zipFilePath, String destDir) throws Exception
	{
		extract(new File(zipFilePath), new File(destDir));
	}
	
	/**
	 * Extract ZIP files.
	 * @param zipFile file
	 * @param destDir destination directory
	 * @throws Exception error during extraction process
	 */
	public static void extract(File zipFile, File destDir) throws Exception
	{
		// The FileInputStream is closed when the private extract closes zis.
		extract(new ZipInputStream(new FileInputStream(zipFile)), destDir);
	}
	
	/**
	 * Extract ZIP files.
	 * @param zipData binary
	 * @param destDir destination directory
	 * @throws Exception error during extraction process
	 */
	public static void extract(InputStream zipData, File destDir) throws Exception
	{
		extract(new ZipInputStream(zipData), destDir);
	}
	
	/**
	 * Extract ZIP files. On error the destination directory is deleted.
	 * @param zis input stream
	 * @param destDir destination directory
	 * @throws Exception error during extraction process
	 */
	private static void extract(ZipInputStream zis, File destDir) throws Exception
	{
		try
		{
			if(!destDir.exists())
				destDir.mkdirs();
			
			File f;
			ZipEntry ze;
			String dir = destDir.getAbsolutePath();
			String canonicalDir = destDir.getCanonicalPath();

			while((ze = zis.getNextEntry()) != null)
			{
				f = new File(dir + "/" + ze.getName().replace('\\', '/'));

				// Skip entries that would be written outside the destination directory
				String canonicalPath = f.getCanonicalPath();
				// Adding the separator before the prefix test stops a sibling such as
				// "/data/dest2" passing as inside "/data/dest". An entry resolving to the
				// directory itself is allowed.
				if (!canonicalPath.equals(canonicalDir) && !canonicalPath.startsWith(canonicalDir + File.separator))
				{
					AppLog.warning(ZIPTool.class, "extract", "Ignore invalid entry: " + ze.getName(), null, null);
					zis.closeEntry();
					continue;
				}
				
				if (!ze.isDirectory())
				{
					// Parent directories are created because an archive may list a file without
					// its directory entries.
					f.getParentFile().mkdirs();
					
					// An existing file at the target is replaced.
					if (f.exists())
						f.delete();
					
					int len = -1;					
					byte[] buf = new byte[4096];
										
					try
					(
						FileOutputStream fos = new FileOutputStream(f)
					)
					{
						while ((len = zis.read(buf)) > 0)
						{
							fos.write(buf, 0, len);
						}
	
						fos.flush();
					} 
				}
				else
					f.mkdirs();
				
				zis.closeEntry();
			}
			
			zis.close();
		}
		catch (Exception e)
		{
			try
			{
				// The whole destDir is deleted on failure, including files that were there before
				// the extraction.
				FileTool.deleteFileOrDir(destDir);
			}
			catch (Exception e1) {}
			
			throw e;
		}
		finally
		{
			try
			{
				if(zis != null)
					zis.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * List ZIP file
	 * @param zipFilePath path of the zip file
	 * @return sorted entry names
	 * @throws Exception error in reading ZIP
	 */
	public static List<String> list(String zipFilePath) throws Exception
	{
		return list(new File(zipFilePath));
	}
	
	/**
	 * List ZIP file
	 * @param zipFile ZIP file
	 * @return sorted entry names
	 * @throws Exception error in reading ZIP
	 */
	public static List<String> list(File zipFile) throws Exception
	{
		return list(new ZipInputStream(new FileInputStream(zipFile)));
	}
	
	/**
	 * List ZIP file
	 * @param zipData ZIP file data
	 * @return sorted entry names
	 * @throws Exception error in reading ZIP
	 */
	public static List<String> list(byte[] zipData) throws Exception
	{
		return list(new ZipInputStream(new ByteArrayInputStream(zipData)));
	}
	
	/**
	 * List ZIP file
	 * @param zis ZIP data
	 * @return sorted entry names
	 * @throws Exception error in reading ZIP
	 */
	private static List<String> list(ZipInputStream zis) throws Exception
	{
		List<String> list = new ArrayList<>();
		
		try
		{
			ZipEntry ze;
			
			while((ze = zis.getNextEntry()) != null)
			{
				list.add(ze.getName());
				zis.closeEntry();
			}
			
			zis.close();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if(zis != null)
					zis.close();
			}
			catch (Exception e) {}
		}
						
		// Names come back sorted, not in archive order.
		Tool.sort(list);
		
		return list;
	}
	
	/**
	 * Extract a ZIP stream and return its top-level XML files (except pom.xml and build.xml), sorted by name.
	 * @param zipData ZIP data
	 * @param tmpdir extraction directory
	 * @return XML files, or null if the directory cannot be listed
	 * @throws Exception error during extraction process
	 */
	public static File[]
	extractXMLFiles(InputStream zipData, String tmpdir)
	throws Exception
	{
		File tmp = new File(tmpdir);
		extract(zipData, tmp);

		// listFiles is not recursive, so only top-level XML files are returned.
		File[] files = tmp.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if("xml".equals(FileTool.getExtension(name))) {
					return !name.equals("pom.xml") && !name.equals("build.xml");
				}
				return false;
			}
		});

		// listFiles returns null if tmp is not a directory or cannot be read.
		if(files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Sorting ignores case, so "B.xml" sorts after "a.xml".
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
		}
		
		return files;
	}
}
