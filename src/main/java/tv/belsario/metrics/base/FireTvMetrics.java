/*
 * Fire TV reporter that adds screen-device identity to the default properties and advertising data
 * to the per-report properties, leaving merging and routing to BaseMetricsImpl. Its getPlatform
 * returns "firetv", which the base constructor passes to AdvertisingIdFactory.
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
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.util.Logger;

public class FireTvMetrics extends BaseMetricsImpl {

    public FireTvMetrics(@NonNull Context context, @NonNull ConfigManager sdkContext, @Nullable JSONObject customAttributes) {

        super(context, sdkContext, customAttributes);
    }

    @VisibleForTesting
    FireTvMetrics(@NonNull Context context, @NonNull ConfigManager sdkContext, @Nullable JSONObject customAttributes, @NonNull MetricsRouter router) {

        super(context, sdkContext, customAttributes, router);
    }

    @Override
    protected void addDefaultProperties() {

        // Runs from the base constructor, so it may only use fields the base class has already
        // set, as metrics and sdkContext are.
        super.addDefaultProperties();

        try {
            metrics.put(MetricsEvent.PropertyKey.SCREEN_DEVICE_TYPE.toString(), sdkContext.getPlatform());
            // SCREEN_DEVICE_ID carries the same device-key value as distinct_id.
            metrics.put(MetricsEvent.PropertyKey.SCREEN_DEVICE_ID.toString(), sdkContext.getDeviceKey());
            metrics.put(MetricsEvent.PropertyKey.SCREEN_DEVICE_MAKE.toString(), Build.MANUFACTURER);
            metrics.put(MetricsEvent.PropertyKey.SCREEN_DEVICE_MODEL.toString(), Build.MODEL);
        } catch (JSONException e) {
            Logger.error(tag, "Error populating default metrics properties: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void addDynamicProperties() {

        // The base values go in first; the advertising entries are then refreshed on every report.
        super.addDynamicProperties();

        String limitAdTracking = adInfo.getLimitAdTracking();

        // The advertising ID is upper-cased before it is written under SCREEN_IDFA.
        String idfa = adInfo.getAdvertisingId().toUpperCase();

        try {
            metrics.put(MetricsEvent.PropertyKey.SCREEN_LIMIT_AD_TRACKING.toString(), limitAdTracking);
            metrics.put(MetricsEvent.PropertyKey.SCREEN_IDFA.toString(), idfa);
        } catch (Exception e) {
            Logger.error(tag, "Error adding idfa");
        }
    }

    @Override
    @NonNull
    protected String getPlatform() {

        return "firetv";
    }
}
