package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Rewrites a player status in place so that the reported state, position and duration stay
 * consistent across calls; implementations keep state between calls.
 */
public interface StatusSanitizer {

    String TAG = StatusSanitizer.class.getSimpleName();

    /**
     * Sanitizes the video status.
     * @param status the status to sanitize in place
     * @param isAdPlaying whether an ad is playing
     * @param isBuffering whether the player is buffering
     */
    void sanitize(VideoStatus status, boolean isAdPlaying, boolean isBuffering);
}
