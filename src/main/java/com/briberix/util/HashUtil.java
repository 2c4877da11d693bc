/*
 * Computes a non-negative 31-bit checksum of a fixed prefix plus a string, using the Weinberger
 * (ELF) hash, and appends it to URLs as an "&xm=" parameter.
 */
package com.briberix.util;

import android.text.TextUtils;

public class HashUtil {
	private static final String TOKEN_HEAD = "JyswXzl2z";

	/**
	 * Strips &, double quotes and commas after adding the prefix, so inputs that differ only in
	 * those characters get the same hash.
	 */
	public static long ELFHash(String str) {
		String source = TOKEN_HEAD + str;
		//参数中去除 & " ,
		source = source.replace("&", "");
		source = source.replace("\"", "");
		source = source.replace(",", "");
		DebugUtil.debug("HttpUtil", "HashUtil elfHash source : " + source);
		/* P. J. Weinberger Hash Function */
		long hash = 0;
		long g;
		for (int i = 0; i < source.length(); i++) {
			hash = (hash << 4) + source.charAt(i);
			g = hash & 0xF0000000L;
			if(g != 0) {
				hash ^= (g >> 24);
				hash &= ~g;
			}
		}
		// Masking keeps the low 31 bits, so the result is never negative.
		long val = hash & 0x7FFFFFFF;
		return val;
	}
	/**
	 * Hashes the whole URL itself; a null or empty URL gives null.
	 */
	public static String urlWithHash(String requestUrl) {
		String head = "&xm=";

		if(TextUtils.isEmpty(requestUrl)) {
			return null;
		} else {
			long xm = ELFHash(requestUrl);
			return requestUrl + head + xm;
		}
	}
	/**
	 * Hashes the separate token instead of the URL; returns null if either argument is empty.
	 */
	public static String urlWithHash(String requestUrl, String xmtoken) {
        String head = "&xm=";

        if(TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(xmtoken)) {
            return null;
        } else {
            long xm = ELFHash(xmtoken);
            return requestUrl + head + xm;
        }
    }
}
