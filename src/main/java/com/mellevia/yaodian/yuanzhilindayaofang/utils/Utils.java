/*
 * Formats the current moment with the caller's pattern, in the default time zone, with Chinese
 * locale names for months and days.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The current time in the given SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm".
     */
    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }
}
