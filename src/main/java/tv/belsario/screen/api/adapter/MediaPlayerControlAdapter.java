/*
 * Forwards play, pause and seek to an Android MediaPlayerControl and builds status snapshots from
 * it. It remembers the last positive duration and position, so a snapshot still reports them when
 * the player returns zero or less. Other commands use the inherited forwarding, which does nothing
 * while no base adapter has been set with setBase.
 */
package tv.belsario.screen.api.adapter;

import android.widget.MediaController;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * AppAdapter that can be used for video player that implements MediaPlayerControl interface
 */
public class MediaPlayerControlAdapter extends VZBAdapter {
    
    protected MediaController.MediaPlayerControl playerControl;
    /**
     * Last position above zero seen by getVideoStatus; -1 until one is seen, and it is never
     * reset.
     */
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
        
        VideoStatus videoStatus = new VideoStatus();
        videoStatus.mDuration = -1;
        videoStatus.mPosition = -1;
        
        if (playerControl.isPlaying()) {
            videoStatus.mPlaybackStatus = PlaybackStatus.PLAYING;
            videoStatus.mDuration = playerControl.getDuration();
            videoStatus.mPosition = playerControl.getCurrentPosition();
        } else {
            // While not playing, duration and position are still read from the player, and the
            // cache below fills in any that it cannot give.
            videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_UNKNOWN;
            videoStatus.mDuration = playerControl.getDuration();
            videoStatus.mPosition = playerControl.getCurrentPosition();
        }

        // A value of 0 counts as missing, the same as a negative one. Example: the player reports
        // 0 while cachedDuration is 120000, so the snapshot reports 120000 instead.
        if (videoStatus.mDuration > 0) {
            cachedDuration = videoStatus.mDuration;
        } else {
            videoStatus.mDuration = cachedDuration;
        }

        if (videoStatus.mPosition > 0) {
            cachedPosition = videoStatus.mPosition;
        } else {
            videoStatus.mPosition = cachedPosition;
        }

        return videoStatus;

    }
    
}
