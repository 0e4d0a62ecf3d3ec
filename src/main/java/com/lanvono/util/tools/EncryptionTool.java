package com.lanvono.util.tools;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
* Symmetric encryption tool that performs AES cyphering
*/
public class EncryptionTool {
	/**
	* Get AES key
	* @param key Key
	* @return AES key
	*/
	private static Key getCipher(String key) {
		return new SecretKeySpec(key.getBytes(), "AES");
	}

	/**
	* Encrypt
	* @param value Data to encrypt
	* @param key Key
	* @return encrypted data
	* @throws Exception occurred
	*/
	public static byte[] encrypt(byte[] value, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, getCipher(key));
		return cipher.doFinal(value);
	}

	/**
	* Encrypt
	* @param value String to encrypt
	* @param key Key
	* @return encrypted and base64 encoded data
	* @throws Exception occurred
	*/
	public static String encrypt(String value, String key) throws Exception {
		return Base64Tool.encodeBytes(encrypt(value.getBytes(), key));
	}

	/**
	* Decrypt
	* @param value Data to decrypt
	* @param key Key
	* @return decrypted value
	* @throws Exception occurred
	*/
	public static byte[] decrypt(byte[] value, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, getCipher(key));
		return cipher.doFinal(value);
	}

	/**
	* Decrypt
	* @param encrypted String to decrypt (base64 encoded)
	* @param key Key
	* @return decrypted value
	* @throws Exception occurred
	*/
	public static String decrypt(String encrypted, String key) throws Exception {
		return new String(decrypt(Base64Tool.decode(encrypted), key));
	}
}
