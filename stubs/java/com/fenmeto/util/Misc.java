// Stand-in for com.fenmeto.util.Misc of the native vsapi library: the message digest helper.
package com.fenmeto.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Misc {
	/** The lower-case hex digest of data's UTF-8 bytes (null data as ""); null for an unknown algorithm. */
	public static String encode(String data, String algorithm) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
