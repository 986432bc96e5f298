/*
 * Provides string helpers for hashing and symmetric encryption. md5Hex returns a lowercase hex
 * digest. encryptAes and decryptAes convert between UTF-8 text and Base64 ciphertext using the
 * cipher named by CIPHER_ALGORITHM. Both cipher methods first pass the key through normalizeKey,
 * so any non-null key length is accepted, and on failure they log a warning and return null.
 */
package com.obnomex.util;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil { 
	public static final String CIPHER_ALGORITHM = 
			new String(new char[] { 'A', 'E', 'S' });
	
	public static final String CHARSET_NAME = 
			new String(new char[] { 'u', 't', 'f', '-', '8' });
	
	/**
	 * Each digest byte is masked with 0xff and left-padded to two digits, so byte -1 gives "ff"
	 * and byte 10 gives "0a", making a 32-character result. The message is encoded with the
	 * platform default charset. The method returns null only when MD5 is unavailable.
	 */
	public static String md5Hex(String message) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		md.update(message.getBytes());
		byte[] mb = md.digest();
		String out = "";
		for (int i = 0; i < mb.length; i++) {
			byte temp = mb[i];
			String s = Integer.toHexString(temp & 0xff);
			while (s.length() < 2) {
				s = "0" + s;
			}
			out += s;
		}
		return out;
	}	 
	
	/**
	 * Returns null when Base64 decoding, key setup or decryption fails, because every exception is
	 * caught and logged.
	 */
	public static String decryptAes(String base64, byte[] key) {
		String text = null;
		
		try {
			key = normalizeKey(key);
			byte[] encrypted = Base64.decode(base64, Base64.DEFAULT);
			final SecretKeySpec skeySpec = new SecretKeySpec(key, CIPHER_ALGORITHM);
			final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			
			byte[] decrypted = cipher.doFinal(encrypted);
			text = new String(decrypted, CHARSET_NAME);
		}
		catch (Exception e) {
			Log.w("CryptoUtil", "decryptAes failed", e);
		}
		
		return text;				
	}
	
	/**
	 * The ciphertext is Base64-encoded with DEFAULT flags, which decryptAes also uses when
	 * decoding.
	 */
	public static String encryptAes(String text, byte[] key) {
		String base64 = null;
		
		try {
			key = normalizeKey(key);
			final SecretKeySpec skeySpec = new SecretKeySpec(key, CIPHER_ALGORITHM);
			final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			
			byte[] encrypted = cipher.doFinal(text.getBytes(CHARSET_NAME));
			base64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
		}
		catch (Exception e) {
			Log.w("CryptoUtil", "encryptAes failed", e);
		}
		
		return base64;		 		
	}
	
	/**
	 * Keys of 16, 24 or 32 bytes are returned as the same array. Longer keys are cut to the
	 * largest of those sizes that does not exceed their length, so 40 bytes become 32, 28 become
	 * 24 and 20 become 16. Shorter keys are zero-padded to 16 bytes. A null key throws, and the
	 * cipher methods turn that into a null result.
	 */
	public static byte[] normalizeKey(byte[] key) {
		byte[] trimmed;		
		
		if (key.length == 16 || key.length == 24 || key.length == 32)
			return key;
		
		if (key.length > 32) {
			trimmed = new byte[32];
			System.arraycopy(key, 0, trimmed, 0, trimmed.length);
			return trimmed;
		}
		
		if (key.length > 24) {
			trimmed = new byte[24];
			System.arraycopy(key, 0, trimmed, 0, trimmed.length);
			return trimmed;
		}
		
		if (key.length > 16) {
			trimmed = new byte[16];
			System.arraycopy(key, 0, trimmed, 0, trimmed.length);
			return trimmed;
		}
		
		byte[] expanded = new byte[16];		
		Arrays.fill(expanded, (byte) 0);
		System.arraycopy(key, 0, expanded, 0, key.length);		
		return expanded; 
	}
}
