package com.seltanex.dougua.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parsing helpers that return the caller's default instead of throwing.
 */
public class Converter {

    /**
     * Null, empty, non-numeric and out-of-int-range input such as "3000000000" all give the
     * default.
     */
    public static int parseInt(String intString, int defaultForInvalid) {
        if (!Util.isNullOrEmpty(intString)) {
            try {
                return Integer.parseInt(intString);
            } catch (NumberFormatException e) {
                return defaultForInvalid;
            }
        }
        return defaultForInvalid;
    }

    public static double parseDouble(String doubleString, double defaultForInvalid) {
        if (!Util.isNullOrEmpty(doubleString)) {
            try {
                return Double.parseDouble(doubleString);
            } catch (NumberFormatException e) {
                return defaultForInvalid;
            }
        }
        return defaultForInvalid;
    }

    /**
     * 将给定的字符串解析成日期并返回
     *
     * @param dateString         格式为yyyy-MM-dd HH:mm的日期字符串
     * @param defaultForInvalid 解析失败后的默认值
     * @return 日期
     */
    public static Date parseDate(String dateString, Date defaultForInvalid) {
        return parseDate(dateString, "yyyy-MM-dd HH:mm", defaultForInvalid);
    }

    /**
     * A new formatter is built on every call, using the device's default time zone and locale.
     * A null string or a ParseException falls back to the default.
     */
    public static Date parseDate(String dateString, String format, Date defaultForInvalid) {
        if (dateString == null)
            return defaultForInvalid;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        try {
            return dateFormatter.parse(dateString);
        } catch (ParseException e) {
            return defaultForInvalid;
        }
    }

}
