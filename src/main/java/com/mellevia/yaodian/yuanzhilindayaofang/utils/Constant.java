/*
 * Holds the server endpoints the app uses, each a path appended to BASE_URL.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.utils;

/**
 * The pharmacy server's addresses, all built from BASE_URL. Here it is the stand-in server of
 * stubs/server on this machine; the system property "pharmacy.url" points it elsewhere.
 */
public class Constant {
    /**
     * Read once when the class loads, so the property must be set before any field here is first
     * used; later changes are not seen.
     */
    public static final String BASE_URL = System.getProperty("pharmacy.url", "http://localhost:8080");
    /** Saves a reading from the meter; the answer's "url" is the page of that reading. */
    public static final String MEASUREMENTS_URL = BASE_URL + "/measurements";
    /** Saves a reading entered by hand. */
    public static final String SAVE_URL = BASE_URL + "/save";
    public static final String ADDMENBER_URL = BASE_URL + "/members";
    public static final String RECORD_URL = BASE_URL + "/records";
    public static final String ABOUT_URL = BASE_URL + "/about";
}
