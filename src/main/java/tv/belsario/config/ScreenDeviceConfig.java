/*
 * Models one configured device and converts it to and from JSON. fromJson walks every top-level
 * key and sorts it: known keys go into the public string fields, the filters array becomes a
 * property-to-matcher map, the streamInfo, featureInfo and syncInfo objects are copied into maps,
 * and any other key goes into customParams. toJson rebuilds a JSONObject from the fields and maps
 * using the inverse helpers. isCcEnabled and getSyncMethod read featureInfo and syncInfo after
 * parsing. The constructor gives every map an empty instance, and fromJson replaces a map only
 * when its key is present.
 */
package tv.belsario.config;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.util.Logger;

/**
 * - Device config represents one device element in the list of devices configured for the project.
 * - syncInfo and streamInfo hold the keys used by the sync and stream modules
 *   - syncInfo
 *      - syncMethod : a sync is only reported when this key holds a non-empty string
 *   - streamInfo
 *      - stream related config, kept as read from the json
 * - customParams holds every other top level key of the device json
 */
public class ScreenDeviceConfig {
    private static final String TAG = "ScreenDeviceConfig";

    // Top level keys of a device config
    private static final String TYPE_KEY = "type";
    private static final String APP_STORE_ID_KEY = "appStoreId";
    private static final String DIAL_NAME_KEY = "dialName";
    private static final String PACKAGE_NAME_KEY = "packageName";
    private static final String APP_NAME_KEY = "appName";
    private static final String TARGET_APP_ID_KEY = "targetAppId";
    private static final String APP_TYPE_KEY = "appType";
    private static final String FILTERS_KEY = "filters";

    // Keys of a single filter entry
    private static final String PROPERTY_KEY = "property";
    private static final String MATCHER_KEY = "matcher";

    // Constants for Stream / Sync Config
    private static final String STREAM_INFO_KEY = "streamInfo";
    private static final String FEATURE_INFO_KEY = "featureInfo";
    private static final String CC_ENABLED_KEY = "ccEnabled";
    private static final String SYNC_INFO_KEY = "syncInfo";
    private static final String SYNC_METHOD_KEY = "syncMethod";

    /**
     * Stays null unless the type key is present. toJson then leaves the key out, since org.json
     * removes a key that is put with a null value.
     */
    public String deviceType;

    public String appStoreId = "";
    public String dialName = "";
    public String packageName = "";
    public String appName = "";
    public String targetAppId = "";
    public String appType;

    /**
     * Keyed by each filter's property, with its matcher as the value; built by parseFilters.
     */
    public ConcurrentHashMap<String,String> filters;
    /**
     * streamInfo, featureInfo and syncInfo keep JSON values as parsed: strings, numbers, booleans
     * and nested org.json objects or arrays. A JSON null arrives as JSONObject.NULL, which fits a
     * ConcurrentHashMap that cannot hold null values.
     */
    public ConcurrentHashMap<String, Object> streamInfo;
    /**
     * Holds each top-level key that fromJson does not recognise. toJson writes these after the
     * fixed keys, so a custom key sharing a fixed key's name replaces that key's value.
     */
    public ConcurrentHashMap<String, String> customParams;
    public ConcurrentHashMap<String, Object> featureInfo;
    public ConcurrentHashMap<String, Object> syncInfo;


    /**
     * Starts every map empty so the readers below and toJson can iterate or query them without
     * null checks. fromJson relies on customParams already existing when it adds unknown keys.
     */
    public ScreenDeviceConfig() {
        super();
        this.appName = "";
        this.filters = new ConcurrentHashMap<>();
        this.streamInfo = new ConcurrentHashMap<>();
        this.customParams = new ConcurrentHashMap<>();
        this.featureInfo = new ConcurrentHashMap<>();
        this.syncInfo = new ConcurrentHashMap<>();
    }

