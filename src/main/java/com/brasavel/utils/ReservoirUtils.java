package com.brasavel.utils;

import android.content.SharedPreferences;

import com.brasavel.capsule.base.App;
import com.google.gson.Gson;

/**
 * A small typed key-value store kept across restarts: each value is stored as JSON.
 */
public class ReservoirUtils {

    private static final String PREFS_NAME = "reservoir";
    private static final ReservoirUtils INSTANCE = new ReservoirUtils();

    private final Gson gson = new Gson();

    private ReservoirUtils() {
    }

    /**
     * Works once App.onCreate has set App.appContext.
     */
    public static ReservoirUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return App.appContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is missing.
     */
    public <T> T get(String key, Class<T> type) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    public <T> T get(String key, Class<T> type, T defaultValue) {
        T value = get(key, type);
        return value == null ? defaultValue : value;
    }

    /**
     * Stores the value and waits until it is written.
     */
    public void refresh(String key, Object value) {
        prefs().edit().putString(key, gson.toJson(value)).commit();
    }

    /**
     * Stores the value; it is written in the background (reads see it at once).
     */
    public void refreshAsync(String key, Object value) {
        prefs().edit().putString(key, gson.toJson(value)).apply();
    }

    public void delete(String key) {
        prefs().edit().remove(key).commit();
    }
}
