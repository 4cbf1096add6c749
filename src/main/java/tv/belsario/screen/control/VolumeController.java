package tv.belsario.screen.control;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.util.Logger;

public class VolumeController {

    private static final String TAG = VolumeController.class.getName();

    private AudioManager audioManager = null;
    private int maxVolume;
    private int maxLevel = 20;
    private int minVolume = 0;
    private boolean muted = false;

    public boolean enabled = true;

    public VolumeController(Context context) {

        // Create a new audio manager
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Get the maximum Volume
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolumeLevel() {
        Logger.debug(TAG,"getvolume ="+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Maps the stream volume onto a scale of 0 to 20 with whole-number division: with a
        // maximum of 15, stream 7 gives 140/15 = 9. A maximum of 0 throws.
        return maxLevel * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
    }

    public void adjustVolume(int change) {
        int currentVolume  = getVolumeLevel() + change;
        int clampedVolume  =  Math.max(minVolume,Math.min(maxLevel, currentVolume));
        // Goes back to stream steps rounding up for a rise and down for a fall: level 10 with
        // maximum 15 gives 7.5, so up from stream 7 lands on 8, and each step changes the stream.
        float volume = ((float)clampedVolume * maxVolume/ maxLevel);
        int newVolume = (int) (change > 0 ? Math.ceil(volume) : Math.floor(volume));

        Logger.info(TAG, "Adjusted Volume: "+newVolume+"| clampedvol= "+clampedVolume+"| maxvol="+maxVolume);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);

        Logger.info(TAG, "Adjusted Volume: change = " + change + " | current volume =" + getVolumeLevel());
    }

    public void setMuted(boolean isMuted) {
        // Tracks only mutes made here, so changes made elsewhere go unseen and calls that repeat
        // the same state do nothing.
        if (isMuted && !muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            muted = true;
        } else if (!isMuted && muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            muted = false;
        }
    }
}
