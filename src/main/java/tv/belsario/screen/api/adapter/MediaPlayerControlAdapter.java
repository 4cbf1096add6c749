package tv.belsario.screen.api.adapter;

import android.widget.MediaController;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * AppAdapter that can be used for video player that implements MediaPlayerControl interface
 */
public class MediaPlayerControlAdapter extends VZBAdapter {
    
    protected MediaController.MediaPlayerControl playerControl;
    protected int cachedPosition = -1;
    protected int cachedDuration = -1;
    
    public MediaPlayerControlAdapter(MediaController.MediaPlayerControl mediaPlayerControl) {
        this.playerControl = mediaPlayerControl;
    }
    
    @Override
    public void play() {
        playerControl.start();
    }
    
    @Override
    public void pause() {
        playerControl.pause();
    }    
    
    @Override
    public void seek(int msec) {
        playerControl.seekTo(msec);
    }

    @Override
    public VideoStatus getVideoStatus() {
        
        VideoStatus mVideoStatus = new VideoStatus();
        mVideoStatus.mDuration = -1;
        mVideoStatus.mPosition = -1;
        
        if (playerControl.isPlaying()) {
            mVideoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
            mVideoStatus.mDuration = playerControl.getDuration();
            mVideoStatus.mPosition = playerControl.getCurrentPosition();
        } else {
            // While not playing, duration and position are still read from the player, and the
            // cache below fills in any that it cannot give.
            mVideoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_UNKNOWN;
            mVideoStatus.mDuration = playerControl.getDuration();
            mVideoStatus.mPosition = playerControl.getCurrentPosition();
        }

        // A non-positive duration falls back to the last positive value seen, so a paused player
        // still reports a length; before any positive value it stays -1.
        if (mVideoStatus.mDuration > 0) {
            cachedDuration = mVideoStatus.mDuration;
        } else {
            mVideoStatus.mDuration = cachedDuration;
        }

        // Same fallback for position, so a paused player reports where it stopped. A real position
        // of 0 is also replaced by the cached value, or -1 if none.
        if (mVideoStatus.mPosition > 0) {
            cachedPosition = mVideoStatus.mPosition;
        } else {
            mVideoStatus.mPosition = cachedPosition;
        }

        return mVideoStatus;

    }
    
}
