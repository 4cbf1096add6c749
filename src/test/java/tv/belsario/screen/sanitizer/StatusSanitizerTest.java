/*
 * Feeds hand-built VideoStatus objects through sanitizers made by SanitizerFactory and checks what
 * the sanitizer writes back into the same object. A sanitizer keeps state between calls, so the
 * order of calls in each test matters. The VOD sanitizer remembers the last position and duration,
 * reports an unmoved position as buffering, and after finishing reports everything as zombied; the
 * live sanitizer zeroes position and duration and tells loading apart from a user pause.
 */
package tv.belsario.screen.sanitizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

@RunWith(RobolectricTestRunner.class)
public class StatusSanitizerTest {

    /**
     * Builds a status with the given state, position and duration, leaving other fields at their
     * VideoStatus defaults.
     */
    private static VideoStatus status(PlaybackStatus st, int position, int duration) {
        VideoStatus status = new VideoStatus();
        status.mPlaybackStatus = st;
        status.mPosition = position;
        status.mDuration = duration;
        return status;
    }

    /**
     * sanitize changes its argument in place, so the helper returns that same object for the
     * assertion.
     */
    private static VideoStatus sanitized(StatusSanitizer sanitizer, VideoStatus status,
                                         boolean ad, boolean buffering) {
        sanitizer.sanitize(status, ad, buffering);
        return status;
    }

    @Test
    public void vodKeepsLastPositionAndMarksUserPauseStallAndAd() {
        // The boolean false here and true in the live test pick the VOD and live sanitizers.
        StatusSanitizer vod = SanitizerFactory.create(new VideoInfo("v", false));
        // An unknown state before anything has played is reported as loading.
        assertEquals(PlaybackStatus.LOADING,
                sanitized(vod, status(PlaybackStatus.UNKNOWN, -1, -1), false, false).mPlaybackStatus);
        assertEquals(PlaybackStatus.PLAYING,
                sanitized(vod, status(PlaybackStatus.PLAYING, 10000, 600000), false, false).mPlaybackStatus);

        // After playing, a pause of unknown cause becomes a user pause, and the -1 position and
        // duration are replaced by the last seen 10000 and 600000.
        VideoStatus paused = sanitized(vod, status(PlaybackStatus.PAUSED_BY_UNKNOWN, -1, -1), false, false);
        assertEquals(PlaybackStatus.PAUSED_BY_USER, paused.mPlaybackStatus);
        assertEquals(10000, paused.mPosition);
        assertEquals(600000, paused.mDuration);

        // PLAYING at the same 10000 as before counts as buffering; the ad flag turns it into
        // PAUSED_BY_AD; the buffering flag gives BUFFERING even though the position moved on to
        // 20000.
        assertEquals(PlaybackStatus.BUFFERING,
                sanitized(vod, status(PlaybackStatus.PLAYING, 10000, 600000), false, false).mPlaybackStatus);
        assertEquals(PlaybackStatus.PAUSED_BY_AD,
                sanitized(vod, status(PlaybackStatus.PLAYING, 10000, 600000), true, false).mPlaybackStatus);
        assertEquals(PlaybackStatus.BUFFERING,
                sanitized(vod, status(PlaybackStatus.PLAYING, 20000, 600000), false, true).mPlaybackStatus);
    }

    @Test
    public void vodNearTheEndFinishesAndThenStaysZombied() {
        StatusSanitizer vod = SanitizerFactory.create(new VideoInfo("v", false));
        // 598500 of 600000 is 1500 short of the end and counts as finished; the next status, even
        // PLAYING at 1000, is ZOMBIED.
        assertEquals(PlaybackStatus.FINISHED,
                sanitized(vod, status(PlaybackStatus.PLAYING, 598500, 600000), false, false).mPlaybackStatus);
        assertEquals(PlaybackStatus.ZOMBIED,
                sanitized(vod, status(PlaybackStatus.PLAYING, 1000, 600000), false, false).mPlaybackStatus);

        StatusSanitizer interrupted = SanitizerFactory.create(new VideoInfo("w", false));
        // An interruption 15000 before the end (585000 of 600000) still counts as finished on a
        // fresh sanitizer, while one at 100000 stays INTERRUPTED.
        assertEquals(PlaybackStatus.FINISHED, sanitized(interrupted,
                status(PlaybackStatus.INTERRUPTED, 585000, 600000), false, false).mPlaybackStatus);
        StatusSanitizer early = SanitizerFactory.create(new VideoInfo("x", false));
        assertEquals(PlaybackStatus.INTERRUPTED, sanitized(early,
                status(PlaybackStatus.INTERRUPTED, 100000, 600000), false, false).mPlaybackStatus);
    }

    @Test
    public void liveClearsPositionsAndTellsLoadingFromUserPause() {
        StatusSanitizer live = SanitizerFactory.create(new VideoInfo("l", true));
        // On live, the first pause of unknown cause means loading, and position and duration are
        // forced to 0.
        VideoStatus before = sanitized(live, status(PlaybackStatus.PAUSED_BY_UNKNOWN, 5000, 9000), false, false);
        assertEquals(PlaybackStatus.LOADING, before.mPlaybackStatus);
        assertEquals(0, before.mPosition);
        assertEquals(0, before.mDuration);
        // Once past loading, an unknown state reads as playing and a pause of unknown cause as a
        // user pause; the ad flag wins over the buffering flag.
        assertEquals(PlaybackStatus.PLAYING,
                sanitized(live, status(PlaybackStatus.UNKNOWN, 7000, 9000), false, false).mPlaybackStatus);
        assertEquals(PlaybackStatus.PAUSED_BY_USER,
                sanitized(live, status(PlaybackStatus.PAUSED_BY_UNKNOWN, 7000, 9000), false, false).mPlaybackStatus);
        assertEquals(PlaybackStatus.PAUSED_BY_AD,
                sanitized(live, status(PlaybackStatus.PLAYING, 7000, 9000), true, true).mPlaybackStatus);
    }
}
