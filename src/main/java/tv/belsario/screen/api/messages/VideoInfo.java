package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds all of the video info needed to play a video.
 */
public class VideoInfo implements Parcelable {
    /** Globally unique video id. */
    private String guid = "";
    /** Video Title. */
    private String title = "";
    /** Video description */
    private String description = "";
    /** Whether the video is a live video. */
    private boolean live = false;
    /** The URL for the video thumbnail image. */
    private String imageUrl = "";
    /** Custom metadata for the video. */
    private JSONObject customMetadata = new JSONObject();
    /** Video Content URL for streaming. */
    private String videoUrl = "";
    /** Custom information related to the video stream. */
    private JSONObject customStreamInfo = new JSONObject();
    /** Protocol used to play the stream */
    private String protocolType = "";
    /** DRM Type. */
    private String drmType = "";
    /** DRM Licence Acquisition URL. */
    private String drmLicenseUrl = "";
    /** DRM custom data. */
    private String drmCustomData = "";

    public VideoInfo()
    {
    }

    public VideoInfo(String guid)
    {
        this();
        this.guid = guid;
    }

    public VideoInfo(String guid, boolean live)
    {
        this(guid);
        this.live = live;
    }

    public VideoInfo(String guid, String videoUrl, boolean live)
    {
        this(guid, live);
        this.videoUrl = videoUrl;
    }

    public VideoInfo(String guid, String title, String videoUrl, boolean live)
    {
        this(guid, live);
        this.title = title;
        this.videoUrl = videoUrl;
    }

    /**
     * The JSON objects are shared with this instance, not copied, so changes to one show in both.
     */
    public VideoInfo copy()
    {
        VideoInfo copyVideoInfo = new VideoInfo();
        copyVideoInfo.setGUID(guid);
        copyVideoInfo.setTitle(title);
        copyVideoInfo.setDescription(description);
        copyVideoInfo.setLive(live);
        copyVideoInfo.setImageURL(imageUrl);
        copyVideoInfo.setCustomMetadata(customMetadata);
        copyVideoInfo.setVideoURL(videoUrl);
        copyVideoInfo.setCustomStreamInfo(customStreamInfo);
        copyVideoInfo.setProtocolType(protocolType);
        copyVideoInfo.setDrmType(drmType);
        copyVideoInfo.setDrmLicenseURL(drmLicenseUrl);
        copyVideoInfo.setDrmCustomData(drmCustomData);
        return (copyVideoInfo);
    }

    /**
     * Get Global Unique Identifier for the video
     *
     * @return String GUID
     */
    public String getGUID()
    {
        return (guid);
    }

    /**
     * Set Global Unique Identifier for the video
     *
     * @param guid Global Unique Identifier for the video
     */
    public void setGUID(String guid)
    {
        this.guid = guid;
    }

    /**
     * Get video title
     *
     * @return String video title
     */
    public String getTitle()
    {
        return (title);
    }

    /**
     * Set video title
     *
     * @param title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get video description
     *
     * @return String video description
     */
    public String getDescription()
    {
        return (description);
    }

    /**
     * Set video description
     *
     * @param description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Boolean value, true if the video is of type Live
     *
     * @return Boolean isLive
     */
    public boolean isLive()
    {
        return (live);
    }

    /**
     * Boolean value, true for setting video of type live, false otherwise
     *
     * @param live, isLive value for the video
     */
    public void setLive(boolean live)
    {
        this.live = live;
    }

    /**
     * Get image (thumbnail) URL for the video
     *
     * @return String imageURL
     */
    public String getImageURL()
    {
        return (imageUrl);
    }

