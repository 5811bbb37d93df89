/*
 * Wraps the private SharedPreferences file named "data" with typed get and put calls. Every
 * instance reads and writes that same file, so a value put through one is seen by all of them.
 */
package example.lan.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's settings in its SharedPreferences.
 */
public class DataHelper {
    private final SharedPreferences prefs;

    private DataHelper(Context context) {
        prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public static DataHelper getInstance(Context context) {
        // Each call makes a new wrapper. It holds the application context, so keeping one never
        // keeps an activity alive.
        return new DataHelper(context.getApplicationContext());
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // commit writes to disk before it returns, and its success result is dropped; the other
        // put methods do the same.
        prefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }
}
