/*
 * Stores and reads string values in one private shared-preferences file of the app context; a
 * missing key reads as null.
 */
package tv.belsario.config2;

import android.content.Context;
import android.content.SharedPreferences;

import tv.belsario.util.AppContext;

/**
 * String values that the app keeps through ConfigManager.setValue, in shared preferences.
 */
public class ConfigPrefs {

    private static final String PREFS_NAME = "belsario_config_prefs";

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so a later getString sees the value.
        prefs().edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return prefs().getString(key, null);
    }
}
