package tv.belsario.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.MediaController;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.MediaPlayerControlAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * The player screen: hands its player to the SDK while it is open and takes it back when closed.
 */
public class PlayerActivity extends Activity {

    public static final String EXTRA_VIDEO = "tv.belsario.example.video";
    public static final String EXTRA_POSITION = "tv.belsario.example.position";

    /** A stand-in player: no picture, a position that advances while it plays. */
    public static class StandInPlayer implements MediaController.MediaPlayerControl {
        private final int duration;
        private int position;
        /**
         * -1 means paused; otherwise it is the uptime at which play began or last seeked, so
         * position plus the elapsed time gives the current position.
         */
        private long playingSince = -1;
        public float volume = 0.5f;

        StandInPlayer(int duration, int position) {
            this.duration = duration;
            this.position = position;
        }

        @Override public synchronized void start() {
            // A start while already playing keeps the old start time, so repeated start calls do
            // not reset the elapsed time.
            if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
        }
        @Override public synchronized void pause() {
            // Folds the elapsed time into position before clearing playingSince, so the position
            // stays where play stopped.
            position = getCurrentPosition();
            playingSince = -1;
        }
        @Override public int getDuration() { return duration; }
        @Override public synchronized int getCurrentPosition() {
            long played = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
            // Clamped to the duration: position 599000 ms after 5000 ms of play gives min(600000,
            // 604000) = 600000.
            return (int) Math.min(duration, position + played);
        }
        @Override public synchronized void seekTo(int pos) {
            position = pos;
            // While playing, the clock restarts from the new position; while paused, only the
            // position changes.
            if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
        }
        @Override public synchronized boolean isPlaying() { return playingSince >= 0; }
        @Override public int getBufferPercentage() { return 100; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        @Override public int getAudioSessionId() { return 0; }
    }

    /** The host's adapter: prints each call the SDK makes on the player. */
    class PlayerAdapter extends MediaPlayerControlAdapter {
        PlayerAdapter(StandInPlayer player) {
            super(player);
        }

        @Override public void play() { System.out.println("[player] play"); super.play(); }
        @Override public void pause() { System.out.println("[player] pause"); super.pause(); }
        @Override public void seek(int msec) { System.out.println("[player] seek " + msec); super.seek(msec); }
        @Override public void stop() {
            System.out.println("[player] stop");
            // Instead of passing stop on to the player, this finishes the screen, and onDestroy
            // then removes the adapter.
            runOnUiThread(PlayerActivity.this::finish);
        }
        @Override public float getVolume() { return player.volume; }
        @Override public void setVolume(float volume) {
            System.out.println("[player] volume " + volume);
            player.volume = volume;
        }
        @Override public void setMute() {
            System.out.println("[player] mute");
            // Mute sets the volume to 0, so the previous level is not kept.
            player.volume = 0f;
        }
    }

    public StandInPlayer player;
    public VideoInfo video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = getIntent().getParcelableExtra(EXTRA_VIDEO);
        // A fixed ten-minute duration (600000 ms); the start position is 0 when the extra is
        // missing.
        player = new StandInPlayer(10 * 60 * 1000, getIntent().getIntExtra(EXTRA_POSITION, 0));
        System.out.println("[player] open " + video.getGUID() + " at " + player.getCurrentPosition());
        player.start();
        // The player is already playing when it is handed to the SDK.
        Belsario.getInstance().setVideoAdapter(this, video, new PlayerAdapter(player));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("[player] closed " + video.getGUID());
        // Pairs with setVideoAdapter in onCreate, so the SDK stops using this screen's player once
        // it is closed.
        Belsario.getInstance().removeVideoAdapter();
    }
}
