/*
 * Runs the SDK end to end against a local config service and a phone client on the device-IP sync
 * channel, with the example app's adapter and AndroidSystem hosting HomeActivity and
 * PlayerActivity. Commands the phone sends reach the player through the SDK, and status, hello and
 * olleh messages come back into phone.received. Tests read those in order through next(), which
 * uses seen as a cursor so each message is looked at once. until() drives AndroidSystem.pumpUntil
 * for up to 10000 ms, so every wait keeps the app running and fails the test on timeout.
 */
package tv.belsario.screen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.stubs.ConfigService;
import tv.belsario.stubs.Phone;
import tv.belsario.util.NetworkUtils;

/** A phone and the SDK on the device-IP channel, with the example's host adapter. */
@RunWith(RobolectricTestRunner.class)

public class SyncSessionTest {

    /**
     * Started per test; its requests list is how the network-loss test counts config fetches.
     */
    private ConfigService service;
    private AndroidSystem system;
    private Phone phone;
    /**
     * Index of the first message in phone.received that next() has not looked at yet; JUnit makes
     * a new instance for each test, so it starts at 0 every time.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        service = SdkTestSupport.startConfigService();
        Application app = RuntimeEnvironment.getApplication();
        system = new AndroidSystem(app);
        // The phone joins the channel computed from the same app id and device type that init uses
        // below, plus this rendezvous of loopback and the device's LAN address.
        String rendezvous = "127.0.0.1:" + NetworkUtils.getLocalIpAddress().getHostAddress();
        phone = new Phone("pub-belsario-demo", "sub-belsario-demo",
                Phone.channelFor("belsario-demo", DeviceInfo.getDeviceType(), rendezvous),
                "phone-1", System.out);
        // Production is off and the device-IP sync channel on; the SDK becomes active only after
        // init returns, hence the wait.
        Belsario.getInstance().init(app, "belsario-demo", new ExampleAppAdapter(app),
                new BelsarioOptions.Builder().enableProduction(false)
                        .setUseDeviceIPSyncChannel(true).build());
        until("the SDK is active", () -> ScreenController.getInstance().isSdkActive());
    }

    @After
    public void tearDown() {
        // Activities close first and the phone leaves the channel before the SDK is reset and the
        // config service stopped.
        system.closeAll();
        phone.leave();
        SdkTestSupport.resetSdk();
        SdkTestSupport.stopConfigService(service);
    }

    private void until(String what, java.util.function.BooleanSupplier condition) {
        try {
            // pumpUntil returns false on timeout, which becomes an assertion error naming what was
            // awaited; an interruption fails the test too.
            if (!system.pumpUntil(10000, condition)) {
                throw new AssertionError("Timed out waiting for " + what);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * These read b.cmd.name, b.cmd.type and b.vstatus.st; a missing name or type reads as an empty
     * string, while state is null when there is no vstatus.
     */
    private static String name(JSONObject envelope) {
        return envelope.optJSONObject("b").optJSONObject("cmd").optString("name");
    }

    private static String type(JSONObject envelope) {
        return envelope.optJSONObject("b").optJSONObject("cmd").optString("type");
    }

    private static String state(JSONObject envelope) {
        JSONObject vstatus = envelope.optJSONObject("b").optJSONObject("vstatus");
        return null == vstatus ? null : vstatus.optString("st");
    }

