/*
 * Drives BelsarioActivity under Robolectric and checks where each kind of launch intent leads. A
 * DIAL parameter or unknown extras start HomeActivity, while a video extra or the launcher's play
 * action go to the host's start callback, and returning to the activity afterwards goes home once
 * and then finishes it. The callback given to init only records each request in starts, so tests
 * assert on what the SDK asked the host to play. The last test checks the capability broadcasts
 * aimed at the system launcher: none while disabled, then one when capabilities are set and one
 * per request.
 */
package tv.belsario.screen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.SdkTestSupport;
import tv.belsario.example.HomeActivity;
import tv.belsario.screen.BelsarioActivity;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.VideoInfo;

/** The launcher entry points, with the example's manifest as the host's. */
@RunWith(RobolectricTestRunner.class)

public class LauncherTest {

    /** What the SDK asked the host's app adapter to start. */
    private final List<Object[]> starts = new CopyOnWriteArrayList<>();
    /**
     * The application every test initialises the SDK with; capability broadcasts are read back
     * from its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        // Resetting both here and in tearDown keeps the Belsario singleton from carrying one
        // test's init into the next.
        SdkTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        // The callback only records (activity, video, position), so tests read index 1 as the
        // VideoInfo and index 2 as the boxed position.
        Belsario.getInstance().init(app, "belsario-demo",
                (activity, video, pos) -> starts.add(new Object[]{activity, video, pos}));
    }

    @After
    public void tearDown() {
        SdkTestSupport.resetSdk();
    }

    /**
     * setup() runs the activity through create, start and resume, so any redirect the launch
     * causes has already happened when the controller is returned.
     */
    private ActivityController<BelsarioActivity> launch(Intent intent) {
        return Robolectric.buildActivity(BelsarioActivity.class, intent).setup();
    }

    /**
     * Robolectric removes the intent it returns from the shadow's queue, so a second call yields
     * the next started intent or null.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aDialLaunchOpensTheHomeScreenWithTheReceiverAppId() {
        // The parameter holds the receiver key with value abc, then an empty field and x=1; the
        // home intent must carry abc alone as the receiver app id.
        BelsarioActivity activity = launch(new Intent()
                .putExtra("com.amazon.extra.DIAL_PARAM", "vzb_receiver_app_id=abc&&x=1")).get();
        Intent home = started(activity);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("abc", home.getStringExtra(BelsarioActivity.EXTRA_RECEIVER_APP_ID));

        // A bare key with no value still goes home, but the home intent then has no receiver app
        // id extra.
        BelsarioActivity withoutValue = launch(new Intent()
                .putExtra("com.amazon.extra.DIAL_PARAM", "vzb_receiver_app_id")).get();
        Intent homeAgain = started(withoutValue);
        assertEquals(HomeActivity.class.getName(), homeAgain.getComponent().getClassName());
        assertNull(homeAgain.getStringExtra(BelsarioActivity.EXTRA_RECEIVER_APP_ID));
    }

    @Test
    public void aLaunchWithUnknownExtrasGoesHomeOnceAndFinishesOnTheReturn() {
        // Extras the launcher does not recognise are passed on: the source extra reappears on the
        // home intent, and the activity stays open.
        ActivityController<BelsarioActivity> controller = launch(new Intent().putExtra("source", "ad"));
        Intent home = started(controller.get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ad", home.getStringExtra("source"));
        assertFalse(controller.get().isFinishing());

        // Coming back to the activity finishes it instead of starting home again; the null shows
        // no second intent was started.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertNull(started(controller.get()));
    }

    @Test
    public void aVideoLaunchStartsThePlayerAndAResumeWithTheSameIntentGoesHomeThenFinishes() {
        VideoInfo video = new VideoInfo("v1", "http://127.0.0.1/v1.mp4", false);
        // The video and its position are handed, with this activity, to the host's start callback
        // exactly once.
        ActivityController<BelsarioActivity> controller = launch(new Intent()
                .putExtra(BelsarioActivity.EXTRA_VIDEO_INFO, video)
                .putExtra(BelsarioActivity.EXTRA_VIDEO_POSITION, 3000));
        assertEquals(1, starts.size());
        assertSame(controller.get(), starts.get(0)[0]);
        assertEquals("v1", ((VideoInfo) starts.get(0)[1]).getGUID());
        assertEquals(3000, starts.get(0)[2]);

        // First return goes home, second return finishes; starts still holds one entry, so the
        // resumed intent is never replayed to the player.
        controller.pause().resume();
        assertEquals(HomeActivity.class.getName(), started(controller.get()).getComponent().getClassName());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, starts.size());
    }

    @Test
    public void theLaunchersPlayActionWithAGuidStartsThatVideo() {
        // The play action carries only a guid; the start arrives asynchronously, so the test polls
        // for it, and the position given to the host is 0.
        launch(new Intent("tv.belsario.screen.PLAY").putExtra(CapabilityBroadcaster.GUID_KEY, "g42"));
        SdkTestSupport.waitFor("the player start", 5000, () -> !starts.isEmpty());
        assertEquals("g42", ((VideoInfo) starts.get(0)[1]).getGUID());
        assertEquals(0, starts.get(0)[2]);
    }

    /**
     * Keeps only the capability announcements among everything the application has broadcast.
     */
    private List<Intent> capabilityBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.amazon.device.CAPABILITIES".equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void capabilitiesAreBroadcastOnceSetAndAgainOnEachRequest() {
        // With the broadcaster disabled, a request handled directly by the receiver produces no
        // announcement.
        CapabilityBroadcaster.enabled = false;
        Intent request = new Intent("com.amazon.device.REQUEST_CAPABILITIES");
        new CapabilityRequestReceiver().onReceive(app, request);
        assertTrue(capabilityBroadcasts().isEmpty());

        // Sending the request as a real broadcast and idling the main looper lets the receiver
        // handle it; the count of two expects one announcement from setCapabilities and one for
        // the request.
        CapabilityBroadcaster.setCapabilities(app, "partner-9", "Belsario Demo");
        app.sendBroadcast(request);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<Intent> sent = capabilityBroadcasts();
        assertEquals(2, sent.size());
        // Each announcement targets the launcher package and names the play action, this app's
        // package and BelsarioActivity as the target, plus the partner id, display name and "guid"
        // as the extra the data arrives under.
        for (Intent intent : sent) {
            assertEquals("com.amazon.tv.launcher", intent.getPackage());
            assertEquals("tv.belsario.screen.PLAY",
                    intent.getStringExtra("amazon.intent.extra.PLAY_INTENT_ACTION"));
            assertEquals(app.getPackageName(),
                    intent.getStringExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE"));
            assertEquals(BelsarioActivity.class.getName(),
                    intent.getStringExtra("amazon.intent.extra.PLAY_INTENT_CLASS"));
            assertEquals("partner-9", intent.getStringExtra("amazon.intent.extra.PARTNER_ID"));
            assertEquals("Belsario Demo", intent.getStringExtra("amazon.intent.extra.DISPLAY_NAME"));
            assertEquals("guid", intent.getStringExtra("amazon.intent.extra.DATA_EXTRA_NAME"));
        }
    }
}
