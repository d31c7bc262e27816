/*
 * Wraps one private SharedPreferences file behind static getters and setters keyed by the callers'
 * strings, plus a SHA-256 hex helper. Each call looks the file up again by name through the
 * Context, so callers share state only through that file. Writes use apply, so a read right after
 * a put in the same process already sees the new value.
 */
package com.renrivia.cheshangying.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's saved settings (login state, token, db and patch versions), all in one preferences file.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "cheshangying";

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives "", since the values go straight into request headers and params.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // process killed right after the call can lose the value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    /**
     * The same as putString.
     */
    public static void saveValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    /**
     * The SHA-256 of a password as hex, the only form in which a password is saved.
     */
    public static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            // Hashing the UTF-8 bytes gives the same digest whatever the device's default charset
            // is.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charset.forName("UTF-8")))) {
                // %02x keeps leading zeros, so the result is always 64 lower-case hex characters;
                // a byte of -1 formats as "ff" because %x prints a Byte as unsigned.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path points to a broken
            // runtime, not to bad input.
            throw new IllegalStateException(e);
        }
    }
}
