package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * VZBBaseAdapter is the base class for all implementations of 
 * Adapters for Belsario Screen SDK.  
 * 
 * Apply decorators to VZBBaseAdapter to get the desired combination
 * of player control, custom message and other adapter features in 
 * your app.
 */
public class VZBBaseAdapter {

    private static final String logTag = VZBBaseAdapter.class.getSimpleName();

    /**
     * Only the listeners hold state here; VZBAdapter passes their setters and getters down to the
     * bottom of the chain.
     */
    private IVideoStatusListener videoStatusListener;
    private IAdStatusListener adStatusListener;
    private IVolumeStatusListener volumeStatusListener;
    
    public VZBBaseAdapter() {
    }
    
    public void stop() {
    }
    
    public void play() {
    }
    
    public void pause() {
    }
    
    public void seek(int msec) {
    }
    
    public VideoStatus getVideoStatus() {
        return null;
    } 

    /**
     * App should set this to receive Video Status notifications
     * from Belsario
     * @param videoStatusListener
     */
    public void setVideoStatusListener(IVideoStatusListener videoStatusListener) {
        this.videoStatusListener = videoStatusListener;
    }
    
    public IVideoStatusListener getVideoStatusListener() {
        return this.videoStatusListener;
    }

    public AdStatus getAdStatus() {
        return null;
    }
    
    public void setAdStatusListener(IAdStatusListener adStatusListener) {
        this.adStatusListener = adStatusListener;
    }
    
    public IAdStatusListener getAdStatusListener() {
        return this.adStatusListener;
    }
    
    public void setVolume(float volume) {
    }
    
    public float getVolume() {
        return -1;
    }
    
    public void setMute() {
    }

    /**
     * App should set this to receive Volume Status notifications 
     * from Belsario 
     * @param volumeStatusListener
     */
    public void setVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        this.volumeStatusListener = volumeStatusListener;
    }
    
    public IVolumeStatusListener getVolumeStatusListener() {
        return this.volumeStatusListener;
    }

    /**
     * To turn CC closed caption on.
     */
    public void ccOn() {
    }
    
    public void ccOff() {
    }
    
}
