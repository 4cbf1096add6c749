/*
 * Keeps one Android Context in a static field, set by init and read by static helpers that need
 * system services.
 */
package tv.belsario.util;

import android.content.Context;

public class AppContext {

    private static final String TAG = AppContext.class.getName();

    public static Context context = null;

    public static void init(Context argContext) {
        Logger.v(TAG, "In init");
        context = argContext;
    }

    public static Context getContext() {
        return context;
    }
}
