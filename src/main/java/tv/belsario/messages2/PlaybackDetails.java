/*
 * Carries a snapshot of playback on the TV, on top of BaseCommand's media state: content guid,
 * title, duration, position, volume, mute, buffering, active, a bit-flag word and the ad state. It
 * implements PlaybackStatus2 and AdInfo with plain fields. Its private guid and active fields hide
 * BaseCommand's fields of the same names, so its accessors read and write only these copies, and
 * this class never writes BaseCommand's. toString extends the header line with the guid, the title
 * and, when they are known, the playback and ad positions.
 */
package tv.belsario.messages2;

import tv.belsario.util.TimeFormatter;

/**
 * Struct that encapsulates playback details on the TV.
 */
public class PlaybackDetails extends BaseCommand
        implements AdInfo, PlaybackStatus2 {

    private String guid;
    private String title;
    private long duration;
    private long position;
    /**
     * Starts at 100, and setVolume stores any int without a range check.
     */
    private int volume;
    private boolean muted;
    private boolean buffering;
    private boolean active;
    /**
     * The hasFlag methods each test one bit of this word, so several of them can be true at once.
     */
    private int flags;

    private boolean adPlaying;
    private String adProvider;
    private String adId;
    private long adPosition;
    private long adDuration;
    /**
     * This is -1 until set, unlike the other numeric fields, which start at 0.
     */
    private int adPodIndex;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    /**
     * Default constructor
     */
    public PlaybackDetails() {
        // BaseCommand's constructor runs first and sets its own hidden guid to '?' and active to
        // false. The lines below initialise this class's separate fields.
        super();

        // video playback
        guid = "";
        title = "";
        duration = 0L;
        position = 0L;
        volume = 100;
        muted = false;
        buffering = false;
        active = false;

        // Bit flags
        flags = 0;

        // ad playback
        adPlaying = false;
        adProvider = "";
        adId = "";
        adPosition = 0L;
        adDuration = 0L;
        adPodIndex = -1;
    }

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    /** {@inheritDoc} */
    @Override
    public String getGuid() {
        // Reads this class's guid, which starts as an empty string rather than BaseCommand's '?'.
        return guid;
    }

    /** {@inheritDoc} */
    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /** {@inheritDoc} */
    @Override
    public String getTitle() {
        return title;
    }

    /** {@inheritDoc} */
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /** {@inheritDoc} */
    @Override
    public long getDuration() {
        return duration;
    }

    /** {@inheritDoc} */
    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** {@inheritDoc} */
    @Override
    public long getPosition() {
        return position;
    }

    /** {@inheritDoc} */
    @Override
    public void setPosition(long position) {
        this.position = position;
    }

    /** {@inheritDoc} */
    @Override
    public int getVolume() {
        return volume;
    }

    /** {@inheritDoc} */
    @Override
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMuted() {
        return muted;
    }

    /** {@inheritDoc} */
    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBuffering() {
        return buffering;
    }

    /** {@inheritDoc} */
    @Override
    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isActive() {
        // Reads this class's active field, not BaseCommand's.
        return active;
    }

    /** {@inheritDoc} */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /** {@inheritDoc} */
    @Override
    public int getFlags() {
        return flags;
    }

    /** {@inheritDoc} */
    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFlagOne() {
        // Masks out a single bit. For example, flags = 5 (binary 101) gives true here and in
        // hasFlagFour, and false in the other three.
        return (0x1 & flags) == 0x1;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFlagTwo() {
        return (0x2 & flags) == 0x2;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFlagFour() {
        return (0x4 & flags) == 0x4;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFlagEight() {
        return (0x8 & flags) == 0x8;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasFlagSixteen() {
        // 0x10 is the fifth bit. For example, flags = 19 (0x13) gives true here, in hasFlagOne and
        // in hasFlagTwo.
        return (0x10 & flags) == 0x10;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAdPlaying() {
        return adPlaying;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdPlaying(boolean adPlaying) {
        this.adPlaying = adPlaying;
    }

    /** {@inheritDoc} */
    @Override
    public String getAdProvider() {
        return adProvider;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdProvider(String adProvider) {
        this.adProvider = adProvider;
    }

    /** {@inheritDoc} */
    @Override
    public String getAdId() {
        return adId;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdId(String adId) {
        this.adId = adId;
    }

    /** {@inheritDoc} */
    @Override
    public long getAdDuration() {
        return adDuration;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdDuration(long adDuration) {
        this.adDuration = adDuration;
    }

    /** {@inheritDoc} */
    @Override
    public long getAdPosition() {
        return adPosition;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdPosition(long adPosition) {
        this.adPosition = adPosition;
    }

    /** {@inheritDoc} */
    @Override
    public int getAdPodIndex() {
        return adPodIndex;
    }

    /** {@inheritDoc} */
    @Override
    public void setAdPodIndex(int podIndex) {
        this.adPodIndex = podIndex;
    }

    // *****************************************************
    //
    // OBJECT OVERRIDES
    //
    // *****************************************************

    @Override
    public String toString() {
        // BaseCommand does not override toString, so this starts from AbstractMessage's header
        // line.
        String rv = super.toString();
        // The guid and title are always appended, so when both are empty the line ends in two
        // extra spaces.
        rv = String.format("%s %s %s", rv, guid, title);
        // The times appear only when both values are positive, so a report at position 0 shows
        // none. The (int) casts wrap values above Integer.MAX_VALUE.
        if (position > 0 && duration > 0) {
            rv = String.format("%s %s/%s", rv, TimeFormatter.formatTime((int)position), TimeFormatter.formatTime((int)duration));
        }
        // This needs adPlaying plus a positive ad position and duration. With adId 'a1' it appends
        // ' ad(a1 ' followed by the two formatTime results joined by '/' and a closing ')'.
        if (adPlaying && adPosition > 0 && adDuration > 0) {
            rv = String.format("%s ad(%s %s/%s)", rv, adId, TimeFormatter.formatTime((int) adPosition), TimeFormatter.formatTime((int)adDuration));
        }
        return rv;
    }
}
