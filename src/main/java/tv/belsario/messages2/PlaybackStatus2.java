/*
 * Declares getters and setters for playback status: content guid and title, duration, position,
 * volume, mute, buffering, active, and a flag word. The five flag checks each test one bit, 0x1,
 * 0x2, 0x4, 0x8 or 0x10. The guid and active signatures match MediaState's, so PlaybackDetails'
 * single set of those methods satisfies both interfaces.
 */
package tv.belsario.messages2;

/**
 * Struct that encapsulates playback status on the TV.
 */
public interface PlaybackStatus2 {

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    public String getGuid();

    public void setGuid(String guid);

    public String getTitle();

    public void setTitle(String title);

    public long getDuration();

    public void setDuration(long durationMs);

    public long getPosition();

    public void setPosition(long positionMs);

    public int getVolume();

    public void setVolume(int volume);

    public boolean isMuted();

    public void setMuted(boolean muted);

    public boolean isBuffering();

    public void setBuffering(boolean buffering);

    public boolean isActive();

    public void setActive(boolean active);

    public int getFlags();

    public void setFlags(int flags);

    public boolean hasFlagOne();

    public boolean hasFlagTwo();

    public boolean hasFlagFour();

    public boolean hasFlagEight();

    public boolean hasFlagSixteen();
}
