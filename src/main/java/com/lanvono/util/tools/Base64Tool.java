package com.lanvono.util.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Base64 encoding tool (decoding ignores line breaks and other characters out of the base64 alphabet)
 */
public class Base64Tool {
	/** Static tool only */
	private Base64Tool() {
		// Not instanciable
	}

	/**
	 * Encode bytes
	 * @param data Bytes
	 * @return Base64 encoded bytes (null if null)
	 */
	public static byte[] encode(byte[] data) {
		return data==null ? null : Base64.getEncoder().encode(data);
	}

	/**
	 * Encode bytes as a string
	 * @param data Bytes
	 * @return Base64 string (null if null)
	 */
	public static String encodeBytes(byte[] data) {
		return data==null ? null : Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Encode bytes as a string
	 * @param data Bytes
	 * @return Base64 string (null if null)
	 */
	public static String byteArrayToBase64(byte[] data) {
		return encodeBytes(data);
	}

	/**
	 * Encode a string (as UTF-8 bytes)
	 * @param s String
	 * @return Base64 string (null if null)
	 */
	public static String encodeString(String s) {
		return s==null ? null : encodeBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encode a file content
	 * @param path File path
	 * @return Base64 string of the file content
	 * @throws IOException if the file cannot be read
	 */
	public static String encodeFile(String path) throws IOException {
		return encodeBytes(Files.readAllBytes(Paths.get(path)));
	}

	/**
	 * Decode a base64 string
	 * @param s Base64 string (standard or URL-safe alphabet, line breaks allowed)
	 * @return Decoded bytes (null if null)
	 */
	public static byte[] decode(String s) {
		if (s==null) return null;
		return Base64.getMimeDecoder().decode(s.trim().replace('-', '+').replace('_', '/'));
	}

	/**
	 * Decode a base64 string into a string (UTF-8)
	 * @param s Base64 string
	 * @return Decoded string (null if null)
	 */
	public static String decodeString(String s) {
		byte[] b = decode(s);
		return b==null ? null : new String(b, StandardCharsets.UTF_8);
	}
}
