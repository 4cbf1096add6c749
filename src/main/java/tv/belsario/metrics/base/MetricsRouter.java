/*
 * Decides which configured endpoints receive an event and sends to them through MetricsTransport.
 * Each route call first tries the Belsario endpoint, then adds the Mixpanel token to the same
 * MetricsEvent and tries the Mixpanel endpoint. Each attempt needs a non-empty URL and an event
 * name matching that endpoint's filter, and it trims the properties with the attribute filter
 * before sending. Every config lookup that throws is logged and replaced by an empty value.
 */
package tv.belsario.metrics.base;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.regex.Pattern;

import tv.belsario.config.ConfigManager;
import tv.belsario.metrics.EventType;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.util.Logger;

class MetricsRouter {

    private static final String tag = "MetricsRouter";

    @NonNull
    private final MetricsTransport transport;

    @NonNull
    private final ConfigManager sdkContext;

    MetricsRouter(@NonNull ConfigManager sdkContext) {

        this(sdkContext, new MetricsTransport());
    }

    @VisibleForTesting
    MetricsRouter(@NonNull ConfigManager sdkContext, @NonNull MetricsTransport transport) {

        this.sdkContext = sdkContext;
        this.transport = transport;
    }

    void route(@NonNull EventType event, @NonNull MetricsEvent properties) {

        // MetricsTransport encodes the properties into the URL inside send, so the token added
        // afterwards never reaches the Belsario request.
        sendIfMatches(event, properties, getBelsarioUrl(), getBelsarioFilter());

        String mixPanelUrl = getMixpanelUrl();
        String mixPanelFilter = getMixpanelFilter();
        String mixPanelToken = getMixpanelToken();

        // The token is written into the shared event, so it is also subject to the attribute
        // filter applied in the Mixpanel send.
        properties.put(MetricsEvent.PropertyKey.token, mixPanelToken);

        sendIfMatches(event, properties, mixPanelUrl, mixPanelFilter);
    }

    @VisibleForTesting
    void sendIfMatches(@NonNull EventType event, @NonNull MetricsEvent properties, @NonNull String url, @NonNull String eventFilter) {

        // Send to given endpoint if event matches filter
        if ((!TextUtils.isEmpty(url)) && matchesFilter(event, eventFilter)) {

            // This mutates the shared MetricsEvent, so keys removed here are also gone for any
            // later send in the same route call.
            properties.filterKeys(getAttributeFilter());

            transport.send(event, properties, url, null);
        }
    }

    @VisibleForTesting
    boolean matchesFilter(@NonNull EventType event, @NonNull String filter) {

        try {

            Pattern eventFilter = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);

            // find matches anywhere in the name, ignoring case: the filter "app_launch" matches
            // both APP_LAUNCH_SUCCESS and APP_LAUNCH_FAILURE.
            return eventFilter.matcher(event.toString()).find();
        } catch (Exception e) {
            // An invalid pattern counts as a match, so a malformed filter never blocks sending.
            Logger.error(tag, "Exception thrown when checking event filter: " + e.getLocalizedMessage());

            // Ignore exception and send metrics to be safe
            return true;
        }
    }

    @NonNull
    private String getBelsarioUrl() {

        // An empty URL, whether from config or from a failed lookup, makes sendIfMatches skip this
        // endpoint.
        String url = "";

        try {
            url = sdkContext.getMetricsConfig().getBelsarioUrl();
        } catch(Exception e) {
            Logger.error(tag, "Exception thrown when getting belsario URL" + e.getLocalizedMessage());
        }

        return url;
    }

    @NonNull
    private String getBelsarioFilter() {

        String filter = "";

        try {

            filter = sdkContext.getMetricsConfig().getBelsarioFilter();
        } catch(Exception e) {
            Logger.error(tag, "Exception thrown when getting belsario filter" + e.getLocalizedMessage());
        }

        // When no filter is configured, ".*" is used and every event passes.
        return (TextUtils.isEmpty(filter)) ? ".*" : filter;
    }

    @NonNull
    private String getMixpanelUrl() {

        String url = "";

        try {

            url = sdkContext.getMetricsConfig().getMixpanelUrl();
        } catch(Exception e) {
            Logger.error(tag, "Exception thrown when getting Mixpanel URL" + e.getLocalizedMessage());
        }

        return url;
    }

    @NonNull
    private String getMixpanelToken() {

        // A failed lookup leaves the token empty, and the empty string is still added to the
        // event.
        String token = "";

        try {

            token = sdkContext.getMetricsConfig().getMixpanelToken();

        } catch(Exception e) {
            Logger.error(tag, "Exception thrown when getting Mixpanel token" + e.getLocalizedMessage());
        }

        return token;
    }

    @NonNull
    private String getMixpanelFilter() {

        String filter = "";

        try {

            filter = sdkContext.getMetricsConfig().getMixpanelFilter();

        } catch(Exception e) {
            Logger.error(tag, "Exception thrown when getting Mixpanel filter" + e.getLocalizedMessage());
        }

        return (TextUtils.isEmpty(filter)) ? ".*" : filter;
    }

    @NonNull
    private String getAttributeFilter() {

        String filter = "";

        try {

            filter = sdkContext.getMetricsConfig().getAttributeFilter();

        } catch(Exception e) {
            Logger.error(tag, "Exception thrown when getting attribute filter" + e.getLocalizedMessage());
        }

        // An empty attribute filter becomes ".*" and keeps every property key.
        return (TextUtils.isEmpty(filter)) ? ".*" : filter;
    }
}
