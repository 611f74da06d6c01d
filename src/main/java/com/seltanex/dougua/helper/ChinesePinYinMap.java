/*
 * Converts text to toneless lower-case pinyin with pinyin4j, one character at a time, through one
 * output format set up once when the class loads.
 */
package com.seltanex.dougua.helper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese text in pinyin, for sorting and searching names.
 */
public class ChinesePinYinMap {
	/**
	 * Shared by every call and not changed after the static block.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 女 comes out as "nv".
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * "张三" gives "zhangsan": each Chinese character becomes its first reading, in lower case and
	 * without tones; any other character is kept as it is.
	 */
	public static String getFullPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			for (char c : text.toCharArray()) {
				// pinyin4j answers null for a character that is not Chinese and several readings
				// for one with more than one pronunciation; only the first reading is used.
				String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				sb.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// The checked exception reports a format combination pinyin4j rejects; with this fixed
			// format it is rethrown unchecked so callers need no handler.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