    /**
     * True only when ccEnabled is present and its string form equals true, ignoring case. Boolean
     * true or the string TRUE give true. The number 1 and JSONObject.NULL give false, because
     * their text is not parsed as a boolean.
     */
    public boolean isCcEnabled() {
        return
                this.featureInfo.containsKey(CC_ENABLED_KEY) &&
                        Boolean.parseBoolean(this.featureInfo.get(CC_ENABLED_KEY).toString());
    }

    /**
     * TextUtils.isEmpty treats null and a zero-length string alike. An absent key, an empty value
     * and a non-string value therefore all give false.
     */
    public boolean hasSyncMethod() {
        return !TextUtils.isEmpty(getSyncMethod());
    }

    public String getSyncMethod() {
        String syncMethod = "";

        if (this.syncInfo.containsKey(SYNC_METHOD_KEY)) {
            try {
                // A value that is not a String, such as the number 2, makes the cast throw
                // ClassCastException. The exception is logged and the empty default is returned.
                syncMethod = (String)this.syncInfo.get(SYNC_METHOD_KEY);
            } catch (Exception ex) {
                Logger.e(TAG, String.format(Locale.US, "Could not cast syncType value: %s to a String", SYNC_METHOD_KEY));
            }
        }

        return syncMethod;
    }

