/*
 * Reads string values from the app's private "config" preferences file, giving defValue when the
 * key is absent.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.utils;

import android.content.Context;

/**
 * The app's shared preferences, such as the login "cookie" that the posts send.
 */
public class PrefUtils {
    private static final String PREF_NAME = "config";

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
