/*
 * Reads Fire TV ad-tracking state from Settings.Secure through the application context's
 * ContentResolver, returns it as strings and substitutes "UNKNOWN" whenever a setting cannot be
 * read.
 */
package tv.belsario.metrics.ads;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;

import tv.belsario.util.Logger;

/**
 * class that reads the advertising settings from the secure system settings
 * of Fire TV devices.
 */
public class FireTvAdvertisingIdClient implements AdvertisingIdClient {

    private static final String LOG_TAG = FireTvAdvertisingIdClient.class.getSimpleName();

    private Context context;

    FireTvAdvertisingIdClient(Context context) {
        // Keeping only the application context means this client never holds on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    // Checks if the Limit ad tracking option has been enabled on the device
    @Override
    @NonNull
    public String getLimitAdTracking() {
        String isLimitAdTrackingEnabled = "UNKNOWN";
        try {
            // Any non-zero stored value counts as limited, so 1 gives "true" and 0 gives "false";
            // a missing setting makes getInt throw and the result stays "UNKNOWN".
            boolean limitAdTracking = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking") != 0;
            isLimitAdTrackingEnabled = String.valueOf(limitAdTracking);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }
        Logger.i(LOG_TAG, "Limit Ad tracking = " + isLimitAdTrackingEnabled);
        return isLimitAdTrackingEnabled;
    }

    @Override
    @NonNull
    public String getAdvertisingId() {
        String advertisingId = "UNKNOWN";
        try {
            // getString returns null when the setting is absent, which keeps the "UNKNOWN"
            // default.
            String adId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
            advertisingId = (null != adId) ? adId : advertisingId;
        } catch (Exception e) {
            Logger.i(LOG_TAG, e.getLocalizedMessage());
        }
        Logger.i(LOG_TAG, "Advertising ID = " + advertisingId);
        return advertisingId;
    }
}
