/*
 * Hashes a string's bytes, taken in the platform default charset, with MD5 and returns 32
 * uppercase hex digits.
 */
package com.briberix.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，返回大写十六进制字符串
 */
public class MD5 {

	public static String getMD5ofStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking makes a negative byte such as -1 print as FF rather than a sign-extended
				// value.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