    /** Waits for the next message from the screen, after those already seen, that matches. */
    private JSONObject next(String what, Predicate<JSONObject> matches) {
        // A one-element array lets the lambda hand the match back to this method.
        JSONObject[] found = new JSONObject[1];
        until(what, () -> {
            List<JSONObject> received = phone.received;
            // seen also moves past messages that do not match, so later calls never reconsider
            // them; the match itself is consumed by the post-increment.
            for (; seen < received.size(); seen++) {
                if (matches.test(received.get(seen))) {
                    found[0] = received.get(seen++);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private JSONObject nextStatus(String st) {
        return next("status " + st, m -> "status".equals(name(m)) && st.equals(state(m)));
    }

    /**
     * The command is "start_video id url position"; the wait checks the GUID too, since another
     * player may still be open.
     */
    private PlayerActivity startVideo(String id, int position) throws Exception {
        phone.send("start_video " + id + " http://127.0.0.1/" + id + ".mp4 " + position);
        until("player of " + id, () -> null != system.find(PlayerActivity.class)
                && id.equals(system.find(PlayerActivity.class).video.getGUID()));
        return system.find(PlayerActivity.class);
    }

    @Test
    public void initConnectsTheDeviceIpChannelSaysHelloAndListensToTheAdapters() {
        // The first hello after init is of type upd with hstatus type SCREEN, and ScreenController
        // listens to both video and ad status.
        JSONObject hello = next("hello upd", m -> "hello".equals(name(m)));
        assertEquals("upd", type(hello));
        assertEquals("SCREEN", hello.optJSONObject("b").optJSONObject("hstatus").optString("type"));
        assertSame(ScreenController.getInstance(),
                Belsario.getInstance().getBaseAdapter().getVideoStatusListener());
        assertSame(ScreenController.getInstance(),
                Belsario.getInstance().getBaseAdapter().getAdStatusListener());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void lanLossTurnsTheSdkOffAndItsReturnFetchesConfigAgain() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // Swapping in a disconnected Wi-Fi network and broadcasting the change turns the SDK off
        // and removes its video listener; restoring the saved network must cause a new config
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("the SDK is off", () -> !ScreenController.getInstance().isSdkActive());
        assertNull(Belsario.getInstance().getBaseAdapter().getVideoStatusListener());

        int requests = service.requests.size();
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("config is fetched again", () -> service.requests.size() > requests);
    }

    @Test
    public void startVideoOpensThePlayerAndItsStatusReachesThePhone() throws Exception {
        // Playback starts at the requested 5000 or later, and the first PLAYING status carries the
        // video id, a position of at least 5000 and duration 600000.
        PlayerActivity player = startVideo("v1", 5000);
        assertTrue(player.player.getCurrentPosition() >= 5000);
        JSONObject status = nextStatus("PLAYING");
        assertEquals("v1", status.optJSONObject("b").optJSONObject("vinfo").optString("id"));
        assertTrue(status.optJSONObject("b").optJSONObject("vstatus").optInt("po") >= 5000);
        assertEquals(600000, status.optJSONObject("b").optJSONObject("vstatus").optInt("du"));
    }

    @Test
    public void playerCommandsReachThePlayerInTheStatesTheyAreAllowedIn() throws Exception {
        PlayerActivity player = startVideo("v1", 0);
        nextStatus("PLAYING");

        // play while playing changes nothing, and the seek to 700000, beyond the 600000 duration,
        // must not move the position past it.
        phone.send("play");
        phone.send("seek 700000");
        phone.send("pause");
        nextStatus("PAUSED_BY_USER");
        assertFalse(player.player.isPlaying());
        assertTrue(player.player.getCurrentPosition() < 700000);

        int pausedAt = player.player.getCurrentPosition();
        // Paused, a seek with no value and a rewind leave the position alone; waiting for the
        // vol_up sent after them gives both time to be handled before the position is compared.
        phone.send("seek");
        phone.send("rewind");
        phone.send("vol_up");
        until("volume up", () -> Math.abs(player.player.volume - 0.6f) < 0.001f);
        assertEquals(pausedAt, player.player.getCurrentPosition());

        // A seek with a value is honoured while paused and lands exactly on 20000.
        phone.send("seek 20000");
        until("seek", () -> player.player.getCurrentPosition() == 20000);
        phone.send("play");
        nextStatus("PLAYING");

        // From 0.6, two vol_down reach 0.4, a step of 0.1 each; mute sets volume to 0, and stop
        // reports INTERRUPTED and closes the player.
        phone.send("vol_down");
        phone.send("vol_down");
        until("volume down", () -> Math.abs(player.player.volume - 0.4f) < 0.001f);
        phone.send("mute");
        until("mute", () -> player.player.volume == 0f);

        phone.send("stop");
        nextStatus("INTERRUPTED");
        until("player closed", () -> null == system.find(PlayerActivity.class));
    }

    @Test
    public void aSecondStartVideoStopsTheFirstAndThenStartsThePendingOne() throws Exception {
        startVideo("v1", 0);
        nextStatus("PLAYING");
        // With position NONE, v1 first signs off as INTERRUPTED, then v2 opens near its start,
        // below 5000.
        phone.send("start_video v2 http://127.0.0.1/v2.mp4 NONE");
        JSONObject signOff = nextStatus("INTERRUPTED");
        assertEquals("v1", signOff.optJSONObject("b").optJSONObject("vinfo").optString("id"));
        until("player of v2", () -> null != system.find(PlayerActivity.class)
                && "v2".equals(system.find(PlayerActivity.class).video.getGUID()));
        assertTrue(system.find(PlayerActivity.class).player.getCurrentPosition() < 5000);
    }

    @Test
    public void helloIntIsAnsweredWithReqAndReqWithRspCarryingTheVideo() throws Exception {
        // hello int is answered with hello req, vip false while nothing plays; once v1 plays,
        // hello req gets a rsp with vip true, the video info and a status.
        phone.send("hello int");
        JSONObject req = next("hello req", m -> "hello".equals(name(m)) && "req".equals(type(m)));
        assertEquals("false", req.optJSONObject("b").optJSONObject("hstatus").optString("vip"));

        startVideo("v1", 0);
        phone.send("hello req");
        JSONObject rsp = next("hello rsp", m -> "hello".equals(name(m)) && "rsp".equals(type(m)));
        assertEquals("true", rsp.optJSONObject("b").optJSONObject("hstatus").optString("vip"));
        assertEquals("v1", rsp.optJSONObject("b").optJSONObject("vinfo").optString("id"));
        assertTrue(rsp.optJSONObject("b").has("vstatus"));
    }

    @Test
    public void repeatedStaleAndInvalidMessagesAreDropped() throws Exception {
        PlayerActivity player = startVideo("v1", 0);
        nextStatus("PLAYING");
        // send returns the envelope it sent so the test can resend copies of it.
        JSONObject volUp = phone.send("vol_up");
        until("volume up", () -> Math.abs(player.player.volume - 0.6f) < 0.001f);

        // An exact duplicate, an older tx, a copy without b.vers and a copy with another sender id
        // must all be ignored.
        phone.sendEnvelope(volUp);
        JSONObject stale = new JSONObject(volUp.toString());
        stale.getJSONObject("h").put("tx", 1);
        phone.sendEnvelope(stale);
        JSONObject noVersion = new JSONObject(volUp.toString());
        noVersion.getJSONObject("b").remove("vers");
        noVersion.getJSONObject("h").put("tx", 50);
        phone.sendEnvelope(noVersion);
        JSONObject fromScreen = new JSONObject(volUp.toString());
        fromScreen.getJSONObject("h").put("id", "firetv:other").put("tx", 51);
        phone.sendEnvelope(fromScreen);

        // If any of the four had applied, volume would be at least 0.7 and at least 0.6 after
        // vol_down; reaching 0.5 shows they were all dropped.
        phone.send("vol_down");
        until("volume down", () -> Math.abs(player.player.volume - 0.6f) > 0.05f);
        assertEquals(0.5f, player.player.volume, 0.001f);
    }

    @Test
    public void noStatusGoesOutBeforeAPhoneHasSpoken() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_VIDEO, new VideoInfo("v9", "http://127.0.0.1/v9.mp4", false));
        // The player is opened directly, so no phone command has come in; for two pumped seconds
        // no status may go out.
        system.launch(PlayerActivity.class, intent);
        long end = System.currentTimeMillis() + 2000;
        until("two seconds", () -> System.currentTimeMillis() > end);
        assertTrue(phone.received.stream().noneMatch(m -> "status".equals(name(m))));

        // Once the phone asks for status, the playing state is reported.
        phone.send("status");
        nextStatus("PLAYING");
    }

    @Test
    public void duringAnAdTheStatusIsPausedByAdWithTheAdStatus() throws Exception {
        startVideo("v1", 0);
        nextStatus("PLAYING");
        // The ad adapter reports ad-7 at 3000 of 15000; onAdStart makes the video status
        // PAUSED_BY_AD with that ad status attached, and onAdCompleted brings back PLAYING.
        AdStatus adStatus = new AdStatus();
        adStatus.mGUID = "ad-7";
        adStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
        adStatus.mDuration = 15000;
        adStatus.mPosition = 3000;
        Belsario.getInstance().setAdAdapter(new VZBAdapter() {
            @Override
            public AdStatus getAdStatus() {
                return adStatus;
            }
        });
        Belsario.getInstance().getBaseAdapter().getAdStatusListener().onAdStart("ad-7");

        JSONObject status = nextStatus("PAUSED_BY_AD");
        JSONObject ad = status.optJSONObject("b").optJSONObject("adstatus");
        assertEquals("ad-7", ad.optString("id"));
        assertEquals(15000, ad.optInt("du"));

        Belsario.getInstance().getBaseAdapter().getAdStatusListener().onAdCompleted();
        nextStatus("PLAYING");
    }

    @Test
    public void goingToTheBackgroundSendsOlleh() {
        // Opening and closing HomeActivity with no video sends olleh with vip false and no video
        // info.
        system.launch(HomeActivity.class, new Intent());
        system.closeAll();
        JSONObject olleh = next("olleh", m -> "olleh".equals(name(m)));
        assertEquals("false", olleh.optJSONObject("b").optJSONObject("hstatus").optString("vip"));
        assertNull(olleh.optJSONObject("b").optJSONObject("vinfo"));
    }
}
