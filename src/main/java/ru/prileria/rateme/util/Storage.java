/*
 * Keeps key/value settings in one private Android preferences file through static methods. The
 * context is handed in first by init(Context), and the file and a single editor are opened on the
 * first read or write. Each add method writes through that shared editor and commits at once, and
 * each get method returns the stored value or the caller's default.
 */
package ru.prileria.rateme.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sharedPreferences wrapper for android
 */
public class Storage {

    /**
     * Set by init(Context) and read only when the preferences are first opened.
     */
    private static Context context;
    private static SharedPreferences sharedPreferences;
    /**
     * A single editor is created once and reused by every write and removal.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Required for initialization of sharedPreferences
     * @param context - android context
     */
    public static void init(Context context) {
        // Only stores the context. Once a read or write has opened the file, sharedPreferences is
        // non-null, so calling this again does not change the file already in use.
        Storage.context = context;
    }

    /**
     * Called on first use. It dereferences context, so init(Context) must have run before any add,
     * get or clear call.
     */
    private static void init() {
        sharedPreferences = context.getSharedPreferences("RATEME_STORAGE", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static void addString(String key, String value) {
        if(sharedPreferences == null) {
            init();
        }
        editor.putString(key, value);
        // commit writes before returning, so a following get sees the new value.
        editor.commit();
    }

    public static String getString(String key, String defValue) {
        if(sharedPreferences == null) {
            init();
        }
        // defValue comes back only when the key has no stored entry.
        return sharedPreferences.getString(key, defValue);
    }

    public static void addBoolean(String key, boolean value) {
        if(sharedPreferences == null) {
            init();
        }
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if(sharedPreferences == null) {
            init();
        }
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void addInt(String key, int value) {
        if(sharedPreferences == null) {
            init();
        }
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key, int defValue) {
        if(sharedPreferences == null) {
            init();
        }
        return sharedPreferences.getInt(key, defValue);
    }

    public static void addFloat(String key, float value) {
        if(sharedPreferences == null) {
            init();
        }
        editor.putFloat(key, value);
        editor.commit();
    }

    public static float getFloat(String key, float defValue) {
        if(sharedPreferences == null) {
            init();
        }
        return sharedPreferences.getFloat(key, defValue);
    }

    public static void addLong(String key, long value) {
        if(sharedPreferences == null) {
            init();
        }
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(String key, long defValue) {
        if(sharedPreferences == null) {
            init();
        }
        return sharedPreferences.getLong(key, defValue);
    }

    /**
     * Removes just this one key and leaves every other entry in place.
     */
    public static void clear(String key) {
        if(sharedPreferences == null) {
            init();
        }
        editor.remove(key);
        editor.commit();
    }

}
