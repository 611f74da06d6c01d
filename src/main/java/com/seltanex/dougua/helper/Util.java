/*
 * Static helpers used across the app: dp and sp scaling through Global densities, file-size and
 * timestamp formatting, a case-insensitive subsequence match, phone-number extraction,
 * display-width shortening, URL joining, MD5 hex hashing and reading a stream into text. None of
 * them keeps state apart from two precompiled patterns.
 */
package com.seltanex.dougua.helper;

import com.seltanex.dougua.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	private final static String LOGTAG = LogHelper.makeLogTag(Util.class);
	/**
	 * Eleven digits starting with 1, anchored to the end, so a find yields the last 11 characters
	 * or nothing.
	 */
	private static Pattern rePhone = Pattern.compile("1\\d{10}$");
	/**
	 * One character in the common CJK range; shorten counts each such character as width 2.
	 */
	private static Pattern reChineseChar = Pattern.compile("[\u4e00-\u9fa5]"); // only Chinese

	/*
	 * 将dp转成px
	 */
	public static int dpToPx(int dp) {
		// The cast truncates, e.g. 10 dp at density 1.5 gives 15 px, and at 1.33 gives 13.
		return (int)(dp * Global.density);
	}

	/**
	 * convert the font size into the scaled font size
	 * which is in sp unit
	 * @param fontSize
	 * @return
	 */
	public static int scaledFontSize(int fontSize) {
		return (int)(fontSize * Global.scaledDensity);
	}

	public static String prettifyFilesize(int size) {
		// For example, 1536 falls in the second branch and gives "1.5K".
		if(size < 1024) return String.format("%dB", size);
		else if(size < 1024 * 1024) return String.format("%.1fK", size / 1024f);
		else if(size < 1024 * 1024 * 1024) return String.format("%.2fM", size / (1024*1024f));
		else return String.format("%.2fG", size / (1024*1024*1024f));
	}

	/**
	 * Simple fuzzy search algorithm to filter the key by ignoring case
	 * @param origin
	 * @param key
	 * @return true if matched. otherwise false
	 */
	public static boolean IsMatch(String origin, String key) {
		// The key matches when its characters appear in origin in order, not necessarily adjacent,
		// e.g. "hwd" in "Hello World" at 0, 6 and 10 gives true, while "dh" gives false.
		if(isNullOrEmpty(key))
			return true;

		if(isNullOrEmpty(origin))
			return false;

		origin = origin.toLowerCase();
		key = key.toLowerCase();

		int j =0;
		for(int i = 0; i < key.length(); i++) {
			while(j < origin.length() && key.charAt(i) != origin.charAt(j)) {
				j++;
			}
			// j reached the end, so the current key character was never found.
			if (j == origin.length())
				return false;
			j++;
		}
		return true;
	}

	public static String tryGetTelephone(String telephone) {
		String ret = null;
		if(!isNullOrEmpty(telephone)) {
			// Spaces and hyphens are removed first, so "138-1234-5678" becomes "13812345678" and
			// matches; otherwise the result stays null.
			Matcher m = rePhone.matcher(telephone.replaceAll("[ -]+", ""));
			if(m.find() )
				ret = m.group();
		}

		return ret;
	}

	public static String shorten(String input) {
		return shorten(input, 8);
	}

	public static String shorten(String input, int len) {
		if(!isNullOrEmpty(input)) {
			int width = 0;
			int length = input.length();
			int i = 0;
			// The loop stops just after the width first passes len, e.g. "abcdefghij" with len 8
			// stops at i 9 with width 9.
			for(; i < length && width <= len; i++) {
				Matcher m = reChineseChar.matcher(Character.toString(input.charAt(i)));
				if(m.find())
					width += 2;
				else
					width++;
			}

			if(width > len) {
				// Keeps characters before the one that overflowed, giving "abcdefgh.." in that
				// example; text within len is returned unchanged.
				input = input.substring(0, i-1);
				input += "..";
			}
		}

		return input;
	}

	public static String prettifyTs(long ts) {
		// Milliseconds are rounded to whole seconds, e.g. 125400 becomes 125 and formats as
		// "2:05".
		ts = Math.round(ts/1000f);
		return String.format("%d:%02d", ts/60, ts%60);
	}

	public static boolean isNullOrEmpty(String s) {
		// Whitespace-only strings count as empty.
		return s == null || s.trim().length() == 0;
	}

	public static String joinUrl(String prefix, String...path) {
		StringBuilder sb = new StringBuilder();
		if(!Util.isNullOrEmpty(prefix)) {
			if(prefix.endsWith("/"))
				sb.append(prefix.substring(0, prefix.length() -1));
			else
				sb.append(prefix);
		}

		for(String p : path)
			sb.append("/").append(p);

		return sb.toString();
	}

	public static String MD5(String text) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte[] array = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR with 0x100 forces three hex digits; dropping the first keeps a zero-padded
				// pair, e.g. 0x0a becomes "10a" then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Reached only when MD5 is unavailable.
		return "";
	}

	public static String inputStreamToString(InputStream is) {
		return inputStreamToString(is, false, null).toString();
	}

	/**
	 * Lines are concatenated, with line breaks kept only when isDebug is true. An unsupported
	 * charset falls back to the default. A read error is logged and the text read so far is
	 * returned, and the reader and the stream are closed in every case.
	 */
	public static StringBuilder inputStreamToString(InputStream is, boolean isDebug, String charsetName) {
		StringBuilder sb = new StringBuilder();
		InputStreamReader isr = null;
		String line = "";
		if(isNullOrEmpty(charsetName))
			isr = new InputStreamReader(is);
		else {
			try {
				isr = new InputStreamReader(is, charsetName);
			}
			catch (UnsupportedEncodingException e) {
				isr = new InputStreamReader(is);
			}
		}
		BufferedReader in = new BufferedReader(isr);

		try {
			while ((line = in.readLine()) != null) {
				sb.append(line);
				if(isDebug) sb.append("\n");
			}
		} catch (IOException e) {
			LogHelper.e(LOGTAG, "IOException:" + e.getMessage());
		}
		finally {
			try {
				if (in != null) in.close();
				if (isr != null) isr.close();
				if (is != null) is.close();
			}
			catch (IOException e) {}
		}

		return sb;
	}
}
