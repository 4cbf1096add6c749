/*
 * Holds this process's config in static fields, so every ConfigDb instance sees the same app id,
 * context, document, external IP and applet config. ConfigFetcher replaces the document and IP
 * through package-private setters. Each public getter reads one named section and builds a result
 * from it. A missing section reads as an empty object, so getters give nulls, empty collections or
 * objects built from an empty JSON object rather than failing.
 */
package tv.belsario.config2;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import tv.belsario.config.ChannelConfig;
import tv.belsario.config.LgPairingConfig;
import tv.belsario.config.ScreenDeviceConfig;
import tv.belsario.config.UiBehaviorConfig;
import tv.belsario.core.config.applet.AppletConfig;

/**
 * The fetched config of this process, one store that every ConfigDb object reads, as ConfigFetcher
 * writes it. The config document has the sections "channel" (ChannelConfig keys), "devices"
 * (allowed screen device configs by id), "metrics" (MetricsConfig keys), "system"
 * (LgPairingConfig) and "ui" (UiBehaviorConfig).
 */
public class ConfigDb {

    private static String appId;
    private static Context context;
    /**
     * Starts as an empty document, so the getters work before any fetch.
     */
    private static JSONObject config = new JSONObject();
    private static String externalIpAddress;
    private static AppletConfig appletConfig;

    public void setAppId(String id) {
        appId = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Package-private: only code in this package, such as ConfigFetcher, replaces the document.
     */
    static void setConfig(JSONObject document) {
        config = document;
    }

    static void setExternalIpAddress(String address) {
        externalIpAddress = address;
    }

    public String getExternalIpAddress() {
        return externalIpAddress;
    }

    public void setAppletConfig(AppletConfig applet) {
        appletConfig = applet;
    }

    public AppletConfig getAppletConfig() {
        return appletConfig;
    }

    private JSONObject section(String name) {
        JSONObject section = config.optJSONObject(name);
        // optJSONObject also gives null for a value that is present but is not an object, and that
        // case falls back to empty too.
        return null != section ? section : new JSONObject();
    }

    public ChannelConfig getChannelConfig() {
        JSONObject channel = section("channel");
        // Each key missing from the section gives null rather than an empty string.
        return new ChannelConfig(channel.optString(ChannelConfig.KEY_PUB, null),
                channel.optString(ChannelConfig.KEY_SUB, null),
                channel.optString(ChannelConfig.KEY_ENCRYPTION, null));
    }

    public Set<String> getAllowedScreenDeviceIds() {
        // The LinkedHashSet keeps the ids in the order the JSON key iterator returns them.
        Set<String> ids = new LinkedHashSet<>();
        Iterator<String> keys = section("devices").keys();
        while (keys.hasNext()) {
            ids.add(keys.next());
        }
        return ids;
    }

    public ScreenDeviceConfig getAllowedScreenDevice(String id) {
        JSONObject device = section("devices").optJSONObject(id);
        // Rebuilds the device config from the object's JSON text; an unknown id gives null.
        return null != device ? ScreenDeviceConfig.fromJson(device.toString()) : null;
    }

    public Map<String, String> getMetricsParams() {
        Map<String, String> params = new HashMap<>();
        JSONObject metrics = section("metrics");
        Iterator<String> keys = metrics.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into their string form, so numbers and booleans
            // become strings.
            params.put(key, metrics.optString(key));
        }
        return params;
    }

    public LgPairingConfig getSystemConfig() {
        return new LgPairingConfig(section("system"));
    }

    public UiBehaviorConfig getUiConfig() {
        return new UiBehaviorConfig(section("ui"));
    }

    @Override
    public String toString() {
        return "ConfigDb{appId=" + appId + ", externalIp=" + externalIpAddress
                + ", config=" + config + "}";
    }
}
