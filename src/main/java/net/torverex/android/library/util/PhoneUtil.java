/*
 * Tests a string for characters from the CJK ideograph blocks.
 */
package net.torverex.android.library.util;

public class PhoneUtil {

	/**
	 * 是否含有汉字
	 */
	public static boolean hasChinese(String text) {
		if (text == null) {
			return false;
		}
		// Steps by code point, not char, so an Extension B ideograph stored as a surrogate pair is
		// tested as one character; null or empty gives false.
		for (int i = 0; i < text.length(); ) {
			int c = text.codePointAt(i);
			Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
				return true;
			}
			i += Character.charCount(c);
		}
		return false;
	}
}
