/*
 * Saves, loads and clears the logged-in User as a JSON string under key "1" in the application's
 * default SharedPreferences.
 */
package com.bravovex.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravovex.app.BravoVexApplication;
import com.bravovex.model.User;

/**
 * local storage for user under {@code SharedPreference}
 * 
 */
public class UserStorage extends Storage {

    public static User fetchCurrent() {
        Context context = BravoVexApplication.instance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sp.getString("1", null);
        User user = null;
        if (json != null) {
            // Removes each occurrence of the exact text "permission":0, before parsing; because
            // the pattern ends in a comma, a permission member written last is left in place.
            user = User.fromJSON(json.replace("\"permission\":0,", ""));
        }
        return user;
    }

    public static boolean saveCurrent(User user) {
        Context context = BravoVexApplication.instance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String json = user.toJSON();
        // False when toJSON gives null, otherwise the result of the synchronous commit.
        if (json != null) {
            editor.putString("1", json);
            return editor.commit();
        }
        return false;
    }

    public static void clearCurrent() {
        Context context = BravoVexApplication.instance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("1");
        editor.commit();
    }

}
