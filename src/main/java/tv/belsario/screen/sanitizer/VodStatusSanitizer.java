/*
 * Normalizes each on-demand status in place. It fills a missing position or duration from the last
 * positive one and marks impossible pairs as -1. It also maps unknown, buffering, ad and pause
 * states, and infers finished or stalled playback from the position. Each sanitized status is
 * saved, so the next call can compare positions and zombie a finished video.
 */
package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.util.Logger;

public class VodStatusSanitizer implements StatusSanitizer {

    private VideoStatus previousStatus = new VideoStatus();

    private int lastPosition = -1;
    private int lastDuration = -1;

    @Override
    public void sanitize(VideoStatus status, boolean isAdPlaying, boolean isBuffering) {
        Logger.v(TAG, "BEFORE sanitizing video = " + status.toString());

        // Handle the case when player has been destroyed or finished
        if (null != previousStatus) {
            if (previousStatus.mPlaybackStatus == PlaybackStatus.FINISHED
                    || previousStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
                status.mPlaybackStatus = PlaybackStatus.ZOMBIED;
                return;
            }
        }

        // An interrupted report within 15000 of the end counts as finished: position 590000 and
        // duration 600000 give 605000 >= 600000, so FINISHED. Both branches return before the
        // save.
        if (status.mPlaybackStatus == PlaybackStatus.INTERRUPTED) {
            if ((status.mPosition != -1) && (status.mDuration != -1)
                    && ((status.mPosition + 15000) >= status.mDuration)) {
                status.mPlaybackStatus = PlaybackStatus.FINISHED;
                Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
                return;
            }
            Logger.v(TAG, "AFTER sanitizing video = " + status.toString());
            return;
        }

        // RECORD POSITION / DURATION IN CASE THEY COME DOWN WRONG
        if (status.mPosition > 0) {
            lastPosition = status.mPosition;
        } else {
            status.mPosition = lastPosition;
        }

        if (status.mDuration > 0) {
            lastDuration = status.mDuration;
        } else {
            status.mDuration = lastDuration;
        }

        // A position past the duration, such as 700000 over 600000, makes both untrustworthy, so
        // both become -1.
        if (status.mPosition > status.mDuration) {
            status.mDuration = -1;
            status.mPosition = -1;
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
            status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
        }

        // With either value unknown, the status falls back to PAUSED_BY_AD during an ad and to
        // LOADING otherwise, replacing any earlier choice.
        if (status.mDuration == -1 || status.mPosition == -1) {
            if (isAdPlaying) {
                if (PlaybackStatus.PAUSED_BY_AD != status.mPlaybackStatus) {
                    status.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                }
            } else {
                if (PlaybackStatus.LOADING != status.mPlaybackStatus) {
                    status.mPlaybackStatus = PlaybackStatus.LOADING;
                }
            }
        }

        // Within 2000 of the end counts as finished: 598500 + 2000 >= 600000. Otherwise, a
        // position unchanged since the last call with no ad playing means a stall, so a state such
        // as PLAYING becomes BUFFERING.
        if (null != previousStatus && status.mPosition != -1) {
            if (status.mPosition + 2000 >= status.mDuration) {
                status.mPlaybackStatus = PlaybackStatus.FINISHED;
            } else if (previousStatus.mPosition == status.mPosition && !isAdPlaying) {
                if ((status.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER)
                        && (status.mPlaybackStatus != PlaybackStatus.BUFFERING)
                        && (status.mPlaybackStatus != PlaybackStatus.FINISHED)
                        && (status.mPlaybackStatus != PlaybackStatus.INTERRUPTED)) {
                    status.mPlaybackStatus = PlaybackStatus.BUFFERING;
                }
            }
        }

        Logger.v(TAG, "AFTER sanitizing video = " + status.toString());

        if (null != previousStatus) {
            previousStatus.copyFrom(status);
        }
    }
}
