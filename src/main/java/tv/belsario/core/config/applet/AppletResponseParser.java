/*
 * Turns an applet config response string into an AppletConfig. parse reads the text as a JSON
 * object, and parseRoot hands the uiInfo, adInfo, drmInfo and extensionsInfo objects to one method
 * each. Each method writes only the keys it finds into the single AppletConfig the parser owns, so
 * anything absent keeps that class's empty or zero default. A missing section, or one that is not
 * an object, reaches its method as null and is skipped. parse returns the config even when the
 * text fails to parse.
 */
package tv.belsario.core.config.applet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.util.Logger;

/**
 * Class for parsing the applet config response
 */
public class AppletResponseParser {

    private static final String TAG = "AppletResponseParser";

    // Response Fields
    private static final String UI_INFO_KEY = "uiInfo";
    private static final String APPLET_NAME_KEY = "appletName";
    private static final String SPLASH_SCREEN_URL_KEY = "splashScreenURL";
    private static final String PRIMARY_COLOR_KEY = "primaryColor";
    private static final String SECONDARY_COLOR_KEY = "secondaryColor";
    private static final String TERTIARY_COLOR_KEY = "tertiaryColor";

    private static final String AD_INFO_KEY = "adInfo";
    private static final String AD_TAG_URL_KEY = "adTagURL";
    private static final String AD_TAG_URL_TYPE_KEY = "adTagURLType";
    private static final String AD_SYSTEM_TYPE_KEY = "adSystemType";
    private static final String PREROLL_AD_COUNT_KEY = "prerollAdCount";
    private static final String MIDROLL_AD_COUNT_KEY = "midrollAdCount";
    private static final String POSTROLL_AD_COUNT_KEY = "postrollAdCount";

    private static final String DRM_INFO_KEY = "drmInfo";

    private static final String EXTENSIONS_INFO_KEY = "extensionsInfo";
    private static final String EXTENSIONS_ORDER_KEY = "extensionsOrder";
    private static final String TYPE_KEY = "type";
    private static final String ORDER_KEY = "order";
    private static final String CONFIG_KEY = "config";
    private static final String IMAGE_URL_KEY = "imageUrl";

    /**
     * Created once per parser and never replaced. A second parse call therefore updates and
     * returns the same object, layering its values over those from the first call.
     */
    @NonNull
    private final AppletConfig appletConfig = new AppletConfig();

    @NonNull
    public AppletConfig parse(@NonNull String responseStr) {
        try {
            JSONObject root = new JSONObject(responseStr);
            parseRoot(root);
        } catch (JSONException ex) {
            Logger.e(TAG, "Error parsing applet config: " + ex.getLocalizedMessage());
        }
        return appletConfig;
    }

    private void parseRoot(@NonNull JSONObject root) {
        // The sections are independent: each reads its own object and sets its own fields, so the
        // order of these calls does not change the result.
        parseUiInfo(root.optJSONObject(UI_INFO_KEY));
        parseAdInfo(root.optJSONObject(AD_INFO_KEY));
        parseDrmInfo(root.optJSONObject(DRM_INFO_KEY));
        parseExtensionsInfo(root.optJSONObject(EXTENSIONS_INFO_KEY));
    }

    /**
     * has guards each key so an absent one keeps its default. optString returns the value as text,
     * so a number such as 5 given for appletName becomes the string 5.
     */
    private void parseUiInfo(@Nullable JSONObject uiInfoJSON) {
        if (null != uiInfoJSON) {
            if (uiInfoJSON.has(APPLET_NAME_KEY)) {
                appletConfig.setAppletName(uiInfoJSON.optString(APPLET_NAME_KEY));
            }
            if (uiInfoJSON.has(SPLASH_SCREEN_URL_KEY)) {
                appletConfig.setSplashScreenUrl(uiInfoJSON.optString(SPLASH_SCREEN_URL_KEY));
            }
            if (uiInfoJSON.has(PRIMARY_COLOR_KEY)) {
                appletConfig.setPrimaryColor(uiInfoJSON.optString(PRIMARY_COLOR_KEY));
            }
            if (uiInfoJSON.has(SECONDARY_COLOR_KEY)) {
                appletConfig.setSecondaryColor(uiInfoJSON.optString(SECONDARY_COLOR_KEY));
            }
            if (uiInfoJSON.has(TERTIARY_COLOR_KEY)) {
                appletConfig.setTertiaryColor(uiInfoJSON.optString(TERTIARY_COLOR_KEY));
            }
        }
    }

