/*
 * Holds the current video's info, its last sanitized status, the ad flags and a video queued to
 * play after the current one stops. setVideoInfo starts a session with a zeroed status and picks a
 * sanitizer for that video. updateStatus runs each new status through the sanitizer with the
 * current ad flags and stores a copy. resetVideoInfo clears all of this, so hasVideo becomes
 * false. The pending fields survive resetVideoInfo and are cleared only by resetAll or
 * resetPendingVideo.
 */
package tv.belsario.screen.control;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.sanitizer.SanitizerFactory;
import tv.belsario.screen.sanitizer.StatusSanitizer;
import tv.belsario.util.Logger;

public class VideoSession {

    private static final String TAG = VideoSession.class.getSimpleName();

    private VideoInfo currentVideo;
    private VideoStatus currentStatus;
    public AdStatus adStatus = null;

    public VideoInfo pendingVideo;
    public int pendingPosition;

    /**
     * True from setVideoInfo until reset. The poll reads it when no ad is playing.
     */
    public boolean videoActive;
    public boolean adPodActive;
    public boolean adPlaying;

    private StatusSanitizer sanitizer;

    public void resetAll() {
        // Clears both the current and the pending video.
        resetVideoInfo();
        resetPendingVideo();
    }

    public void resetVideoInfo() {
        Logger.info(TAG, "Resetting current video info");

        currentVideo = null;
        currentStatus = null;
        adStatus = null;

        videoActive = false;
        adPodActive = false;
        adPlaying = false;

        // The sanitizer is null after reset. updateStatus guards against that by returning early
        // while currentVideo is null.
        sanitizer = null;
    }

    public void resetPendingVideo() {
        Logger.info(TAG, "Resetting switch video info");

        pendingVideo = null;

        pendingPosition = 0;
    }

    public void setVideoInfo(VideoInfo info) {
        Logger.info(TAG, String.format("Setting video info to %s", info.getTitle()));

        currentVideo = info;
        // A status exists right away, so hasVideo is true before the first poll arrives.
        currentStatus = new VideoStatus();
        currentStatus.mGUID = currentVideo.getGUID();

        adStatus = new AdStatus();

        videoActive = true;
        adPodActive = false;
        adPlaying = false;

        // Set the sanitizer
        sanitizer = SanitizerFactory.create(currentVideo);
    }

    public VideoInfo getVideoInfo() {
        return currentVideo;
    }

    public void setPendingVideo(VideoInfo info, int pos) {
        Logger.info(TAG, String.format("Switching video info to %s @ %d", info.getTitle(), pos));

        pendingVideo = info;
        pendingPosition = pos;
    }

    public void clearPendingVideo(VideoInfo info, int pos) {
        pendingVideo = null;
        pendingPosition = 0;
    }

    public void updateStatus(VideoStatus vStatus) {
        Logger.warn(TAG, String.format("Setting video status to %s", vStatus.mPlaybackStatus));

        // A status that arrives after reset is dropped instead of stored.
        if (currentVideo == null) {
            Logger.warn(TAG, "Setting video status when video info is null!");
            return;
        }

        // The sanitizer works on the passed status with the current ad flags before a copy is
        // stored.
        sanitizer.sanitize(vStatus, adPlaying, adPodActive);

        // Store a copy of the status
        currentStatus = new VideoStatus(vStatus);
    }

    public VideoStatus getVideoStatus() {
        return currentStatus;
    }

    public boolean hasVideo() {
        // setVideoInfo sets both fields together and resetVideoInfo clears both together.
        return (null != currentVideo && null != currentStatus);
    }


}
