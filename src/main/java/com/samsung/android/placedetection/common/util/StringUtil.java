package com.samsung.android.placedetection.common.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {

	/**
	 * Returns the UTF-8 bytes of the text.
	 */
	public static byte[] encodeUTF8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
