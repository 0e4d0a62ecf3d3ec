package com.lanvono.util.tools;

import com.lanvono.util.Globals;
import com.lanvono.util.Tool;
import com.lanvono.util.exceptions.FileSizeException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Tool class to easily do various file related operations
 */
public class FileTool {

	/**
	 * 128 KiB buffer shared by all copy loops in this class.
	 */
	public static final int BUFFER_SIZE = 131072;
	
	/**
	 * Private constructor (tool class)
	 */
	private FileTool() { }
	
	/**
	 * Delete on close input stream
	 */
	public static class DeleteOnCloseInputStream extends FileInputStream {
		private File file;
		
		/**
		 * DeleteOnCloseInputStream constructor
		 * @param file File open and delete on close
		 * @throws FileNotFoundException Thrown when the file as not found
		 */
		public DeleteOnCloseInputStream(File file) throws FileNotFoundException {
			super(file);
			this.file = file;
		}
		
		@Override
		public void close() throws IOException {
			// The stream is closed before the delete because some platforms refuse to delete a
			// file that is still open. The result of the delete is not checked.
			super.close();
			if (this.file != null) this.file.delete();
		}
	}

	/**
	 * Read a file using the platform default encoding
	 * @param fileName File name
	 * @return File content
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static String readFile(String fileName) throws IOException {
		return readFile(fileName, Globals.getPlatformEncoding());
	}

	/**
	 * Read a file using the specified encoding
	 * @param fileName File name
	 * @param encoding Encoding (if null uses the platform default encoding)
	 * @return File content
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static String readFile(String fileName, String encoding) throws IOException {
		if (fileName == null) throw new IOException("Missing file path");
		return readFile(new File(fileName), encoding);
	}

	/**
	 * Read a file using the platform default encoding
	 * @param file File
	 * @return File content
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static String readFile(File file) throws IOException {
		return readFile(file, Globals.getPlatformEncoding());
	}

	/**
	 * Read a file using the specified encoding
	 * @param file File
	 * @param encoding Encoding (if null uses the platform default encoding)
	 * @return File content
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static String readFile(File file, String encoding) throws IOException {
		if (file == null) throw new IOException("Missing file");
		try (InputStream in = new FileInputStream(file)) {
			return Tool.readStream(in, encoding);
		}
	}

	/**
	 * Safe read of a file as a byte array
	 * @param fileName File name
	 * @return File content as byte array
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static byte[] readFileAsBytes(String fileName) throws IOException {
		if (fileName == null) throw new IOException("Missing file path");
		return readFileAsBytes(new File(fileName));
	}

	/**
	 * Safe read of a file as a byte array
	 * @param file File
	 * @return File content as byte array
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static byte[] readFileAsBytes(File file) throws IOException {
		if (file == null) throw new IOException("Missing file");
		try (InputStream in = new FileInputStream(file)) {
			return IOUtils.toByteArray(in);
		}
	}

	/**
	 * Safe read of a file as a base64 string
	 * @param fileName File name
	 * @return File content as base64 string
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static String readFileAsBase64(String fileName) throws IOException {
		if (fileName == null) throw new IOException("Missing file path");
		return readFileAsBase64(new File(fileName));
	}

	/**
	 * Safe read of a file as a base64 string
	 * @param file File
	 * @return File content as base64 string
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static String readFileAsBase64(File file) throws IOException {
		if (file == null) throw new IOException("Missing file");
		// The whole file is held in memory, and base64 adds a third, e.g. a 3 MB file becomes a 4
		// MB string.
		return Base64.encodeBase64String(FileTool.readFileAsBytes(file));
	}

	/**
	 * Read a file content by line
	 * @param fileName File name
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	
	public static List<String> readFileByLine(String fileName) throws IOException {
		return readFileByLine(fileName, null, 0, null);
	}
	
	/**
	 * Read a file content by line
	 * @param fileName File name
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(String fileName, String encoding) throws IOException {
		return readFileByLine(fileName, null, 0, encoding);
	}
	
	/**
	 * Read a file content by line
	 * @param file File
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(File file) throws IOException {
		return readFileByLine(file, null, 0, null);
	}
	
	/**
	 * Read a file content by line
	 * @param file File
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(File file, String encoding) throws IOException {
		return readFileByLine(file, null, 0, encoding);
	}

	/**
	 * Read a byte array content by line
	 * @param bytes Byte array
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(byte[] bytes) throws IOException {
		try (InputStream in = new ByteArrayInputStream(bytes)) {
			return readFileByLine(in, null, 0, null);
		}
	}

	/**
	 * Read a byte array content by line
	 * @param bytes Byte array
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(byte[] bytes, String encoding) throws IOException {
		try (InputStream in = new ByteArrayInputStream(bytes)) {
			return readFileByLine(in, null, 0, encoding);
		}
	}

	/**
	 * Read a file content by line
	 * @param is Input stream
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(InputStream is) throws IOException {
		return readFileByLine(is, null, 0, null);
	}
	
	/**
	 * Read a file content by line
	 * @param is Input stream
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(InputStream is, String encoding) throws IOException {
		return readFileByLine(is, null, 0, encoding);
	}

	/**
	 * Read a file content by line
	 * @param fileName File name
	 * @param pattern Pattern of the lines to keep
	 * @param nb Number of lines to read (if positive: the first lines, if negative: the last lines, if 0: all lines)
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(String fileName, String pattern, int nb, String encoding) throws IOException {
		if (fileName == null) throw new IOException("Missing file path");
		return readFileByLine(new File(fileName), pattern, nb, encoding);
	}

	/**
	 * Read a file content by line
	 * @param file File
	 * @param pattern Pattern of the lines to keep
	 * @param nb Number of lines to read (if positive: the first lines, if negative: the last lines, if 0: all lines)
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(File file, String pattern, int nb, String encoding) throws IOException {
		if (file == null) throw new IOException("Missing file");
		try (InputStream in = new FileInputStream(file)) {
			return readFileByLine(in, pattern, nb, encoding);
		}
	}

	/**
	 * Read a file content by line
	 * @param is Input stream
	 * @param pattern Pattern of the lines to keep
	 * @param nb Number of lines to read (if positive: the first lines, if negative: the last lines, if 0: all lines)
	 * @param encoding Encoding (if null uses the platform default encoding
	 * @return List of lines
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> readFileByLine(InputStream is, String pattern, int nb, String encoding) throws IOException {
		if (Tool.isEmpty(encoding)) encoding = Globals.getPlatformEncoding();
		// In this path the stream is left open for the caller. The filtered path below closes it
		// through the BufferedReader.
		if (nb == 0 && Tool.isEmpty(pattern))
			return IOUtils.readLines(is, encoding);
		else {
			List<String> out = new ArrayList<>();
			String line;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(is, encoding))) {
				while ((line = in.readLine()) != null) {
					// String.matches needs the whole line to match the pattern, e.g. "ERROR.*"
					// keeps lines that start with ERROR.
					if(!Tool.isEmpty(pattern) && !line.matches(pattern)) continue;
					out.add(line);
					// For first lines, reading stops as soon as nb lines are kept. The rest of the
					// stream is never read.
					if(nb>0 && out.size() == nb) return out; // Stop now when getting only the first nb lines
					// Sliding window for the last lines: with nb = -3, the list is trimmed back to
					// 3 entries whenever a fourth arrives, so only the last 3 matching lines
					// remain at the end of the stream.
					if(nb<0 && out.size() == -nb+1) out.remove(0); // Remove the first line with -nb+1 to only have the last -nb lines
				}
			}
			return out;
		}
	}

	/**
	 * Write a file with the specified content and encoding
	 * @param fileName File name
	 * @param content File content
	 * @return true if successful
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static boolean writeFile(String fileName, String content) throws IOException {
		return writeFile(fileName, content.getBytes( Globals.getPlatformEncoding()));
	}

	/**
	 * Write a file with the specified content and encoding
	 * @param fileName File name
	 * @param content File content
	 * @param encoding Encoding (if null uses the platform default encoding)
	 * @return true if successful
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static boolean writeFile(String fileName, String content, String encoding) throws IOException {
		// The encoding must name a supported charset, otherwise UnsupportedEncodingException, an
		// IOException, is thrown before any file is touched.
		return writeFile(fileName, content.getBytes(encoding));
	}

	/**
	 * Write a file with the specified content and encoding
	 * @param file File
	 * @param content File content
	 * @return true if successful
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static boolean writeFile(File file, String content) throws IOException {
		return writeFile(file, content.getBytes( Globals.getPlatformEncoding()));
	}

	/**
	 * Write a file with the specified content and encoding
	 * @param file File
	 * @param content File content
	 * @param encoding Encoding
	 * @return true if successful
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static boolean writeFile(File file, String content, String encoding) throws IOException {
		return writeFile(file, content.getBytes(encoding));
	}

	/**
	 * Write a file with the specified binary content
	 * @param fileName File name
	 * @param content Binary content
	 * @return true if successful
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static boolean writeFile(String fileName, byte[] content) throws IOException {
		if (fileName == null) throw new IOException("Missing file path");
		return writeFile(new File(fileName), content);
	}

	/**
	 * Write a file with the specified binary content
	 * @param file File
	 * @param content Binary content
	 * @return true if successful
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static boolean writeFile(File file, byte[] content) throws IOException {
		if (file == null) throw new IOException("Missing file");
		// A directory is refused so it is never deleted and replaced by a file.
		if (file.isDirectory()) throw new IOException("File is a directory");
		file.mkdirs();
		if (file.exists()) file.delete();
		try (OutputStream out = new FileOutputStream(file)) {
			return writeFile(out, content);
		}
	}

	/**
	 * Writes all bytes from a byte array into the provided output stream. 
	 * The output stream is closed. 
	 * @param out Output stream
	 * @param content Byte array to write
	 * @throws IOException Thrown when an error occurs
	 * @return true when the content has been written
	 */
	public static boolean writeFile(OutputStream out, byte[] content) throws IOException {
		IOUtils.write(content, out);
		// The stream is closed here even when the caller opened it in a try-with-resources. The
		// second close there has no effect.
		out.close();
		return true;
	}

