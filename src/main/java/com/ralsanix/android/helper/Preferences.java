/*
 * Stores and reads single values in the app's default SharedPreferences file, keyed by the name of
 * a PrefType constant such as "url" or "GCM_Id". Each add overload opens an editor, writes one
 * value and commits it synchronously before returning. Each getter opens the same file and returns
 * a fixed default when the key is absent. hasString builds on getString's null default, and
 * deleteAgileAndroid wipes the whole file.
 */
package com.ralsanix.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Class to store and retrieve local preference values
 * 
 */

public class Preferences {

    /**
     * Keys come from toString(), which for these constants is the constant name, so renaming a
     * constant orphans any value already stored under the old name.
     */
    public static enum PrefType {
    	url,
    	GCM_Id
    }

    public static void add(PrefType type, int value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        // The boolean result of commit() is ignored, so a failed write is silent.
        editor.putInt(type.toString(), value);
        editor.commit();
    }

    public static void add(PrefType type, float value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putFloat(type.toString(), value);
        editor.commit();
    }

    public static void add(PrefType type, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString(type.toString(), value);
        editor.commit();
    }

    public static void add(PrefType type, boolean value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean(type.toString(), value);
        editor.commit();
    }

    public static int getInt(PrefType type, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // Returns 0 when the key is missing; a key stored with a different type makes
        // SharedPreferences throw ClassCastException.
        return sharedPref.getInt(type.toString(), 0);
    }

    public static double getDouble(PrefType type, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // Reads the value stored by the float add overload and widens it to double, so it keeps
        // only float precision.
        return sharedPref.getFloat(type.toString(), 0);
    }

    public static String getString(PrefType type, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getString(type.toString(), null);
    }

    public static boolean getBoolean(PrefType type, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getBoolean(type.toString(), false);
    }

	public static boolean hasString(PrefType type, Context context) {
		// True only for a stored String, because getString falls back to null when the key is
		// absent.
		return getString(type, context) != null;
	}

	public static void deleteAgileAndroid(PrefType type, Context context) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext()).edit();
		editor.remove(type.toString());
		// clear() drops every key in the default preferences, not just type, so all values from
		// the add methods are lost on commit.
		editor.clear();
        editor.commit();
	}
}
