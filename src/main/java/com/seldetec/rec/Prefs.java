/*
 * Keeps settings in the private SharedPreferences file "rec", with KEYS as the only list of
 * allowed keys and their defaults. Reads fall back to the default in the table. set accepts only
 * listed keys and stores each as a boolean or a string according to its default's type, and json
 * exports every key for the page.
 */
package com.seldetec.rec;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Everything the UI can toggle. The page reads and writes strings; typed access
 * for the rest of the app lives here too.
 */
final class Prefs {
    private Prefs() {
    }

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("rec", Context.MODE_PRIVATE);
    }

    static String str(Context c, String key) {
        Object d = def(key);
        // A key missing from KEYS has a null default, which String.valueOf turns into the text
        // "null".
        return sp(c).getString(key, d instanceof String s ? s : String.valueOf(d));
    }

    static boolean bool(Context c, String key) {
        Object d = def(key);
        // Unknown keys and keys with a string default read false unless a boolean has been stored
        // under them.
        return sp(c).getBoolean(key, d instanceof Boolean b && b);
    }

    static int num(Context c, String key, int fallback) {
        try {
            // "fps" parses to 60, while a non-numeric value such as "native" returns fallback.
            return Integer.parseInt(str(c, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Object def(String key) {
        for (Object[] kv : KEYS) {
            if (kv[0].equals(key)) {
                return kv[1];
            }
        }
        return null;
    }

    /** Unknown keys and null values are rejected. Boolean keys store
     *  "true" as true and anything else as false. */
    static boolean set(Context c, String key, String val) {
        Object d = def(key);
        if (d == null || val == null) {
            return false;
        }
        if (d instanceof Boolean) {
            // set("bubble", "yes") stores false.
            sp(c).edit().putBoolean(key, "true".equals(val)).apply();
        } else {
            sp(c).edit().putString(key, val).apply();
        }
        return true;
    }

    static JSONObject json(Context c) {
        JSONObject o = new JSONObject();
        try {
            for (Object[] kv : KEYS) {
                String k = (String) kv[0];
                if (kv[1] instanceof Boolean) {
                    o.put(k, bool(c, k));
                } else {
                    o.put(k, str(c, k));
                }
            }
        } catch (Exception ignored) {
        }
        return o;
    }

    // Known keys with their defaults; the default's type decides whether a
    // key is stored as a boolean or a string.
    static final Object[][] KEYS = {
            {"res", "native"}, {"fps", "60"}, {"quality", "high"}, {"codec", "avc"},
            {"audio", "internal"}, {"micGain", "100"}, {"countdown", "3"},
            {"bubble", true}, {"bubbleHide", false}, {"stopOnLock", true},
            {"shake", false}, {"pickApp", false}, {"orientation", "auto"},
    };
}
