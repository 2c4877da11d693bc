/*
 * Standard RC4: key scheduling from the key's default-charset bytes, then a keystream XORed into a
 * new array, so the same call encrypts and decrypts; null data or a null or empty key returns
 * null.
 */
package com.briberix.util;

/**
 * RC4 流加密，加密和解密是同一个运算
 */
public class Rc4 {

	public static byte[] HloveyRC4(byte[] data, String key) {
		if (data == null || key == null || key.length() == 0) {
			return null;
		}
		byte[] k = key.getBytes();
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Key bytes repeat cyclically and are masked to 0..255 so negative bytes do not skew
			// the index.
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] result = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return result;
	}
}
