/*
 * Converts color strings to Android color ints, and turns string maps into LTSV text and back,
 * with one key:value pair per tab-separated field; the plugin listeners use ltsvString to build
 * their Unity messages.
 */
package com.bellevio.unity;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class BelleVio {

	public static int HextoColor(String hex) {
		String color = hex.toUpperCase(Locale.getDefault());
		int len = color.length();
		// Expand shorthand "#RGB" / "#ARGB" by doubling each digit
		if (color.startsWith("#") && color.length() >= 4 && color.length() <= 5) {
			StringBuilder builder = new StringBuilder();
			builder.append("#");
			for (int i = 1; i < len; i++) {
				String digit = color.substring(i, i + 1);
				builder.append(digit).append(digit);
			}
			color = builder.toString();
		}
		return Color.parseColor(color);
	}

	public static String ltsvString(HashMap<String, String> params) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.append(param.getKey()).append(":").append(param.getValue()).append("\t");
		}
		// Drops the tab after the last pair; params must hold at least one entry for there to be a
		// tab to remove.
		builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	public static HashMap<String, String> parseLTSV(String ltsv) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] params = ltsv.split("\t");
		for (String pair : params) {
			String[] val = pair.split(":");
			try {
				map.put(val[0], val[1]);
			} catch (ArrayIndexOutOfBoundsException e) {
				// A field with no colon, such as "spot", maps its key to null.
				map.put(val[0], null);
			}
		}
		return map;
	}
}
