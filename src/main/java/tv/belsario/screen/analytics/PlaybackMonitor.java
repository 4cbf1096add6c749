/*
 * Runs as a periodic timer task for one video and turns playback status snapshots into view
 * analytics. The player side pushes the latest VideoStatus through setVideoStatus. On each run the
 * monitor sends one view-start event the first time it sees PLAYING, adds elapsed playing time,
 * and sends a duration event whenever a new whole minute of playing time is completed. Ad views
 * are reported on demand through trackAdView, using the same session id.
 */
package tv.belsario.screen.analytics;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.config2.DeviceInfo;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.util.Logger;

/**
 * Monitor for running playback - reports view analytics
 */
public class PlaybackMonitor extends TimerTask {
    public static final int MS_PER_MINUTE = 1000 * 60;
    private String sessionId;

    // Information provided in body of TimerTask
    private VideoInfo videoInfo;
    /**
     * Volatile, so a status set from another thread is seen by the timer thread running run.
     */
    private volatile VideoStatus videoStatus;

    // Adjusted time-related information
    private long startTime;
    /**
     * Time of the previous run. Intervals are measured from it, so it is updated on every run,
     * playing or not.
     */
    private long lastRunTime; // used to accumulate elapsedMs
    private long positionMs;
    private long positionMin;
    private long elapsedMs;
    private long elapsedMin;

    /**
     * Ensures the view-start event is sent at most once per monitor.
     */
    private boolean startReported;

    public PlaybackMonitor(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;

        String key = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // Current time in milliseconds, device key and video guid are joined by colons. videoInfo
        // must already be assigned here so that getGuid can read it.
        sessionId = String.format("%s:%s:%s", key, DeviceInfo.getDeviceKey(), getGuid());
    }

    public void setVideoStatus(VideoStatus videoStatus) {
        this.videoStatus = videoStatus;
    }

    /**
     * Position and duration come from the latest pushed status, or 0 if none has arrived. A null
     * or empty ad id is sent as UNKNOWN.
     */
    public void trackAdView(String adId, long adDuration) {
        // Content info
        String guid = getGuid();
        String title = getTitle();
        boolean isLive = isLive();
        long position = getPosition();
        long duration = getDuration();

        // Ad info
        if (null == adId || TextUtils.isEmpty(adId)) {
            adId = "UNKNOWN";
        }

        AnalyticsTracker.trackScreenAdView(sessionId, guid, title, position, duration, isLive, adId,
                adDuration);
    }

    @Override
    public void run() {
        Logger.verbose(getClass().getSimpleName(), "Playback monitor running");

        // Nothing is timed or reported until both the video info and a first status are present.
        if (null == videoInfo) {
            return;
        }

        if (null == videoStatus) {
            return;
        }

        if (startTime == 0) {
            startTime = Calendar.getInstance().getTimeInMillis();
        }

        // The interval since the last run counts only if this run sees PLAYING, and the first
        // counted run adds 0 because lastRunTime is still 0. E.g. runs at 0 and 1000 (both
        // playing) add 0 then 1000; a paused run at 2000 adds nothing but moves lastRunTime.
        if (PlaybackStatus.PLAYING == videoStatus.mPlaybackStatus) {
            reportViewStart();

            // Track elapsed only while playing
            elapsedMs += lastRunTime > 0
                    ? Calendar.getInstance().getTimeInMillis() - lastRunTime
                    : 0;
        }

        lastRunTime = Calendar.getInstance().getTimeInMillis();
        // Live videos report accumulated playing time as their position; other videos take the
        // player's position.
        positionMs = videoInfo.isLive() ? elapsedMs : videoStatus.mPosition;
        positionMin = positionMs / MS_PER_MINUTE;

        reportViewDuration();
    }

    // Helpers

    private void reportViewStart() {
        if (startReported) {
            return;
        }

        startReported = true;
        AnalyticsTracker.trackScreenTVViewStart(sessionId, getGuid(), getTitle(), getDuration(),
                isLive());
    }

    private void reportViewDuration() {
        // Sends only when a whole-minute boundary is passed. elapsedMs 59999 gives 0 and sends
        // nothing; 60500 gives 1 > 0 and sends with elapsedMin 1; 61500 then sends nothing. A jump
        // from 1 to 3 minutes sends a single event with 3.
        if (elapsedMs / MS_PER_MINUTE > elapsedMin) {

            elapsedMin = elapsedMs / MS_PER_MINUTE;
            AnalyticsTracker.trackScreenTVViewDuration(sessionId, getGuid(), getTitle(), isLive(),
                    positionMs, positionMin, videoStatus.mDuration, elapsedMs, elapsedMin);
        }
    }

    // Content info

    private String getGuid() {
        return (null != videoInfo && !TextUtils.isEmpty(videoInfo.getGUID()))
                ? videoInfo.getGUID()
                : "UNKNOWN";
    }

    private String getTitle() {
        return (null != videoInfo && !TextUtils.isEmpty(videoInfo.getTitle()))
                ? videoInfo.getTitle()
                : "UNKNOWN";
    }

    private boolean isLive() {
        return null != videoInfo
                ? videoInfo.isLive()
                : false;
    }

    private long getPosition() {
        return null != videoStatus
                ? videoStatus.mPosition
                : 0;
    }

    private long getDuration() {
        return null != videoStatus
                ? videoStatus.mDuration
                : 0;
    }
}
