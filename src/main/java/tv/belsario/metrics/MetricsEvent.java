/*
 * Holds the property map of one metrics event as a JSONObject keyed by PropertyKey names or raw
 * string keys. Callers fill it with put and putAll. The metrics pipeline then merges shared
 * defaults beneath it with prependDefaults and trims it with filterKeys before the object returned
 * by getProperties is serialized. JSON errors on any write are logged and the entry is skipped
 * rather than thrown.
 */
package tv.belsario.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.util.Logger;

public class MetricsEvent {

    final static private String tag = "MetricsProperties";

    @NonNull
    private JSONObject properties;

    public MetricsEvent() {

        properties = new JSONObject();
    }

    public void put(@NonNull PropertyKey key, @Nullable Object value) {

        try {
            // The enum constant's name is the key, so lowercase constants such as token go out
            // lowercase; under org.json a null value removes the key instead of storing null.
            properties.put(key.toString(), value);
        } catch (JSONException e) {
            Logger.error(tag, "Error appending metrics property: " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies every entry of values in, overwriting any existing key with the same name.
     */
    public void putAll(@NonNull JSONObject values) {

        Iterator<String> keys = values.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                properties.put(key, values.get(key));
            } catch (JSONException e) {
                Logger.error(tag, "Error appending property: key = " + key);
            }
        }
    }

    // Copy the supplied properties to a new JSON Object and append the current properties to the new JSON Object
    public void prependDefaults(@Nullable JSONObject defaultProperties) {

        // Defaults go in first and current entries second, so on a shared key the event's own
        // value wins: defaults {APP_ID: a} merged with current {APP_ID: b} leaves b.
        JSONObject newProperties = new JSONObject();

        // Copy contents of default properties
        if (null != defaultProperties) {

            Iterator<String> keys = defaultProperties.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    newProperties.put(key, defaultProperties.get(key));
                } catch (JSONException e) {
                    Logger.error(tag, "Error appending property: key = " + key);
                }
            }
        }

        // Copy current properties
        Iterator<String> keys = properties.keys();

        while (keys.hasNext()) {

            String key = keys.next();

            try {
                newProperties.put(key, properties.get(key));
            } catch (JSONException e) {
                Logger.error(tag, "Error appending property: key = " + key);
            }
        }

        properties = newProperties;
    }

    public boolean has(PropertyKey key) {

        return properties.has(key.toString());
    }

    @NonNull
    public JSONObject getProperties() {

        return properties;
    }

    /**
     * Keeps only keys in which the pattern is found anywhere, ignoring case, so "video" keeps
     * VIDEO_ID and drops APP_ID, while ".*" keeps everything.
     */
    public void filterKeys(String regexpFilter) {

        try {

            Pattern filter = Pattern.compile(regexpFilter, Pattern.CASE_INSENSITIVE);

            Iterator<String> keys = properties.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                if (!(filter.matcher(key).find())) {

                    // Removes through the iterator so the object is not modified behind the loop's
                    // back.
                    keys.remove();
                }
            }

        } catch (Exception e) {
            // An invalid pattern throws from Pattern.compile before any key is removed, so the
            // properties stay untouched and only a log entry results.
            Logger.error(tag, "Exception thrown when checking event filter: " + e.getLocalizedMessage());
        }
    }

    /**
     * Names the supported property keys; each constant's name, in its exact case, is the string
     * written into the JSON.
     */
    public enum PropertyKey {
        APP_ID,


        AD_ID,
        AD_DURATION,

        WIFI_CONNECTED,
        WIFI_BSSID,
        WIFI_SSID,
        EXTERNAL_IP_ADDRESS,


        VIDEO_ID,
        VIDEO_TITLE,
        VIDEO_IS_LIVE,
        IS_LIVE,

        VIDEO_LENGTH,
        VIDEO_POSITION_MS,
        VIDEO_DURATION_MS,
        VIDEO_POSITION_MIN,
        VIDEO_ELAPSED_TIME_MS,
        VIDEO_ELAPSED_TIME_MIN,
        VIDEO_POSITION_4XMIN,

        SDK_ENTRY_POINT,
        VIA_SMART_PLAY,

        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,

        IS_VIDEO_LAUNCHED_FROM_PHONE,

        ALL_SCREEN_DEVICES_LIST,
        ALLOWED_SCREEN_DEVICES_LIST,

        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_MAKE,
        SCREEN_DEVICE_MODEL,
        SCREEN_FRIENDLY_NAME,
        SCREEN_SERIAL_NUMBER,
        SCREEN_DEVICE_VERSION,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_MANUFACTURER,
        SCREEN_ALLOWED_STATUS,
        SCREEN_MAC_ADDRESS,
        SCREEN_INTERNAL_IP,


        SCREEN_IDFA,
        SCREEN_LIMIT_AD_TRACKING,

        SCREEN_LAUNCHED_WITH_BELSARIO,
        VZB_SCREEN_APP_ID,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,


        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,

        APP_INSTALL_STAGE,
        APP_INSTALL_STAGE_TIME,
        APP_INSTALL_ERROR_VALUE,

        CANCELLATION_VALUE,
        FAILURE_VALUE,
        EXCEEDED_TIMEOUT,
        COMMAND_FAILED,
        EXIT_WITH_OLLEH,
        RECONNECTION,

        UNKNOWN,
        NONE,

        REMOTE_FRIENDLY_NAME,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,

        REMOTE_DEVICE_TYPE,
        REMOTE_DEVICE_MAKE,
        REMOTE_DEVICE_MODEL,
        REMOTE_DEVICE_ID,

        IDFA,
        REMOTE_LIMIT_AD_TRACKING,

        REMOTE_DEVICE_SCREEN_TYPE,

        REMOTE_REFERRER,

        REMOTE_SESSION_ID,

        SOURCE_APPLICATION,

        GEO_LAT,
        GEO_LONG,
        TIMEZONE,

        VZB_TIMESTAMP,
        VZB_SESSION_ID,

        distinct_id,
        token,

        mobile,
        tablet,
    }
}