    /**
     * Builds a new JSONObject on each call. A JSONException stops the remaining puts, and the
     * partly filled object is returned.
     */
    public static JSONObject toJson(ScreenDeviceConfig screenConfig) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TYPE_KEY, screenConfig.deviceType);
            jsonObject.put(APP_STORE_ID_KEY, screenConfig.appStoreId);
            jsonObject.put(DIAL_NAME_KEY, screenConfig.dialName);
            jsonObject.put(PACKAGE_NAME_KEY, screenConfig.packageName);
            jsonObject.put(APP_NAME_KEY, screenConfig.appName);
            // Filters go out as an array of property/matcher objects, the shape parseFilters reads
            // back.
            jsonObject.put(FILTERS_KEY, filtersToJson(screenConfig.filters));
            jsonObject.put(STREAM_INFO_KEY, toJsonObject(screenConfig.streamInfo));
            jsonObject.put(FEATURE_INFO_KEY, toJsonObject(screenConfig.featureInfo));
            jsonObject.put(SYNC_INFO_KEY, toJsonObject(screenConfig.syncInfo));
            if (screenConfig.customParams != null) {
                for (String key : screenConfig.customParams.keySet()) {
                    jsonObject.put(key, screenConfig.customParams.get(key));
                }
            }
        } catch (JSONException jex) {
            Logger.d(TAG, jex.getLocalizedMessage());
        }
        return jsonObject;
    }

    /**
     * A string that is not a JSON object yields a config holding only the constructor defaults. A
     * JSONException partway through, such as filters not holding an array, ends the key loop. Keys
     * not yet visited stay unread, while fields set from earlier keys keep their values.
     */
    public static ScreenDeviceConfig fromJson(String configJsonStr) {
        ScreenDeviceConfig screenConfig = new ScreenDeviceConfig();
        try {
            JSONObject configJsonObject = new JSONObject(configJsonStr);

            Iterator<String> keys = configJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                switch (key) {
                    case TYPE_KEY:
                        screenConfig.deviceType = configJsonObject.getString(key);
                        break;
                    case APP_STORE_ID_KEY:
                        screenConfig.appStoreId = configJsonObject.getString(key);
                        break;
                    case DIAL_NAME_KEY:
                        screenConfig.dialName = configJsonObject.getString(key);
                        break;
                    case PACKAGE_NAME_KEY:
                        screenConfig.packageName = configJsonObject.getString(key);
                        break;
                    case APP_NAME_KEY:
                        screenConfig.appName = configJsonObject.getString(key);
                        break;
                    case TARGET_APP_ID_KEY:
                        screenConfig.targetAppId = configJsonObject.getString(key);
                        break;
                    case APP_TYPE_KEY:
                        screenConfig.appType = configJsonObject.getString(key);
                        break;
                    case FILTERS_KEY:
                        // Each map-valued key replaces the constructor's empty map outright rather
                        // than merging into it.
                        screenConfig.filters = parseFilters(configJsonObject.getJSONArray(key));
                        break;
                    case STREAM_INFO_KEY:
                        screenConfig.streamInfo = parseJsonMap(configJsonObject.getJSONObject(key));
                        break;
                    case FEATURE_INFO_KEY:
                        screenConfig.featureInfo = parseJsonMap(configJsonObject.getJSONObject(key));
                        break;
                    case SYNC_INFO_KEY:
                        screenConfig.syncInfo = parseJsonMap(configJsonObject.getJSONObject(key));
                        break;
                    default:
                        // All other keys go to the custom params
                        screenConfig.customParams.put(key, configJsonObject.getString(key));
                        break;
                }
            }
        } catch(JSONException jex) {
            Logger.d(TAG, jex.getLocalizedMessage());
        }
        return screenConfig;
    }


    /**
     * Flattens an array such as [{property: p, matcher: m}] into {p=m}. A later entry with the
     * same property overwrites an earlier one. An element that is not an object, or lacks either
     * key, is logged and skipped while the remaining elements are still read.
     */
    private static ConcurrentHashMap<String,String> parseFilters(JSONArray filtersArray) {
        ConcurrentHashMap<String,String> filters = new ConcurrentHashMap<>();
        for (int i = 0; i < filtersArray.length(); i++) {
            try {
                JSONObject filterJSONObj = filtersArray.getJSONObject(i);
                filters.put(filterJSONObj.getString(PROPERTY_KEY), filterJSONObj.getString(MATCHER_KEY));
            } catch (JSONException jex) {
                Logger.d(TAG, jex.getLocalizedMessage());
            }
        }
        return filters;
    }

    /**
     * Emits one object per map entry, in the map's iteration order, which need not match the order
     * of the array that was originally parsed.
     */
    private static JSONArray filtersToJson(ConcurrentHashMap<String, String> filters) {
        JSONArray filtersArray = new JSONArray();
        for (Map.Entry<String, String> entry : filters.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(PROPERTY_KEY, entry.getKey());
                jsonObject.put(MATCHER_KEY, entry.getValue());
                filtersArray.put(jsonObject);
            } catch (JSONException jex) {
                Logger.d(TAG, jex.getLocalizedMessage());
            }
        }
        return filtersArray;
    }

    /**
     * Copies each top-level value by reference, so nested objects and arrays stay as org.json
     * instances. get cannot miss here, since every key comes from the same object's key iterator.
     */
    private static ConcurrentHashMap<String, Object> parseJsonMap(JSONObject streamInfoJSON) {
        ConcurrentHashMap<String, Object> streamInfo = new ConcurrentHashMap<>();

        Iterator<String> keys = streamInfoJSON.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                streamInfo.put(key, streamInfoJSON.get(key));
            } catch (JSONException e) {
                Logger.d(TAG, e.getLocalizedMessage());
            }
        }

        return streamInfo;
    }

    /**
     * Inverse of parseJsonMap. An entry that put rejects, such as a non-finite double, is logged
     * and left out, and the other entries are still written.
     */
    private static JSONObject toJsonObject(ConcurrentHashMap<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Logger.d(TAG, e.getLocalizedMessage());
            }
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScreenDeviceConfig{");
        sb.append("mDeviceType=").append(this.deviceType);
        sb.append(", mAppStoreId='").append(this.appStoreId).append('\'');
        sb.append(", mDialName='").append(this.dialName).append('\'');
        sb.append(", mPackageName='").append(this.packageName).append('\'');
        sb.append(", mAppName='").append(this.appName).append('\'');
        sb.append(", mTargetAppId='").append(this.targetAppId).append('\'');
        sb.append(", mFilters='").append(this.filters).append('\'');
        sb.append(", mStreamInfo='").append(this.streamInfo).append('\'');
        sb.append(", mCustomParams=").append(this.customParams);
        sb.append('}');
        return sb.toString();
    }
}
