package tv.belsario.screen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.belsario.SdkTestSupport;
import tv.belsario.screen.api.adapter.MediaPlayerControlAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class BelsarioTest {

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    private static boolean logged(String tag, int level) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level) return true;
        }
        return false;
    }

    @Test
    public void initKeepsTheLevelTheAppSetAndOtherwiseTurnsLoggingOff() {
        Application app = RuntimeEnvironment.getApplication();

        Belsario.getInstance().setInfoLogLevel();
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { });
        ShadowLog.clear();
        Logger.info("LevelCheck", "info");
        Logger.verbose("LevelCheck", "verbose");
        assertTrue(logged("LevelCheck", Log.INFO));
        assertFalse(logged("LevelCheck", Log.VERBOSE));

        SdkTestSupport.resetSdk();
        Logger.setLogLevel(Logger.LogLevel.VERBOSE);
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { });
        ShadowLog.clear();
        Logger.error("LevelCheck", "error");
        assertTrue(ShadowLog.getLogsForTag("LevelCheck").isEmpty());
    }

    @Test
    public void initWithAMissingArgumentLogsTheUsageErrorAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        Belsario.getInstance().init(null, "app1", (activity, video, pos) -> { });
        Belsario.getInstance().init(app, "", (activity, video, pos) -> { });
        Belsario.getInstance().init(app, "app1", null);
        Belsario.getInstance().init(app, "app1", (activity, video, pos) -> { }, (BelsarioOptions) null);
        long usageErrors = ShadowLog.getLogsForTag("VZBSDK").stream()
                .filter(item -> item.msg.startsWith("API USAGE ERROR")).count();
        assertEquals(4, usageErrors);
        assertEquals(null, Belsario.getInstance().getAppAdapter());
    }

    /** A MediaPlayerControl that records what reaches it. */
    static class RecordingPlayer implements MediaController.MediaPlayerControl {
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
        Belsario.getInstance().setAdAdapter(ad);
        VZBAdapter extension = new VZBAdapter();
        Belsario.getInstance().addAdapter(extension);

        assertSame(extension, Belsario.getInstance().getBaseAdapter());
        assertSame(video, ad.getBase());

        Belsario.getInstance().removeAdapter(ad);
        VZBAdapter outer = (VZBAdapter) Belsario.getInstance().getBaseAdapter();
        VZBAdapter remote = (VZBAdapter) outer.getBase();
        assertSame(video, remote.getBase());

        Belsario.getInstance().removeAdapter(extension);
        Belsario.getInstance().getBaseAdapter().pause();
        assertEquals(List.of("pause"), player.calls);
    }
}
