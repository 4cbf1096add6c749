/*
 * Reads the host application's manifest meta-data and stores the string under HOME_SCREEN_ACTIVITY
 * in the ScreenController singleton's mHomeScreenActivity field. A failed package lookup is only
 * logged, so callers never get an exception from this method.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import tv.belsario.screen.control.ScreenController;
import tv.belsario.util.Logger;

/**
 * Sets up what BelsarioActivity reads: the host's home screen activity, which the host names in
 * its manifest as the application meta-data tv.belsario.screen.HOME_SCREEN_ACTIVITY.
 */
public class ScreenInitializer {

    private static final String TAG = ScreenInitializer.class.getSimpleName();

    public static final String HOME_SCREEN_ACTIVITY = "tv.belsario.screen.HOME_SCREEN_ACTIVITY";

    public static void initialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no application meta-data, and the
            // controller's field is then left as it was; a missing key gives null from getString.
            if (null != info.metaData) {
                ScreenController.getInstance().mHomeScreenActivity =
                        info.metaData.getString(HOME_SCREEN_ACTIVITY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Cannot read the application meta-data: " + e);
        }
    }
}
