/*
 * Normalizes each live-stream status in place before it is reported. An unknown state becomes
 * playing, buffering and a playing ad take precedence, and an unexplained pause becomes loading or
 * a user pause. Position and duration are zeroed. The last sanitized status and whether playback
 * was ever seen are kept across calls, so one instance follows one stream.
 */
package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.util.Logger;

public class LiveStatusSanitizer implements StatusSanitizer {

    private VideoStatus previousStatus = new VideoStatus();

    private boolean wasPlaying = false;

    @Override
    public void sanitize(VideoStatus status, boolean isAdPlaying, boolean isBuffering) {

        Logger.v(TAG, "BEFORE sanitizing video = " + status.toString());

        // Handle the case when player has been destroyed or finished
        if (null != previousStatus) {
            // Checks the status saved by the previous call; once that is FINISHED, this return
            // skips the save at the end, so every later status stays ZOMBIED.
            if (previousStatus.mPlaybackStatus == PlaybackStatus.FINISHED
                    || previousStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
                status.mPlaybackStatus = PlaybackStatus.ZOMBIED;
                return;
            }
        }

        // Returns before the save at the end, so an interrupted status is passed on unchanged and
        // is not recorded.
        if (status.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
            return;
        }

        if (status.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
            status.mPlaybackStatus = PlaybackStatus.PLAYING;
        }

        if (isBuffering && (!isAdPlaying) && PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
            status.mPlaybackStatus = PlaybackStatus.BUFFERING;
        }

        // OVERRIDE WITH AD PAUSED
        if (isAdPlaying && (PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus)) {
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
        }

        // OVERRIDE WITH USER PAUSED
        if (!isAdPlaying && PlaybackStatus.PAUSED_BY_UNKNOWN == status.mPlaybackStatus) {
            // wasPlaying is never cleared, so a pause before the first PLAYING status reads as
            // LOADING and any later one as PAUSED_BY_USER.
            if (!wasPlaying) {
                status.mPlaybackStatus = PlaybackStatus.LOADING;
            } else {
                status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
            }
        }

        if (status.mPlaybackStatus == PlaybackStatus.PLAYING) {
            wasPlaying = true;
        }
        // Live streams report no position or duration.
        status.mPosition = 0;
        status.mDuration = 0;

        Logger.v(TAG, "AFTER sanitizing video = " + status.toString());

        if (null != previousStatus) {
            previousStatus.copyFrom(status);
        }
    }
}
