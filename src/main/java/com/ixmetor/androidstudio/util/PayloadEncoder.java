/*
 * Converts a purchase payload string to URL-safe Base64 of its UTF-8 bytes, without line breaks,
 * and back again.
 */
package com.ixmetor.androidstudio.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the developer payload of a purchase for the store and decodes it when the purchase
 * returns: decode(encode(s)) equals s.
 */
public class PayloadEncoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String payload) {
        // URL_SAFE writes - and _ instead of + and /, and NO_WRAP adds no newline, so the result
        // is a single line.
        return Base64.encodeToString(payload.getBytes(UTF8), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Returns "" for a payload that is missing or not in the encoded form.
     */
    public static String decode(String encoded) {
        try {
            // A null input or malformed Base64 throws a RuntimeException, which becomes "".
            return new String(Base64.decode(encoded, Base64.NO_WRAP | Base64.URL_SAFE), UTF8);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
