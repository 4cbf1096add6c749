/*
 * Holds one snapshot of playback status, duration, position and GUID, where -1 and UNKNOWN mean
 * not yet known.
 */
package tv.belsario.screen.api.messages;

/**
 * Class containing present status for media player
 */
public class VideoStatus {
    
    public PlaybackStatus mPlaybackStatus;
    public int mDuration;
    public int mPosition;
    public String mGUID;
    
    public VideoStatus() {
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        mDuration = -1;
        mPosition = -1;
        mGUID = "";
    }
    
    /**
     * Copies field by field from the argument; a null argument throws NullPointerException.
     */
    public VideoStatus(VideoStatus videoStatus) {
        mPlaybackStatus = videoStatus.mPlaybackStatus;
        mDuration = videoStatus.mDuration;
        mPosition = videoStatus.mPosition;
        mGUID = videoStatus.mGUID;
    }
    
    /**
     * Locks this object while copying. A reader that also synchronizes on it sees all four fields
     * from one source, but the source object itself is not locked.
     */
    public void copyFrom(VideoStatus videoStatus) {
        synchronized (this) {
            mPlaybackStatus = videoStatus.mPlaybackStatus;
            mDuration = videoStatus.mDuration;
            mPosition = videoStatus.mPosition;
            mGUID = videoStatus.mGUID;
        } 
    }

    @Override
    public String toString() {
        return "VideoStatus [" + mGUID + " Status=" + mPlaybackStatus.toString() + " du=" + mDuration + " po=" + mPosition + "]";
    }

}
