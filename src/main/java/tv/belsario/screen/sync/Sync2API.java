/*
 * Converts playback objects to and from short-keyed JSON messages. Each add method builds one
 * nested object (vinfo, vstatus or adstatus), attaches it to the caller's message and returns that
 * same message, or null if any put throws. The get methods read those nested objects back into
 * fresh objects. Keys absent from the JSON leave those fields at whatever the new object holds by
 * default.
 */
package tv.belsario.screen.sync;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class Sync2API {

    /**
     * Used as the tag for the debug log line in getVideoInfo.
     */
    public static final String LOG_TAG = Sync2API.class.getSimpleName();

    // ===================================
    // Adders for building phone messages
    // ===================================

    public static JSONObject addVideoInfo(JSONObject aJSONObj, VideoInfo aVideoInfo) {
        JSONObject vinfo = new JSONObject();
        try {
            vinfo.put("id", aVideoInfo.getGUID());
            vinfo.put("url", aVideoInfo.getVideoURL());
            vinfo.put("islive", aVideoInfo.isLive());
            // The nested object is attached only after all its fields are set, so a failure above
            // leaves the caller's message without a vinfo key.
            aJSONObj.put("vinfo", vinfo);
        }
        catch (Exception e) {
            return null;
        }
        return aJSONObj;
    }

    public static JSONObject addVideoStatus(JSONObject aJSONObj, VideoStatus aVideoStatus) {
        JSONObject vstatus = new JSONObject();
        try {
            vstatus.put("id", aVideoStatus.mGUID);
            // The status travels as the enum's toString text; getVideoStatus upper-cases it before
            // valueOf, so a lower-case name is still accepted.
            vstatus.put("st", aVideoStatus.mPlaybackStatus.toString());
            vstatus.put("du", aVideoStatus.mDuration);
            vstatus.put("po", aVideoStatus.mPosition);
            vstatus.put("vol", aVideoStatus.mVolumeLevel);
            // vol, cc and caps are written here, but getVideoStatus reads back only id, du, po and
            // st.
            vstatus.put("cc", aVideoStatus.mCCStatus);
            vstatus.put("caps", aVideoStatus.mCaps);
            aJSONObj.put("vstatus", vstatus);
        }
        catch (Exception e) {
            return null;
        }
        return aJSONObj;
    }

    public static JSONObject addAdStatus(JSONObject aJSONObj, AdStatus aAdStatus) {
        JSONObject adstatus = new JSONObject();
        try {
            adstatus.put("id", aAdStatus.mGUID);
            adstatus.put("st", aAdStatus.mPlaybackStatus.toString());
            adstatus.put("du", aAdStatus.mDuration);
            adstatus.put("po", aAdStatus.mPosition);
            adstatus.put("qu", aAdStatus.mQuartile);
            aJSONObj.put("adstatus", adstatus);
        }
        catch (Exception e) {
            return null;
        }
        return aJSONObj;
    }

    /**
     * A message without vstatus yields a default VideoStatus, not null. Null comes only when a
     * present key has the wrong type, or when st names no constant. For example, "st":"paused"
     * becomes "PAUSED" for valueOf, while an unknown name throws IllegalArgumentException.
     */
    public static VideoStatus getVideoStatus(JSONObject aJSONObj) {
        VideoStatus videoStatus = new VideoStatus();
        try {
            if (aJSONObj.has("vstatus")) {
                JSONObject vstatus = aJSONObj.getJSONObject("vstatus");
                if (vstatus.has("id")) {
                    videoStatus.mGUID = vstatus.getString("id");
                }
                if (vstatus.has("du")) {
                    videoStatus.mDuration = vstatus.getInt("du");
                }
                if (vstatus.has("po")) {
                    videoStatus.mPosition = vstatus.getInt("po");
                }
                if (vstatus.has("st")) {
                    videoStatus.mPlaybackStatus = PlaybackStatus.valueOf(vstatus.getString("st").toUpperCase());
                }
            }
        }
        catch (Exception e) {
            return null;
        }
        return videoStatus;
    }

    public static VideoInfo getVideoInfo(JSONObject aJSONObj) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            // vinfo and vinfoext are each optional and read independently, so either one alone
            // fills only its own fields.
            if (aJSONObj.has("vinfo")) {
                JSONObject vinfo = aJSONObj.getJSONObject("vinfo");
                if (vinfo.has("id")) {
                    videoInfo.setGUID(vinfo.getString("id"));
                }
                if (vinfo.has("url")) {
                    videoInfo.setVideoURL(vinfo.getString("url"));
                }
                if (vinfo.has("islive")) {
                    videoInfo.setLive(vinfo.getBoolean("islive"));
                }
            }
            if (aJSONObj.has("vinfoext")) {
                JSONObject vinfoext = aJSONObj.getJSONObject("vinfoext");
                if (vinfoext.has("title")) {
                    videoInfo.setTitle(vinfoext.getString("title"));
                }
                if (vinfoext.has("desc")) {
                    videoInfo.setDescription(vinfoext.getString("desc"));
                }
                if (vinfoext.has("imgurl")) {
                    videoInfo.setImageURL(vinfoext.getString("imgurl"));
                }
                // cue points are not read
                if (vinfoext.has("cuepoints")) {
                }
            }
        }
        catch (Exception e) {
            return null;
        }
        // Logged only on success, since a parse failure returns null above.
        Logger.d(LOG_TAG, videoInfo.toString());
        return videoInfo;
    }

}
