/*
 * Adds Android-specific fields to the metrics JSON built by BaseMetricsImpl: fixed device identity
 * fields when default properties are set up, and ad-tracking values each time dynamic properties
 * are added. Each override calls super first, so the base fields are already in place and a
 * matching key written here replaces the base value.
 */
package tv.belsario.metrics.base;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.metrics.MetricsEvent.PropertyKey;
import tv.belsario.util.Logger;

/**
 * Metrics implementation for Android Belsario SDK
 */
public class AndroidMetrics extends BaseMetricsImpl {

    /**
     * @param applicationContext cannot be null
     * @param config cannot be null
     * @param customAttributes may be null
     */
    public AndroidMetrics(
            @NonNull Context applicationContext, 
            @NonNull ConfigManager config, 
            @Nullable JSONObject customAttributes) {

        super(applicationContext, config, customAttributes);

    }

    /**
     * Package-private constructor for tests; it hands a caller-supplied MetricsRouter to the
     * parent constructor.
     */
    @VisibleForTesting
    AndroidMetrics(
            @NonNull Context applicationContext, 
            @NonNull ConfigManager config, 
            @Nullable JSONObject customAttributes, 
            @NonNull MetricsRouter router) {

        super(applicationContext, config, customAttributes, router);
    }

    @Override
    protected void addDefaultProperties() {

        super.addDefaultProperties();

        // A JSONException on any put skips the remaining puts in this block, so later fields can
        // be missing; the error is logged rather than thrown.
        try {
            metrics.put(PropertyKey.REMOTE_DEVICE_TYPE.toString(), "Android");
            metrics.put(PropertyKey.REMOTE_DEVICE_ID.toString(),
                    sdkContext.getDeviceKey());
            metrics.put(PropertyKey.REMOTE_DEVICE_MAKE.toString(), Build.MANUFACTURER);
            metrics.put(PropertyKey.REMOTE_DEVICE_MODEL.toString(), Build.MODEL);
        } catch (JSONException e) {
            Logger.e(tag, "Error populating default metrics properties: " + e
                    .getLocalizedMessage());
        }

    }

    @Override
    protected void addDynamicProperties() {

        super.addDynamicProperties();

        String limitAdTracking = adInfo.getLimitAdTracking();

        // The advertising id is upper-cased before it is stored, so the same id always appears in
        // one letter case whichever client returned it.
        String advertisingId = adInfo.getAdvertisingId().toUpperCase();

        try {
            metrics.put(PropertyKey.REMOTE_LIMIT_AD_TRACKING.toString(), limitAdTracking);
            metrics.put(PropertyKey.IDFA.toString(), advertisingId);
        } catch (Exception e) {
            Logger.e(tag, "Error adding idfa");
        }
    }

    @NonNull
    @Override
    protected String getPlatform() {
        return "android";
    }

}
