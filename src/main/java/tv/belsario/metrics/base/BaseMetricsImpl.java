/*
 * Holds the reporter logic shared by the platform reporters. It keeps a JSONObject of per-instance
 * properties and refreshes its time and network entries on every report. It then merges those
 * entries and the prefixed custom attributes beneath each event's own properties and hands the
 * result to MetricsRouter. Subclasses supply getPlatform and may extend addDefaultProperties and
 * addDynamicProperties, both of which write into the shared metrics object.
 */
package tv.belsario.metrics.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.ConfigException;
import tv.belsario.config.ConfigManager;
import tv.belsario.metrics.EventType;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.ads.AdvertisingIdClient;
import tv.belsario.metrics.ads.AdvertisingIdFactory;
import tv.belsario.util.Logger;
import tv.belsario.util.NetworkUtils;

abstract class BaseMetricsImpl implements MetricsAdapter {

    protected final String tag = "BaseMetricsImpl";

    @NonNull
    protected final ConfigManager sdkContext;

    /**
     * Built once with default entries and then overwritten in place by addDynamicProperties on
     * each report, so it holds the latest snapshot.
     */
    @NonNull
    protected final JSONObject metrics;

    @NonNull
    protected final AdvertisingIdClient adInfo;

    @NonNull
    private final MetricsRouter router;

    @NonNull
    private final JSONObject customAttributes;

    /**
     * The fields are assigned before addDefaultProperties runs because that method, possibly a
     * subclass override, reads sdkContext and metrics; getPlatform is likewise called on the
     * subclass during construction.
     */
    BaseMetricsImpl(@NonNull Context context, @NonNull ConfigManager sdkContext, @Nullable JSONObject customAttributes) {

        this.sdkContext = sdkContext;
        this.router = new MetricsRouter(sdkContext);
        this.metrics = new JSONObject();
        this.customAttributes = prefixCustomAttributes(customAttributes);
        this.adInfo = AdvertisingIdFactory.createAdvertisingIdClient(context, getPlatform());

        addDefaultProperties();
    }

    /**
     * Uses the same construction order, but with a caller-supplied router.
     */
    @VisibleForTesting
    BaseMetricsImpl(@NonNull Context context, @NonNull ConfigManager sdkContext, @Nullable JSONObject customAttributes, @NonNull MetricsRouter router) {

        this.sdkContext = sdkContext;
        this.router = router;
        this.metrics = new JSONObject();
        this.customAttributes = prefixCustomAttributes(customAttributes);
        this.adInfo = AdvertisingIdFactory.createAdvertisingIdClient(context, getPlatform());

        addDefaultProperties();
    }

    protected void addDefaultProperties() {

        try {
            metrics.put(MetricsEvent.PropertyKey.APP_ID.toString(), sdkContext.getAppId());
            // distinct_id takes the device key reported by the config.
            metrics.put(MetricsEvent.PropertyKey.distinct_id.toString(), sdkContext.getDeviceKey());
        } catch (JSONException e) {
            Logger.error(tag, "Error populating default metrics properties: " + e.getLocalizedMessage());
        }
    }

    protected void addDynamicProperties() {

        try {
            metrics.put(MetricsEvent.PropertyKey.VZB_TIMESTAMP.toString(), Calendar.getInstance().getTimeInMillis());

            String ssid = NetworkUtils.getWifiSsid();
            String bssid = NetworkUtils.getWifiBssid();

            // WIFI_CONNECTED is true exactly when an SSID was found; a missing SSID or BSSID is
            // reported as "UNKNOWN".
            metrics.put(MetricsEvent.PropertyKey.WIFI_CONNECTED.toString(), null != ssid);
            metrics.put(MetricsEvent.PropertyKey.WIFI_SSID.toString(), (ssid != null) ? ssid : "UNKNOWN");
            metrics.put(MetricsEvent.PropertyKey.WIFI_BSSID.toString(), (bssid != null) ? bssid : "UNKNOWN");

            String externalIp = "UNKNOWN";

            // A ConfigException leaves "UNKNOWN" in place, and the remaining properties are still
            // written.
            try {
                externalIp = sdkContext.getExternalIpAddress();
            } catch (ConfigException ce) {
                Logger.error(tag, "Error getting external IP from config: " + ce.getLocalizedMessage());
            }

            metrics.put(MetricsEvent.PropertyKey.EXTERNAL_IP_ADDRESS.toString(), externalIp);

        } catch (JSONException e) {
            Logger.error(tag, "Error populating dynamic metrics properties: " + e.getLocalizedMessage());
        }
    }

    // Return copy of attributes with all keys prefixed with CUSTOM_ and in upper case
    @NonNull
    @VisibleForTesting
    final JSONObject prefixCustomAttributes(@Nullable JSONObject source) {

        // For example, {"plan": "pro"} becomes {"CUSTOM_PLAN": "pro"}. The whole key is
        // upper-cased, so source keys differing only in case collapse and the last one iterated
        // wins; a null source yields an empty object.
        JSONObject destination = new JSONObject();

        if (null != source) {

            Iterator<String> keys = source.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    destination.put(String.format("CUSTOM_%s", key).toUpperCase(), source.opt(key));
                } catch (Exception e) {
                    Logger.error(tag, "Error prefixing custom attribute keys : " + e.getLocalizedMessage());
                }

            }
        }

        return destination;
    }

    @Override
    public void report(EventType event, MetricsEvent properties) {

        // The merge order sets precedence: the event's own values override custom attributes, and
        // both override the defaults and dynamic values in metrics, so an event that sets APP_ID
        // keeps its own value.
        properties.prependDefaults(customAttributes);
        // Refreshed just before the merge so the timestamp and Wi-Fi values belong to this report.
        addDynamicProperties();
        properties.prependDefaults(metrics);

        router.route(event, properties);
    }

    @NonNull
    abstract String getPlatform();

}
