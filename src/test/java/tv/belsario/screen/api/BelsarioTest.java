/*
 * Tests the Belsario entry point and the parts it wires: log level handling and argument checks in
 * init, releasing the controller, the adapter chain that carries player calls down to the host
 * player, the physical remote's key path, and small checks on ScreenController, VideoInfo and
 * VolumeController. Singletons are reset before and after every test so adapters, receivers and
 * levels from one test do not reach the next.
 */
package tv.belsario.screen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.belsario.SdkTestSupport;
import tv.belsario.screen.api.adapter.MediaPlayerControlAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.control.ActivityTracker;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.control.VolumeController;
import tv.belsario.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class BelsarioTest {

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @After
    public void tearDown() {
        SdkTestSupport.resetSdk();
    }

    /**
     * Compares the Android priority, such as Log.INFO, with each item Robolectric recorded for the
     * tag.
     */
    private static boolean logged(String tag, int level) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level) return true;
        }
        return false;
    }

    @Test
    public void initKeepsTheLevelTheAppSetAndOtherwiseTurnsLoggingOff() {
        Application app = RuntimeEnvironment.getApplication();

        // A level the app sets through Belsario before init is expected to survive it: info is
        // written, verbose is not.
        Belsario.getInstance().setInfoLogLevel();
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { });
        ShadowLog.clear();
        Logger.info("LevelCheck", "info");
        Logger.verbose("LevelCheck", "verbose");
        assertTrue(logged("LevelCheck", Log.INFO));
        assertFalse(logged("LevelCheck", Log.VERBOSE));

        SdkTestSupport.resetSdk();
        // Setting VERBOSE on Logger directly does not count as the app's choice: init is expected
        // to turn logging off, so even an error writes nothing.
        Logger.setLogLevel(Logger.LogLevel.VERBOSE);
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { });
        ShadowLog.clear();
        Logger.error("LevelCheck", "error");
        assertTrue(ShadowLog.getLogsForTag("LevelCheck").isEmpty());
    }

    @Test
    public void initWithAMissingArgumentLogsTheUsageErrorAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        // Each of the four calls lacks one argument: null context, empty app id, null adapter,
        // null options. Each should log one API USAGE ERROR under VZBSDK and leave no app adapter
        // set.
        Belsario.getInstance().init(null, "app1", (activity, video, pos) -> { });
        Belsario.getInstance().init(app, "", (activity, video, pos) -> { });
        Belsario.getInstance().init(app, "app1", null);
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { }, (BelsarioOptions) null);
        long usageErrors = ShadowLog.getLogsForTag("VZBSDK").stream()
                .filter(item -> item.msg.startsWith("API USAGE ERROR")).count();
        assertEquals(4, usageErrors);
        assertEquals(null, Belsario.getInstance().getAppAdapter());
    }

    @Test
    public void aReleasedControllerLeavesNoReceiverOrTrackerBehindForTheNextInit() {
        Application app = RuntimeEnvironment.getApplication();
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { });
        ActivityTracker first = ScreenController.getInstance().activityTracker;
        // The first controller is released before the second init, and exactly one connectivity
        // receiver is expected afterwards, so release must unregister the old one.
        ScreenController.releaseInstance();
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { });

        long receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
        assertEquals(1, receivers);
        // Launching an activity after release shows the first tracker no longer follows lifecycle
        // events, as its first activity stays null.
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(first.getFirstActivity());
    }

    /** A MediaPlayerControl that records what reaches it. */
    static class RecordingPlayer implements MediaController.MediaPlayerControl {
        /**
         * Starts playing at 5000 ms of a 60000 ms video; start, pause and seekTo record a call and
         * update playing or position, so a status read back reflects what the chain did.
         */
        final List<String> calls = new ArrayList<>();
        boolean playing = true;
        int position = 5000;

        @Override public void start() { calls.add("start"); playing = true; }
        @Override public void pause() { calls.add("pause"); playing = false; }
        @Override public int getDuration() { return 60000; }
        @Override public int getCurrentPosition() { return position; }
        @Override public void seekTo(int pos) { calls.add("seek " + pos); position = pos; }
        @Override public boolean isPlaying() { return playing; }
        @Override public int getBufferPercentage() { return 0; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        @Override public int getAudioSessionId() { return 0; }
    }

    @Test
    public void playerCallsTravelDownTheChainToTheHostPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingPlayer player = new RecordingPlayer();
        Belsario.getInstance().setVideoAdapter(activity, new VideoInfo("v1", "http://video/v1", false),
                new MediaPlayerControlAdapter(player));

        VZBBaseAdapter chain = Belsario.getInstance().getBaseAdapter();
        chain.pause();
        chain.play();
        chain.seek(30000);
        // After pause, play and seek 30000 the status reads PLAYING at 30000 of 60000, taken from
        // the player.
        VideoStatus status = chain.getVideoStatus();

        assertEquals(List.of("pause", "start", "seek 30000"), player.calls);
        assertEquals(PlaybackStatus.PLAYING, status.mPlaybackStatus);
        assertEquals(30000, status.mPosition);
        assertEquals(60000, status.mDuration);
    }

    @Test
    public void removeAdapterRelinksTheChainAndTheAdAdapterSitsAboveTheVideoAdapter() {
        RecordingPlayer player = new RecordingPlayer();
        MediaPlayerControlAdapter video = new MediaPlayerControlAdapter(player);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Belsario.getInstance().setVideoAdapter(activity, new VideoInfo("v1"), video);
        VZBAdapter ad = new VZBAdapter();
        // The ad adapter is expected to sit directly above the video adapter, and the extension
        // added afterwards becomes the outermost base adapter.
        Belsario.getInstance().setAdAdapter(ad);
        VZBAdapter extension = new VZBAdapter();
        Belsario.getInstance().addAdapter(extension);

        assertSame(extension, Belsario.getInstance().getBaseAdapter());
        assertSame(video, ad.getBase());

        // Removing the ad adapter relinks the chain: the adapter under the outermost one now sits
        // directly on the video adapter.
        Belsario.getInstance().removeAdapter(ad);
        VZBAdapter outer = (VZBAdapter) Belsario.getInstance().getBaseAdapter();
        VZBAdapter remote = (VZBAdapter) outer.getBase();
        assertSame(video, remote.getBase());

        Belsario.getInstance().removeAdapter(extension);
        // With both added adapters removed, pause still reaches the host player exactly once.
        Belsario.getInstance().getBaseAdapter().pause();
        assertEquals(List.of("pause"), player.calls);
    }

    /** An activity that records the keys dispatched to it. */
    public static class KeyActivity extends Activity {
        final List<Integer> keys = new ArrayList<>();

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Records every key and returns true, so each event counts as handled.
            keys.add(event.getKeyCode());
            return true;
        }
    }

    @Test
    public void thePhysicalRemoteSendsMediaKeysAndSkipsThoseLeftPostedForARemovedActivity()
            throws Exception {
        KeyActivity activity = Robolectric.buildActivity(KeyActivity.class).setup().get();
        PhysicalRemoteAdapter remote = new PhysicalRemoteAdapter();
        remote.setActivity(activity);
        // Called on the test thread, pause is expected to reach the activity at once as one
        // MEDIA_PLAY_PAUSE key.
        remote.pause();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), activity.keys);

        // play runs on another thread, so its key is left posted to the main looper; removing the
        // activity before idling must make that posted key be skipped, leaving one key.
        Thread player = new Thread(remote::play);
        player.start();
        player.join();
        remote.removeActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.keys.size());
    }

    @Test
    public void aSeekWithNoVideoChangesNothing() {
        ScreenController.getInstance().seekTo(1000);
        // With no video set, seekTo leaves the session with no video status.
        assertNull(ScreenController.getInstance().session.getVideoStatus());
    }

    @Test
    public void videosWithOneGuidAreOneKey() {
        Set<VideoInfo> videos = new HashSet<>();
        videos.add(new VideoInfo("v1", "http://video/v1", false));
        // A second, separate instance with equal fields is expected to be the same set key, so
        // equals and hashCode treat them as one.
        videos.add(new VideoInfo("v1", "http://video/v1", false));
        assertEquals(1, videos.size());
    }

    @Test
    public void volumeUpMovesTheStreamAStep() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // Maximum 15 and current 7; adjustVolume(1) is expected to move the music stream exactly
        // one step, to 8.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        new VolumeController(RuntimeEnvironment.getApplication()).adjustVolume(1);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
