package com.lanvono.util.tools;

import com.lanvono.util.Globals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

/**
* Encoding conversion tool
*/
public class EncodingTool {
	/**
	* Empty constructor to avoid instantiation
	*/
	private EncodingTool() {
		super();
	}

	/**
	* Get list of available encodings
	* @return array of encoding names
	*/
	public static String[] getEncodings() {
		return getEncodings(null);
	}

	/**
	* Get list of available encodings
	* @param pattern Optional name matching regular expression (if null all encodings are returned)
	* @return array of encoding names
	*/
	public static String[] getEncodings(String pattern) {
		ArrayList<String> cs = new ArrayList<>();
		Map<String,Charset> charsets = Charset.availableCharsets();
		for(String c : charsets.keySet()) if(pattern==null || c.matches(pattern)) cs.add(c);
		return cs.toArray(new String[cs.size()]);
	}

	/**
	* Convert a string from a source encoding to a destination encoding
	* @param str String to convert
	* @param fromEncoding Source encoding
	* @param toEncoding Destination encoding (default is platform encoding)
	* @return converted string
	* @throws Exception on encoding errors
	*/
	public static String convert(String str, String fromEncoding, String toEncoding) throws Exception {
		return new String(str.getBytes(fromEncoding), toEncoding==null ? Globals.getPlatformEncoding() : toEncoding);
	}

	/**
	* Convert file encoding
	* @param srcFile Source file
	* @param srcEncoding Source encoding
	* @param dstFile Destination file
	* @param dstEncoding Destination encoding
	* @throws Exception on encoding errors or errors accessing source or destination file
	*/
	public static void convertFile(String srcFile, String srcEncoding, String dstFile, String dstEncoding) throws Exception {
		convertFile(new File(srcFile), srcEncoding, new File(dstFile), dstEncoding);
	}

	/**
	* Convert file encoding
	* @param srcFile Source file
	* @param srcEncoding Source encoding
	* @param dstFile Destination file
	* @param dstEncoding Destination encoding
	* @throws Exception on encoding errors or errors accessing source or destination file
	*/
	public static void convertFile(File srcFile, String srcEncoding, File dstFile, String dstEncoding) throws Exception {
		String in = FileTool.readFile(srcFile, srcEncoding);
		FileTool.writeFile(dstFile, in.getBytes(dstEncoding));
	}
}
