/*
 * Loads native library URLStringEncDec on class initialization; encode and decode run natively.
 */
package com.fenbevel.util;

public class URLStringEncDec {
    static
    {
        System.loadLibrary("URLStringEncDec");
    }

    public native static String encode(String url_src);
    public native static String decode(String url_enc);
}
