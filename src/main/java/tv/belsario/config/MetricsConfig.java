/*
 * Read-only view of metrics settings taken from a string map, one getter per fixed key. Every
 * getter returns empty text instead of null when its key is absent or holds an empty value, so
 * callers can test for "" alone.
 */
package tv.belsario.config;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Map;

public class MetricsConfig {

    /**
     * Holds the caller's map itself, so later changes to that map show through the getters.
     */
    private @NonNull final Map<String, String> values;
    public MetricsConfig(@NonNull final Map<String, String> values) {
        this.values = values;
    }

    public @NonNull String getMixpanelUrl() {
        final String mixpanelUrl = values.get("mixpanel_url");
        // TextUtils.isEmpty treats null and "" alike, so a missing "mixpanel_url" key and an empty
        // value both give "".
        return TextUtils.isEmpty(mixpanelUrl) ? "" : mixpanelUrl;
    }

    public @NonNull String getMixpanelToken() {
        final String mixpanelToken = values.get("mixpanel_token");
        return TextUtils.isEmpty(mixpanelToken) ? "" : mixpanelToken;
    }

    public @NonNull String getMixpanelFilter() {
        final String mixpanelFilter = values.get("mixpanel_filter");
        return TextUtils.isEmpty(mixpanelFilter) ? "" : mixpanelFilter;
    }

    public @NonNull String getBelsarioUrl() {
        final String belsarioUrl = values.get("belsario_url");
        return TextUtils.isEmpty(belsarioUrl) ? "" : belsarioUrl;
    }

    public @NonNull String getBelsarioFilter() {
        final String belsarioFilter = values.get("belsario_filter");
        return TextUtils.isEmpty(belsarioFilter) ? "" : belsarioFilter;
    }

    public @NonNull String getAttributeFilter() {
        final String attributeFilter = values.get("attribute_filter");
        return TextUtils.isEmpty(attributeFilter) ? "" : attributeFilter;
    }
}
