/*
 * Runs the whole SDK against local services: the config service, a DIAL device advertised at this
 * machine's own address, and an AndroidSystem helper that launches the example activities and
 * pumps their loopers. Each test initializes the SDK on the device-id channel with a custom
 * metrics attribute, waits until ScreenController reports active, then drives the example app and
 * reads the metrics hits the config service recorded per endpoint. With an unknown app id the SDK
 * never activates and nothing is sent.
 */
package tv.belsario.screen.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkTestSupport;
import tv.belsario.config2.DeviceInfo;
import tv.belsario.example.AndroidSystem;
import tv.belsario.example.ExampleAppAdapter;
import tv.belsario.example.HomeActivity;
import tv.belsario.example.PlayerActivity;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.ssdp.ScreenDevice;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry;
import tv.belsario.stubs.ConfigService;
import tv.belsario.stubs.DialDevice;
import tv.belsario.stubs.Phone;
import tv.belsario.util.NetworkUtils;

/** The SDK on its default, device-id channel, found by DIAL discovery, with its analytics. */
@RunWith(RobolectricTestRunner.class)

public class AnalyticsTrackerTest {

    /**
     * The UDN the DIAL device advertises; the discovered device's uuid is later part of the
     * channel the phone joins.
     */
    private static final String UDN = "uuid:2fd4c9a0-1c3b-4c7e-9d6e-5f3a1c2b7d10";

    private ConfigService service;
    private DialDevice dial;
    private AndroidSystem system;
    private String ownIp;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        service = SdkTestSupport.startConfigService();
        // The DIAL device uses this machine's local address, so discovery finds it and reported
        // internal IPs can be compared with ownIp.
        ownIp = NetworkUtils.getLocalIpAddress().getHostAddress();
        dial = new DialDevice(ownIp, DialDevice.DIAL_TYPE, UDN, "Living Room TV");
        system = new AndroidSystem(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Activities close first, then the SDK singletons are dropped, which stops any running
        // scan, and only then are the DIAL device and config service the SDK used stopped.
        system.closeAll();
        SdkTestSupport.resetSdk();
        dial.stop();
        SdkTestSupport.stopConfigService(service);
    }

    private void initSdk(String appId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setUseDeviceIPSyncChannel(false) selects the device-id channel the phone test joins, and
        // the plan attribute is expected back in metrics as CUSTOM_PLAN.
        Belsario.getInstance().init(app, appId, new ExampleAppAdapter(app),
                new BelsarioOptions.Builder().setUseDeviceIPSyncChannel(false)
                        .setCustomMetricsAttributes(new JSONObject().put("plan", "pro"))
                        .build());
    }