	/**
	 * Copy a file
	 * @param in In file
	 * @param out Out file
	 * @param permitOverwrite Permit overwrite
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static void copyFile(File in, File out, boolean permitOverwrite) throws IOException {
		if (in == null) throw new IOException("Missing source file");
		if (out == null) throw new IOException("Missing destination file");
		if (!in.exists()) throw new IOException("File doesn't exist: "+in.getPath());
		// When overwrite is permitted, the old file is removed before the copy starts. If the copy
		// then fails, neither the old nor the new content remains.
		if (out.exists()) {
			if (!permitOverwrite) throw new IOException("File already exists: "+out.getPath());
			else out.delete();
		}
		// A destination with no parent path is written relative to the working directory, so no
		// directory needs to be created.
		File dir = out.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}

		try (FileInputStream i = new FileInputStream(in)) {
			try (FileOutputStream o = new FileOutputStream(out)){
				// Copy data
				byte[] data = new byte[BUFFER_SIZE];
				int z;
				while( (z=i.read(data)) != -1)
					o.write(data, 0, z);
				// BUFFER_SIZE is 128 * 1024 bytes, so each read moves at most 128 KiB.
				o.flush();
			}
		}
	}

	/**
	 * Copy a file
	 * @param in In file path
	 * @param out Out file path
	 * @param permitOverwrite Permit overwrite
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static void copyFile(String in, String out, boolean permitOverwrite) throws IOException {
		if (in == null) throw new IOException("Missing source file path");
		if (out == null) throw new IOException("Missing destination file path");
		copyFile(new File(in), new File(out), permitOverwrite);
	}

	/**
	 * Write an input stream into a file, create the file and its parent directories
	 * @param in Input stream
	 * @param out Out file
	 * @throws FileNotFoundException Thrown when the file as not found
	 */
	public static void writeFile(InputStream in, File out) throws FileNotFoundException {
		// A null stream or file returns without writing anything and without an error.
		if (in == null || out == null) return;

		// First delete the file and re-create it with the parent directories
		out.mkdirs();
		if (out.exists()) out.delete();
		// This method owns the new FileOutputStream, and the call below closes it.
		writeFile(in, new FileOutputStream(out));
	}

