/*
 * Declares getters and setters for ad playback: whether an ad is playing, its provider and id, its
 * position and duration, and its index within a pod. PlaybackDetails implements it with plain
 * fields.
 */
package tv.belsario.messages2;

/**
 * Information about an ad playing on the TV.
 */
public interface AdInfo {

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    public boolean isAdPlaying();

    public void setAdPlaying(boolean playing);

    public String getAdProvider();

    public void setAdProvider(String adProvider);

    public String getAdId();

    public void setAdId(String adId);

    public long getAdPosition();

    public void setAdPosition(long adPosition);

    public long getAdDuration();

    public void setAdDuration(long adDuration);

    /**
     * PlaybackDetails starts this at -1, whereas the other numeric ad values start at 0.
     */
    public int getAdPodIndex();

    public void setAdPodIndex(int podIndex);
}
