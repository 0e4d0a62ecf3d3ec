package com.lanvono.util.tools;

import com.lanvono.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * WordPOITool
 */
public class WordPOITool{
		
	/**
	 * Document generator method generating in String
	 * @return generated document as a String
	 * @see WordPOITool#generate(OutputStream)
	 */
	public String generateToString() throws Exception{
		// Builds the whole byte array first, then converts it with Tool.toString.
		return Tool.toString(generateToByteArray());
	}

	/**
	 * Document generator method sending data to a {@link java.io.OutputStream}
	 * @param o OutputStream on which generated document will be writen
 	 */
	public static void generate(OutputStream o){

	}

	/**
	 * Document generator method generating in byte array
	 * @return generated document as a bytes array
	 * @see WordPOITool#generate(OutputStream)
	 */
	public static byte[] generateToByteArray() throws Exception{
		// The whole document is buffered in memory before being returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		generate(out);
		return out.toByteArray();
	}

	/**
	 * Document generator method generating in a local file
	 * @param fileName generated file name
	 * @see WordPOITool#generate(OutputStream)
	 */
	public static void generateToFile(String fileName) throws Exception{
		// The file is created or truncated before generate runs.
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			generate(out);
		} finally {
			out.close();
		}
	}

}