    /**
     * Pumps the whole system rather than the main looper alone, for up to 15 seconds; a false
     * result from pumpUntil is reported as a timeout.
     */
    private void until(String what, java.util.function.BooleanSupplier condition) {
        try {
            if (!system.pumpUntil(15000, condition)) {
                throw new AssertionError("Timed out waiting for " + what);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps the recorded hits whose endpoint and payload event both match; a hit without an event
     * field matches no event name.
     */
    private List<ConfigService.MetricsHit> hits(String endpoint, String event) {
        return service.metrics.stream()
                .filter(h -> h.endpoint.equals(endpoint) && event.equals(h.payload.optString("event")))
                .collect(Collectors.toList());
    }

    /**
     * Waits while still pumping, so queued work keeps running; the tests use it to let a repeated
     * or late hit arrive before counting.
     */
    private void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        until(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void initOnTheDeviceIdChannelBecomesActiveOnTheDiscoveredDevicesChannel() throws Exception {
        initSdk("belsario-demo");
        until("the SDK is active", () -> ScreenController.getInstance().isSdkActive());
        ScreenDevice[] device = new ScreenDevice[1];
        // device[0] is read on the next line without a wait, so the test relies on requestDevice
        // calling back before it returns once the SDK is active.
        ScreenDeviceRegistry.getInstance().requestDevice(d -> device[0] = d);
        Phone phone = new Phone("pub-belsario-demo", "sub-belsario-demo",
                Phone.channelFor("belsario-demo", DeviceInfo.getDeviceType(), device[0].getUuid()),
                "phone-1", System.out);
        try {
            // The phone listens on the channel built from app id, device type and discovered uuid;
            // a hello command arriving there shows the SDK is active on that channel.
            until("hello upd", () -> phone.received.stream().anyMatch(m ->
                    "hello".equals(m.optJSONObject("b").optJSONObject("cmd").optString("name"))));
        } finally {
            // In finally so the phone's subscription ends even when the wait times out.
            phone.leave();
        }
        assertEquals(ownIp, device[0].ip);
    }

    @Test
    public void screenLaunchedArrivesWithTheDeviceTheDialFlagAndEveryPropertyKind() throws Exception {
        initSdk("belsario-demo");
        until("the SDK is active", () -> ScreenController.getInstance().isSdkActive());
        // The DIAL launch parameter in the intent is what the test expects to set
        // SCREEN_LAUNCHED_WITH_BELSARIO to true.
        system.launch(HomeActivity.class, new Intent()
                .putExtra("com.amazon.extra.DIAL_PARAM", "vzb_receiver_app_id=abc"));
        // Waits for exactly one hit on each endpoint, so a duplicate send keeps the condition
        // false until the wait times out.
        until("SCREEN_LAUNCHED", () -> hits("belsario", "SCREEN_LAUNCHED").size() == 1
                && hits("mixpanel", "SCREEN_LAUNCHED").size() == 1);

        JSONObject properties = hits("belsario", "SCREEN_LAUNCHED").get(0).payload
                .getJSONObject("properties");
        assertEquals("Living Room TV", properties.getString("SCREEN_FRIENDLY_NAME"));
        assertEquals("BTV-1:Living Room TV", properties.getString("SCREEN_DEVICE_ID"));
        assertEquals(ownIp, properties.getString("SCREEN_INTERNAL_IP"));
        assertTrue(properties.getBoolean("SCREEN_LAUNCHED_WITH_BELSARIO"));
        assertEquals("belsario-demo", properties.getString("APP_ID"));
        assertEquals("android", properties.getString("SCREEN_DEVICE_TYPE"));
        assertEquals("127.0.0.1", properties.getString("EXTERNAL_IP_ADDRESS"));
        assertTrue(properties.has("VZB_TIMESTAMP"));
        assertEquals("pro", properties.getString("CUSTOM_PLAN"));
        // Every key is checked, not just the known ones, because the WIFI_ filter applies to all
        // properties.
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            assertFalse("the attribute filter drops WIFI_ keys", keys.next().startsWith("WIFI_"));
        }
        assertEquals("demo-token", hits("mixpanel", "SCREEN_LAUNCHED").get(0).payload
                .getJSONObject("properties").getString("token"));
    }

    @Test
    public void aVideoSendsOneViewStartAndAnAdOneAdViewWhereTheFiltersLetThem() throws Exception {
        initSdk("belsario-demo");
        until("the SDK is active", () -> ScreenController.getInstance().isSdkActive());
        system.launch(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PlayerActivity.class).putExtra(PlayerActivity.EXTRA_VIDEO,
                new VideoInfo("v1", "Big Buck >>> Bunny", "http://127.0.0.1/v1.mp4", false)));
        until("SCREEN_TV_VIEW_START", () -> hits("belsario", "SCREEN_TV_VIEW_START").size() == 1);

        // Same guid as the onAdStart call below and a 15000 ms duration, both expected back in the
        // ad event.
        AdStatus adStatus = new AdStatus();
        adStatus.mGUID = "ad-7";
        adStatus.mDuration = 15000;
        // Overrides only getAdStatus, so the ad event reads this status object.
        Belsario.getInstance().setAdAdapter(new VZBAdapter() {
            @Override
            public AdStatus getAdStatus() {
                return adStatus;
            }
        });
        Belsario.getInstance().getBaseAdapter().getAdStatusListener().onAdStart("ad-7");
        until("SCREEN_AD_VIEW", () -> hits("belsario", "SCREEN_AD_VIEW").size() == 1);
        // Keeps pumping two seconds after the ad hit so any repeat of either event would land
        // before the counts are checked.
        waitMs(2000);

        assertEquals(1, hits("belsario", "SCREEN_TV_VIEW_START").size());
        assertEquals(1, hits("mixpanel", "SCREEN_TV_VIEW_START").size());
        assertEquals(1, hits("belsario", "SCREEN_AD_VIEW").size());
        // The ad view goes to the belsario endpoint only, while the view start goes to both.
        assertEquals(0, hits("mixpanel", "SCREEN_AD_VIEW").size());
        JSONObject ad = hits("belsario", "SCREEN_AD_VIEW").get(0).payload.getJSONObject("properties");
        assertEquals("ad-7", ad.getString("AD_ID"));
        assertEquals(15000, ad.getLong("AD_DURATION"));
        // The playing video's title, with its angle brackets unchanged, is expected in the ad's
        // properties.
        assertEquals("Big Buck >>> Bunny", ad.getString("VIDEO_TITLE"));
    }

    @Test
    public void viewDurationGoesOutForEachNewElapsedMinute() throws Exception {
        initSdk("belsario-demo");
        until("the SDK is active", () -> ScreenController.getInstance().isSdkActive());
        system.launch(PlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PlayerActivity.class).putExtra(PlayerActivity.EXTRA_VIDEO,
                new VideoInfo("v1", "http://127.0.0.1/v1.mp4", false)));
        until("SCREEN_TV_VIEW_START", () -> hits("belsario", "SCREEN_TV_VIEW_START").size() == 1);
        // The tracker's private lastRunTime is backdated to move its minute count without waiting
        // real minutes.
        Object monitor = SdkTestSupport.getField(ScreenController.getInstance(), "metricsTracker");

        // The test expects the ages to add up: 61 s gives minute 1, 61 + 20 = 81 s stays in minute
        // 1 so nothing new is sent, and 81 + 40 = 121 s reaches minute 2, the value checked below.
        SdkTestSupport.setField(monitor, "lastRunTime", System.currentTimeMillis() - 61000);
        until("a minute", () -> hits("belsario", "SCREEN_TV_VIEW_DURATION").size() == 1);
        SdkTestSupport.setField(monitor, "lastRunTime", System.currentTimeMillis() - 20000);
        waitMs(1500);
        assertEquals(1, hits("belsario", "SCREEN_TV_VIEW_DURATION").size());
        SdkTestSupport.setField(monitor, "lastRunTime", System.currentTimeMillis() - 40000);
        until("two minutes", () -> hits("belsario", "SCREEN_TV_VIEW_DURATION").size() == 2);

        JSONObject second = hits("belsario", "SCREEN_TV_VIEW_DURATION").get(1).payload
                .getJSONObject("properties");
        assertEquals(2, second.getLong("VIDEO_ELAPSED_TIME_MIN"));
        // Duration events are expected on the belsario endpoint only.
        assertEquals(0, hits("mixpanel", "SCREEN_TV_VIEW_DURATION").size());
    }

    @Test
    public void nothingIsSentBeforeConfigIsFetched() throws Exception {
        // No-such-app is unknown to the config service, so the fetch fails and the SDK stays
        // inactive.
        initSdk("no-such-app");
        system.launch(HomeActivity.class, new Intent()
                .putExtra("com.amazon.extra.DIAL_PARAM", "vzb_receiver_app_id=abc"));
        // Three seconds of pumping give the launch time to produce any tracking before the empty
        // metrics log is checked.
        waitMs(3000);
        assertFalse(ScreenController.getInstance().isSdkActive());
        assertTrue(service.metrics.isEmpty());
    }
}