    /**
     * Set image (thumbnail) URL for the video
     *
     * @param imageUrl, URL for the telecasting image (thumbnail)
     */
    public void setImageURL(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    /**
     * Get any custom information set for the video
     *
     * @return JSONObject customMetadata
     */
    public JSONObject getCustomMetadata()
    {
        return (customMetadata);
    }

    /**
     * Set any custom information for the video
     *
     * @param customMetadata, metadata information for the video
     */
    public void setCustomMetadata(JSONObject customMetadata)
    {
        this.customMetadata = customMetadata;
    }

    /**
     * Get remote URL for the video
     *
     * @return String videoURL
     */
    public String getVideoURL()
    {
        return (videoUrl);
    }

    /**
     * Set remote URL for the video
     *
     * @param videoUrl, remote URL for the video
     */
    public void setVideoURL(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    /**
     * Get custom stream information for the video
     *
     * @return JSONObject customStreamInfo
     */
    public JSONObject getCustomStreamInfo()
    {
        return (customStreamInfo);
    }

    /**
     * Set custom stream information for the video
     *
     * @param customStreamInfo, Stream information for the video
     */
    public void setCustomStreamInfo(JSONObject customStreamInfo)
    {
        this.customStreamInfo = customStreamInfo;
    }

    /**
     * Get the protocol-type value set for the video
     *
     * @return String protocolType
     */
    public String getProtocolType()
    {
        return (protocolType);
    }

    /**
     * Set the protocol-type value for the video.
     *
     * @param protocolType, Protocol-type for the video playback
     */
    public void setProtocolType(String protocolType)
    {
        this.protocolType = protocolType;
    }

    /**
     * Get DRM type for the video
     *
     * @return String drmType
     */
    public String getDrmType()
    {
        return (drmType);
    }

    /**
     * Set DRM type for the video
     *
     * @param drmType, DRM type of the video.
     */
    public void setDrmType(String drmType)
    {
        this.drmType = drmType;
    }

    /**
     * Get DRM license URL for the video
     *
     * @return String drmLicenseUrl
     */
    public String getDrmLicenseURL()
    {
        return (drmLicenseUrl);
    }

    /**
     * Set DRM license URL for the video
     *
     * @param drmLicenseUrl, DRM license URL for the video.
     */
    public void setDrmLicenseURL(String drmLicenseUrl)
    {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    /**
     * Get DRM custom data for the video
     *
     * @return String drmCustomData
     */
    public String getDrmCustomData()
    {
        return (drmCustomData);
    }

    /**
     * Set the DRM custom data for the video
     *
     * @param drmCustomData, DRM custom information for the video
     */
    public void setDrmCustomData(String drmCustomData)
    {
        this.drmCustomData = drmCustomData;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses only the GUID, and so does hashCode, so hashed collections treat equal
        // objects as equal. A null guid throws here.
        if (other instanceof VideoInfo) {
            return this.guid.equals(((VideoInfo)other).getGUID());

        } else {
            // Not a VideoInfo object
            return (false);
        }

    }

    @Override
    public int hashCode() {
        return (null != guid) ? guid.hashCode() : 0;
    }

    @Override
    public String toString() {
        String str = "\n\n\tGUID             = " + guid
            + "\n\tTitle            = " + title
            + "\n\tDescription      = " + description.substring(0, Math.min(20, description.length()))
            + "\n\tLive             = " + live
            + "\n\tImage URL        = " + imageUrl
            + "\n\tCustomMetadata   = " + customMetadata.toString()
            + "\n\tVideo URL        = " + videoUrl
            + "\n\tCustomStreamInfo = " + customStreamInfo.toString()
            + "\n\tProtocol type    = " + protocolType
            + "\n\tDRM type         = " + drmType
            + "\n\tDRM License URL  = " + drmLicenseUrl
            + "\n\tDRM custom data  = " + drmCustomData;
        return (str);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly, since reads are positional.
        dest.writeString(this.guid);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // The boolean is stored as one byte, 1 or 0, because Parcel is read back with readByte.
        dest.writeByte((byte) (this.live ? 1 : 0));
        dest.writeString(this.imageUrl);
        // JSON objects are sent as strings and parsed back on read.
        dest.writeString(this.customMetadata.toString());
        dest.writeString(this.videoUrl);
        dest.writeString(this.customStreamInfo.toString());
        dest.writeString(this.protocolType);
        dest.writeString(this.drmType);
        dest.writeString(this.drmLicenseUrl);
        dest.writeString(this.drmCustomData);
    }

    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return newTypedArray(size);
        }

        public VideoInfo[] newTypedArray(int size) {
            return new VideoInfo[size];
        }

        public VideoInfo parseParcel(Parcel source) {
            VideoInfo videoInfo;

            videoInfo = new VideoInfo(source);
            return videoInfo;
        }

    };

    private VideoInfo(
        Parcel source
    ) {

        this.guid = source.readString();
        this.title = source.readString();
        this.description = source.readString();
        this.live = (source.readByte() != 0);
        this.imageUrl = source.readString();
        try {
            // Invalid JSON becomes an empty object, so the read keeps going. readString may return
            // null, and the JSONObject constructor does not handle null.
            this.customMetadata = new JSONObject(source.readString());
        } catch (JSONException e) {
            this.customMetadata = new JSONObject();
        }
        this.videoUrl = source.readString();
        try {
            this.customStreamInfo = new JSONObject(source.readString());
        } catch (JSONException e) {
            this.customStreamInfo = new JSONObject();
        }
        this.protocolType = source.readString();
        this.drmType = source.readString();
        this.drmLicenseUrl = source.readString();
        this.drmCustomData = source.readString();

    }

}
