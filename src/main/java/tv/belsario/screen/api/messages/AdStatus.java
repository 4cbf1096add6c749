/*
 * Adds an ad quartile, which starts at -1, to the video status. toString prints only the inherited
 * playback status, duration and position.
 */
package tv.belsario.screen.api.messages;

/**
 * Classe containing present status for media player
 */
public class AdStatus extends VideoStatus {
    
    public int mQuartile;
    
    public AdStatus() {
        super();
        mQuartile = -1;
    }
      
    @Override
    public String toString() {
        return "[Status=" + mPlaybackStatus.toString() + " du=" + mDuration + " po=" + mPosition + "]";
    }

}