	/**
	 * Write an input stream into an output stream
	 * @param in Input stream
	 * @param out Output stream
	 */
	public static void writeFile(InputStream in, OutputStream out) {
		byte[] buf = new byte[BUFFER_SIZE];
		int len;
		
		// Read or write errors stop the copy and are rethrown as UncheckedIOException. Both streams
		// are always closed, so neither can be used after this call.
		try {
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			// Quietly shutdown
		} finally {
			if (in != null) try { in.close(); } catch (Exception e) {}
			if (out != null) try { out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Concatenate input streams into an output stream
	 * @param in Input streams
	 * @param out Output stream
	 */
	public static void concatFiles(InputStream[] in, OutputStream out) {
		byte[] buf = new byte[BUFFER_SIZE];
		int len;

		try {
			// Streams are copied in array order. A failure on one skips all later ones, but the
			// finally block still closes every stream and the output.
			for(int i=0; i<in.length; i++) {
				while ((len = in[i].read(buf)) > 0)
					out.write(buf, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			// Quietly shutdown
		} finally {
			for(int i=0; i<in.length; i++) {
				try { in[i].close(); } catch (Exception e) {}
			}
			try { out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Write an input stream into an output stream limited in size
	 * @param in Input stream
	 * @param out Output stream
	 * @param limit Size limit in MB, 0 for no limit
	 * @throws FileSizeException Thrown if the file size exceeds the limit
	 */
	public static void writeFile(InputStream in, OutputStream out, long limit) throws FileSizeException {
		// The limit is given in MB and converted to bytes, e.g. 5 becomes 5 * 1024 * 1024 =
		// 5242880. A zero or negative limit gives 0, which means no limit.
		long olimit = Math.max(limit * 1024L * 1024L, 0l);
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			long size = 0l;
			while ((len = in.read(buf)) > 0) {
				size += (long)len;
				// The size is checked before writing, so the chunk that crosses the limit is never
				// written. The output then holds only the chunks read before it.
				if (olimit > 0l && size > olimit) {
					// Read and discard the rest of the input
					while (in.read(buf) > 0);
					// The input is drained first so the sender has fully delivered its data before
					// the size error is raised.
					throw new FileSizeException(Long.toString(limit));
				}
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (FileSizeException se) {
			throw se;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			// Quietly shutdown
		} finally {
			if (in != null) try { in.close(); } catch (Exception e) {}
			if (out != null) try { out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Delete a file or directory using Apache Commons
	 * @param name File or directory to delete, can be null
	 * @return Success
	 */
	public static boolean deleteFileOrDir(String name) {
		if (name == null) return false;
		return deleteFileOrDir(new File(name));
	}

	/**
	 * Delete a file or directory using Apache Commons
	 * @param f File or directory to delete, can be null
	 * @return Success
	 */
	public static boolean deleteFileOrDir(File f) {
		try {
			// forceDelete removes directories together with their contents. Any failure is printed
			// and reported as false.
			FileUtils.forceDelete(f);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Get file name (ie. without the paths)
	 * @param path File path
	 * @return File name
	 */
	public static String getName(String path) {
		// Surrounding whitespace is trimmed from the name part only.
		return (new File(path)).getName().trim();
	}
	
	/**
	 * Get file extension (ie. suffix)
	 * @param path File path
	 * @return File extension in lowercase
	 */
	public static String getExtension(String path) {
		String n = getName(path);
		// Without a dot the whole name is returned, e.g. "README" gives "readme". "archive.TAR.GZ"
		// gives "gz".
		return (n.substring(n.lastIndexOf('.') + 1)).toLowerCase();
	}

	/**
	 * Get the size of a directory
	 * @param path Directory path
	 * @return Directory size
	 */
	public static long sizeOfDirectory(String path) {
		return sizeOfDirectory(new File(path));
	}
	
	/**
	 * Get the size of a directory
	 * @param dir Directory
	 * @return Directory size, -1 in error case
	 */
	public static long sizeOfDirectory(File dir) {
		try {
			final AtomicLong size = new AtomicLong(0);
			// The walk does not follow symbolic links, and only file sizes are summed. Directory
			// entries add nothing.
			Files.walkFileTree(Paths.get(dir.getAbsolutePath()), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	                size.addAndGet(attrs.size());
	                return FileVisitResult.CONTINUE;
	            }
	            @Override
	            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
	                // Skip folders that can't be traversed
	                return FileVisitResult.CONTINUE;
	            }
	        });
			return size.get();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Get all the files contained in a directory and its subdirectories
	 * @param dir Directory
	 * @return List of file paths
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> getAllFiles(String dir) throws IOException {
		return getAllFiles(new File(dir), null, true);
	}
	
	/**
	 * Get all the files contained in a directory and its subdirectories
	 * @param dir Directory
	 * @return List of file paths
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> getAllFiles(File dir) throws IOException {
		return getAllFiles(dir, null, true);
	}

	/**
	 * Get all the files contained in a directory and its subdirectories
	 * @param dir Directory
	 * @param pattern Optional pattern on the files to return
	 * @param sort Sort or not the files
	 * @return List of file paths
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> getAllFiles(String dir, String pattern, boolean sort) throws IOException {
		return getAllFiles(new File(dir), pattern, sort);
	}
	
	/**
	 * Get all the files contained in a directory and its subdirectories
	 * @param dir Directory
	 * @param pattern Optional pattern on the files to return
	 * @param sort Sort or not the files
	 * @return List of file paths
	 * @throws IOException Thrown when an I/O error occurs
	 */
	public static List<String> getAllFiles(File dir, String pattern, boolean sort) throws IOException {
		List<String> files = new ArrayList<>();
		Path path = dir.toPath();
		// A directory that does not exist gives an empty list, not an error.
		if (Files.exists(path)) {
			// No failure handler is overridden here, so an unreadable entry throws an IOException
			// out of this method.
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		            // The pattern is tested against the path before the separators are normalized,
		            // so on Windows it sees backslashes.
		            if (!attrs.isDirectory() && (pattern == null || file.toString().matches(pattern)))
		                      files.add(file.toString().replace('\\', '/'));
		            return FileVisitResult.CONTINUE;
				}
			});
		    // The sort is plain String order on the normalized paths.
		    if (sort) Collections.sort(files);
		}
		return files;
	}
	
	
	/**
	 * Returns the MIME type of the file specified, or null if the type is not detected.
	 * @param path Path of the file.
	 * @return MIME content type.
	 */
	public static String getMIMEType(String path) {
		if (Tool.isEmpty(path)) return null;
		return getMIMEType(new File(path));
	}

	/**
	 * Returns the MIME type of the file specified, or null if the type is not detected.
	 * @param file File.
	 * @return MIME content type.
	 */
	public static String getMIMEType(File file) {
		try {
			// probeContentType may return null when the type is unknown. Any exception is also
			// mapped to null.
			return Files.probeContentType(Paths.get(file.getAbsolutePath()));
		} catch (Exception e) {
			return null;
		}
	}
}
