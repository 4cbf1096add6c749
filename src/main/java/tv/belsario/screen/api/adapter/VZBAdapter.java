/*
 * Forwards every player, listener, volume and caption call to one wrapped adapter. Adapters can be
 * stacked this way, and each layer can override a few calls while the rest pass straight through
 * to the bottom of the stack. With no wrapped adapter, commands do nothing and queries return null
 * or -1. Command and status calls log the runtime class name of each layer they pass through,
 * while listener setters and getters forward without logging. The wrapped adapter is set at
 * construction or replaced later with setBase.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.util.Logger;

/**
 * VZBAdapter is an implementation of VZBBaseAdapter that you can 
 * chain together with one or more levels of other VZBAdapters
 * or VZBBaseAdapters.  Belsario SDK uses the bottom of the adapter
 * stack to communicate back to the video player to start and control
 * your video.  You can think of the VZBAdapter stack roughly like a
 * Linux pipeline.
 */
public class VZBAdapter extends VZBBaseAdapter {

    private static final String logTag = VZBAdapter.class.getSimpleName();

    /**
     * Next adapter down the chain; null ends the chain at this layer, and every method then
     * returns early. The chain must not loop back to an earlier layer, or forwarding recurses
     * without end.
     */
    protected VZBBaseAdapter baseAdapter;
    
    public VZBAdapter() {
        baseAdapter = null;
    }
    
    public VZBAdapter(VZBBaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }
    
    public void setBase(VZBBaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }
    
    public VZBBaseAdapter getBase() {
        return baseAdapter;
    }
    
    @Override
    public void stop() {
        if (null == baseAdapter) {
            return;
        }
        // getClass() gives the concrete subclass name, so the log shows each layer a call passes
        // through, from top to bottom.
        Logger.log(logTag, "STOP         | " + this.getClass().getName());
        baseAdapter.stop();
    }
    
    @Override
    public void play() {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "PLAY         | " + this.getClass().getName());
        baseAdapter.play();
    }
    
    @Override
    public void pause() {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "PAUSE        | " + this.getClass().getName());
        baseAdapter.pause();
    }
    
    @Override
    public void seek(int msec) {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "SEEK         | " + this.getClass().getName());
        baseAdapter.seek(msec);
    }
    
    /**
     * Returns whatever the bottom of the chain builds, unchanged, unless some layer overrides this
     * method.
     */
    @Override
    public VideoStatus getVideoStatus() {
        if (null == baseAdapter) {
            return null;
        }
        Logger.log(logTag, "VIDEO_STATUS | " + this.getClass().getName());
        return baseAdapter.getVideoStatus();
    }    

    /**
     * The listener is not kept at this layer. It is passed down and stored further down the chain,
     * so the listener field this class inherits stays unset, and the getter reads the listener
     * back from below.
     */
    @Override
    public void setVideoStatusListener(IVideoStatusListener videoStatusListener) {
        if (null == baseAdapter) {
            return;
        }
        baseAdapter.setVideoStatusListener(videoStatusListener);
    }
    
    @Override
    public IVideoStatusListener getVideoStatusListener() {
        if (null == baseAdapter) {
            return null;
        }
        return baseAdapter.getVideoStatusListener();
    }    

    @Override
    public AdStatus getAdStatus() {
        if (null == baseAdapter) {
            return null;
        }
        Logger.log(logTag, "AD_STATUS    | " + this.getClass().getName());
        return baseAdapter.getAdStatus();
    }

    @Override
    public void setAdStatusListener(IAdStatusListener adStatusListener) {
        if (null == baseAdapter) {
            return;
        }
        baseAdapter.setAdStatusListener(adStatusListener);
    }
    
    @Override
    public IAdStatusListener getAdStatusListener() {
        if (null == baseAdapter) {
            return null;
        }
        return baseAdapter.getAdStatusListener();
    }

    @Override
    public void setVolume(float volume) {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "SET_VOL      | " + this.getClass().getName());
        baseAdapter.setVolume(volume);
    }
    
    @Override
    public float getVolume() {
        if (null == baseAdapter) {
            // -1 is the same value the base class returns when it has no volume to report.
            return -1;
        }
        Logger.log(logTag, "GET_VOL      | " + this.getClass().getName());
        return baseAdapter.getVolume();
    }
    
    @Override
    public void setMute() {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "SET_MUTE     | " + this.getClass().getName());
        baseAdapter.setMute();
    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        if (null == baseAdapter) {
            return;
        }
        baseAdapter.setVolumeStatusListener(volumeStatusListener);
    }
    
    @Override
    public IVolumeStatusListener getVolumeStatusListener() {
        if (null == baseAdapter) {
            return null;
        }
        return baseAdapter.getVolumeStatusListener();
    }    

    @Override
    public void ccOn() {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "CC_ON       | " + this.getClass().getName());
        baseAdapter.ccOn();
    }
    
    @Override
    public void ccOff() {
        if (null == baseAdapter) {
            return;
        }
        Logger.log(logTag, "CC_OFF      | " + this.getClass().getName());
        baseAdapter.ccOff();
    }

}
