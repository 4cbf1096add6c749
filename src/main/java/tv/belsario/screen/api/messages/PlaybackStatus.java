package tv.belsario.screen.api.messages;

/**
 * Playback states of a video as reported to the phone; the name is what goes on the wire.
 */
public enum PlaybackStatus {
    UNKNOWN,
    LOADING,
    PLAYING,
    BUFFERING,
    PAUSED_BY_USER,
    PAUSED_BY_AD,
    PAUSED_BY_UNKNOWN,
    FINISHED,
    INTERRUPTED,
    FAILED,
    ZOMBIED
}
