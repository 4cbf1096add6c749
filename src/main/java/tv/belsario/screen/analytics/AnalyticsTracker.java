/*
 * Turns screen launch, playback and ad events into metrics events and hands them to one static
 * adapter. init must run first to create the adapter, and enable must also be called, because
 * every track method checks isReady and drops the event otherwise. Each track method builds a
 * fresh property map keyed by a distinct_id and reports it under its own event type. For launch
 * the distinct_id is a device id; for the video and ad events it is the playback session id. The
 * video and ad events also ask the screen controller's sync channel whether the video is its
 * current one.
 */
package tv.belsario.screen.analytics;

import android.app.Application;

import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.metrics.EventAdapter;
import tv.belsario.metrics.EventType;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsEvent.PropertyKey;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.ssdp.ScreenDevice;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry.DeviceListener;
import tv.belsario.util.Logger;

/**
 * Analytics tracking service
 * - calls metrics adapter with right params for each analytics type supported
 */
public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getName();

    /**
     * Shared by all calls. It is null until init runs, and a later init call replaces it.
     */
    private static MetricsAdapter adapter = null;
    /**
     * Starts false, so events are dropped until enable is called, even after init.
     */
    private static boolean enabled = false;

    /**
     * The overrides object and the final false argument are passed straight to EventAdapter; their
     * meaning lies in that class.
     */
    public static void init(Application application, JSONObject overrides) {
        adapter = new EventAdapter(application, ConfigManager.getInstance(), overrides, false);
        Logger.info(TAG, "Metrics adapter initialized");
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * Both conditions are needed: without an adapter, report could not be called, and an
     * initialised but disabled tracker must stay quiet.
     */
    private static boolean isReady() {
        return null != adapter && enabled;
    }

    public static void trackScreenLaunched(final boolean launchedWithSdk) {
        if (!isReady()) {
            Logger.info(TAG, "trackScreenLaunched event ignored. Metrics adapter has not initialized");
            return;
        }

        // The event is built only when the registry delivers a device, so it may be reported later
        // than this call. Readiness is checked once, before the request; the callback reports
        // without checking again.
        ScreenDeviceRegistry.getInstance().requestDevice(new DeviceListener() {
            @Override
            public void onDeviceAvailable(ScreenDevice screenDevice) {
                // Joins model and friendly name with a colon, e.g. model "M1" and name "Den" give
                // "M1:Den". The same value is used as both distinct_id and device id.
                String id = String.format("%s:%s", screenDevice.modelName, screenDevice.friendlyName);

                MetricsEvent event = new MetricsEvent();
                event.put(PropertyKey.distinct_id, id);
                event.put(PropertyKey.SCREEN_DEVICE_ID, id);
                event.put(PropertyKey.SCREEN_FRIENDLY_NAME, screenDevice.friendlyName);
                // MAC address and serial number are always sent as the literal "UNKNOWN".
                event.put(PropertyKey.SCREEN_MAC_ADDRESS, "UNKNOWN");
                event.put(PropertyKey.SCREEN_INTERNAL_IP, screenDevice.ip);
                event.put(PropertyKey.SCREEN_SERIAL_NUMBER, "UNKNOWN");
                event.put(PropertyKey.SCREEN_LAUNCHED_WITH_BELSARIO, launchedWithSdk);

                adapter.report(EventType.SCREEN_LAUNCHED, event);
                Logger.info(TAG, "trackScreenLaunched");
            }
        });
    }

    public static void trackScreenTVViewStart(String sessionId,
                                              String videoId,
                                              String videoTitle,
                                              long durationMs,
                                              boolean isLive) {

        if (!isReady()) {
            return;
        }

        MetricsEvent event = new MetricsEvent();
        // Keying by the playback session id lets all view events from one playback share a
        // distinct_id.
        event.put(PropertyKey.distinct_id, sessionId);

        // True when the sync channel reports videoId as its current video. The duration and ad
        // events repeat this check, so each carries the flag on its own.
        boolean launchedFromPhone = ScreenController.getInstance().syncChannel.isCurrentVideo(videoId);

        event.put(PropertyKey.IS_VIDEO_LAUNCHED_FROM_PHONE, launchedFromPhone);
        event.put(PropertyKey.VIDEO_ID, videoId);
        event.put(PropertyKey.VIDEO_TITLE, videoTitle);
        event.put(PropertyKey.VIDEO_DURATION_MS, durationMs);

        event.put(PropertyKey.IS_LIVE, isLive);

        adapter.report(EventType.SCREEN_TV_VIEW_START, event);
        Logger.info(TAG, "trackScreenTVViewStart");
    }

    /**
     * PlaybackMonitor calls this each time a new whole minute of playing time is completed. The
     * caller has already computed both the minute and the millisecond values.
     */
    public static void trackScreenTVViewDuration(String sessionId,
                                                 String videoId,
                                                 String videoTitle,
                                                 boolean isLive,
                                                 long positionMs,
                                                 long positionMin,
                                                 long durationMs,
                                                 long elapsedTimeMs,
                                                 long elapsedTimeMin) {

        if (!isReady()) {
            return;
        }

        MetricsEvent event = new MetricsEvent();
        event.put(PropertyKey.distinct_id, sessionId);

        boolean launchedFromPhone = ScreenController.getInstance().syncChannel.isCurrentVideo(videoId);

        event.put(PropertyKey.IS_VIDEO_LAUNCHED_FROM_PHONE, launchedFromPhone);
        event.put(PropertyKey.VIDEO_ID, videoId);
        event.put(PropertyKey.VIDEO_TITLE, videoTitle);
        event.put(PropertyKey.IS_LIVE, isLive);

        event.put(PropertyKey.VIDEO_POSITION_MS, positionMs);
        event.put(PropertyKey.VIDEO_POSITION_MIN, positionMin);
        event.put(PropertyKey.VIDEO_DURATION_MS, durationMs);
        event.put(PropertyKey.VIDEO_ELAPSED_TIME_MS, elapsedTimeMs);
        event.put(PropertyKey.VIDEO_ELAPSED_TIME_MIN, elapsedTimeMin);

        adapter.report(EventType.SCREEN_TV_VIEW_DURATION, event);

        Logger.info(TAG, "trackScreenTVViewDuration");
    }

    public static void trackScreenAdView(String sessionId,
                                         String videoId,
                                         String videoTitle,
                                         long position,
                                         long duration,
                                         boolean isLive,
                                         String adId,
                                         long adDuration) {

        if (!isReady()) {
            return;
        }

        MetricsEvent event = new MetricsEvent();
        event.put(PropertyKey.distinct_id, sessionId);

        boolean launchedFromPhone = ScreenController.getInstance().syncChannel.isCurrentVideo(videoId);

        event.put(PropertyKey.IS_VIDEO_LAUNCHED_FROM_PHONE, launchedFromPhone);
        event.put(PropertyKey.VIDEO_ID, videoId);
        event.put(PropertyKey.VIDEO_TITLE, videoTitle);
        event.put(PropertyKey.IS_LIVE, isLive);
        // The unsuffixed duration and position arguments go into the millisecond keys, so callers
        // must pass milliseconds.
        event.put(PropertyKey.VIDEO_DURATION_MS, duration);
        event.put(PropertyKey.VIDEO_POSITION_MS, position);
        // Only the ad event carries the platform string from ConfigManager as the device type.
        event.put(PropertyKey.SCREEN_DEVICE_TYPE, ConfigManager.getInstance().getPlatform());

        event.put(PropertyKey.AD_ID, adId);
        event.put(PropertyKey.AD_DURATION, adDuration);

        adapter.report(EventType.SCREEN_AD_VIEW, event);
        Logger.info(TAG, "trackScreenAdView");
    }
}
