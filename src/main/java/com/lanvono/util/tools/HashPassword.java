package com.lanvono.util.tools;

import com.lanvono.util.AppLog;
import com.lanvono.util.Tool;

import java.util.HashMap;

/**
 * Simple password hashing.
 * 
 * The hash() methods without algorithm use the MD5 algorithm.
 * 
 * To hash, use the static "hash" method which produces an hexadecimal string or
 * a Base64 string; with any other encoding the password is returned as is.
 */
public class HashPassword {
	/**
	 * @deprecated
	 */
	@Deprecated
	public static final String HASH_MD5 = "MD5";

	/**
	 * Output encoding in hexadecimal
	 */
	@Deprecated
	public static final String HASH_HEX = "HEX";

	/**
	 * Output encoding in Base64
	 */
	@Deprecated
	public static final String HASH_BASE64 = "BASE64";

	private HashPassword() {}

	private static HashMap<String, String> prefixes = new HashMap<>();
	static {
		prefixes.put("MD5", "MD5");
		prefixes.put("SHA-1", "SHA");
		prefixes.put("SHA-256", "SHA256");
		prefixes.put("SHA-512", "SHA512");
	}

	/**
	 * Hash a string with MD5 and return it encoded in Base64
	 * @param pwd password to hash
	 * @return hash encoded in Base64
	 * @deprecated use hashBase64(String, String)
	 */
	@Deprecated
	public static String hashBase64(String pwd) {
		return hashBase64(pwd, "MD5");
	}

	/**
	 * Hash a string with the provided hash algorithm and return it encoded in
	 * Base64, prefixed by the algorithm name between braces.
	 * @param pwd password to hash
	 * @param algorithm hashing algorithm (MD5, SHA-1, SHA-256, SHA-512)
	 * @return hash encoded in Base64
	 */
	public static String hashBase64(String pwd, String algorithm) {
		if(pwd == null) return null;
		byte[] hash = Tool.hashBytes(algorithm, pwd.getBytes());
		return "{" + prefixes.get(algorithm) + "}" + Tool.toBase64(hash);
	}

	/**
	 * Hash a string with MD5 and return it encoded in hexadecimal
	 * @param pwd password to hash
	 * @return hash encoded in hexadecimal
	 * @deprecated use hashHex(String, String)
	 */
	@Deprecated
	public static String hashHex(String pwd) {
		return hashHex(pwd, "MD5");
	}

	/**
	 * Hash a string with the provided hash algorithm and return it encoded in
	 * Hexadecimal.
	 * @param pwd password to hash
	 * @param algorithm hashing algorithm (MD5, SHA-1, SHA-256, SHA-512)
	 * @return hash encoded in hexadecimal
	 */
	public static String hashHex(String pwd, String algorithm) {
		byte[] hash = Tool.hashBytes(algorithm, pwd.getBytes());
		return Tool.toHex(hash);
	}

	/**
	 * Hash a string with MD5 and return it in the given encoding
	 * @param pwd password to hash
	 * @param encoding encoding for the output string
	 * @return hash encoded in the specified encoding
	 * @deprecated use hash(String, String, String)
	 */
	@Deprecated
	public static String hash(String pwd, String encoding) {
		return hash(pwd, "MD5", encoding);
	}

	/**
	 * Hash a string with the provided hash algorithm and return it in the given
	 * encoding
	 * @param pwd password to hash
	 * @param algorithm hashing algorithm (MD5, SHA-1, SHA-256, SHA-512)
	 * @param encoding encoding for the output string (possible values: HEX or
	 *            BASE64)
	 * @return hash encoded in the specified encoding format
	 */
	public static String hash(String pwd, String algorithm, String encoding) {
		if(pwd == null) return null;
		if(HASH_HEX.equalsIgnoreCase(encoding))
			return hashHex(pwd, algorithm);
		if(HASH_BASE64.equalsIgnoreCase(encoding))
			return hashBase64(pwd, algorithm);
		return pwd;
	}

	/**
	 * Convert bytes to a hexadecimal string
	 * @param input input bytes
	 * @return hexadecimal string
	 * @deprecated use Tool.toHex
	 */
	@Deprecated
	public static String computeHex(byte[] input) {
		AppLog.deprecation(HashPassword.class, "computeHex", "Tool.toHex", false);
		return Tool.toHex(input);
	}
}