    private void parseAdInfo(@Nullable JSONObject adInfoJSON) {
        if (null != adInfoJSON) {
            if (adInfoJSON.has(AD_TAG_URL_KEY)) {
                appletConfig.setAdTagUrl(adInfoJSON.optString(AD_TAG_URL_KEY));
            }
            if (adInfoJSON.has(AD_TAG_URL_TYPE_KEY)) {
                appletConfig.setAdTagUrlType(adInfoJSON.optString(AD_TAG_URL_TYPE_KEY));
            }
            if (adInfoJSON.has(AD_SYSTEM_TYPE_KEY)) {
                appletConfig.setAdSystemType(adInfoJSON.optString(AD_SYSTEM_TYPE_KEY));
            }
            // optInt returns 0 for a present value it cannot read as a number and truncates a
            // decimal, so 2.7 gives 2.
            if (adInfoJSON.has(PREROLL_AD_COUNT_KEY)) {
                appletConfig.setPrerollAdCount(adInfoJSON.optInt(PREROLL_AD_COUNT_KEY));
            }
            if (adInfoJSON.has(MIDROLL_AD_COUNT_KEY)) {
                appletConfig.setMidrollAdCount(adInfoJSON.optInt(MIDROLL_AD_COUNT_KEY));
            }
            if (adInfoJSON.has(POSTROLL_AD_COUNT_KEY)) {
                appletConfig.setPostrollAdCount(adInfoJSON.optInt(POSTROLL_AD_COUNT_KEY));
            }
        }
    }

    private void parseDrmInfo(@Nullable JSONObject drmInfoJSON) {
        // DRM info is not read yet
    }

    /**
     * Only an extensionsOrder array replaces the extensions; without it the previous array stays.
     * Every array slot yields one extension at the same position, even a slot that is not an
     * object, which becomes an extension with empty type, order 0 and empty image URL. The
     * extensions are kept in array position and not sorted by their order values.
     */
    private void parseExtensionsInfo(@Nullable JSONObject extensionsInfoJSON) {
        if(null != extensionsInfoJSON) {
            JSONArray extensionsOrderJSONArray = extensionsInfoJSON.optJSONArray(EXTENSIONS_ORDER_KEY);
            if (null != extensionsOrderJSONArray) {
                ArrayList<AppletExtension> extensionList = new ArrayList<>();
                for (int i = 0; i < extensionsOrderJSONArray.length(); i++) {
                    AppletExtension extension = parseExtension(extensionsOrderJSONArray.optJSONObject(i));
                    extensionList.add(extension);
                }
                appletConfig.setExtensions(toExtensionArray(extensionList));
            }
        }
    }

    @NonNull
    private AppletExtension[] toExtensionArray(@NonNull ArrayList<AppletExtension> extensionList) {
        AppletExtension[] extensions = new AppletExtension[0];
        try {
            extensions = extensionList.toArray(new AppletExtension[extensionList.size()]);
        } catch (Exception ex) {
            Logger.e(TAG, "Error converting applet extensions: " + ex.getLocalizedMessage());
        }
        return extensions;
    }

    @NonNull
    private AppletExtension parseExtension(@Nullable JSONObject extensionJSON) {
        AppletExtension extension = new AppletExtension();
        if(null != extensionJSON) {
            if (extensionJSON.has(TYPE_KEY)) {
                extension.setType(extensionJSON.optString(TYPE_KEY));
            }
            if (extensionJSON.has(ORDER_KEY)) {
                extension.setOrder(extensionJSON.optInt(ORDER_KEY));
            }
            if (extensionJSON.has(CONFIG_KEY)) {
                JSONObject configJSON = extensionJSON.optJSONObject(CONFIG_KEY);
                if (null != configJSON) {
                    AppletExtension.ExtensionConfig config = parseExtensionConfig(configJSON);
                    extension.setConfig(config);
                }
            }
        }
        return extension;
    }

    @NonNull
    private AppletExtension.ExtensionConfig parseExtensionConfig(@NonNull JSONObject configJSON) {
        AppletExtension.ExtensionConfig extensionConfig = new AppletExtension.ExtensionConfig();
        if(configJSON.has(IMAGE_URL_KEY)) {
            extensionConfig.setImageUrl(configJSON.optString(IMAGE_URL_KEY));
        }
        return extensionConfig;
    }
}
