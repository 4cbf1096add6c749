/*
 * Converts between the screen message objects and the JSON carried in sync messages. The put
 * methods add a nested object under a fixed key (vinfo, vstatus or adstatus) using short field
 * names. They return the same message object, or null if anything throws. The parse methods read
 * those nested objects back, also reading the richer vinfoext block for video info, and return
 * null on failure. SyncSession chains the put methods, so a null from one step makes the next step
 * throw and return null as well.
 */
package tv.belsario.screen.sync;

import org.json.JSONObject;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.util.Logger;

public class MessageJsonHelper {
    public static final String TAG = MessageJsonHelper.class.getSimpleName();

    public static JSONObject putVideoInfo(JSONObject injsonmsg, VideoInfo vinfo) {

        JSONObject jsonmsg = injsonmsg;

        // The nested object is attached only as the last step inside the try. An exception while
        // filling it therefore leaves the incoming message without a vinfo entry, and a null
        // message or null vinfo ends in the catch and returns null.
        JSONObject vinfojson = new JSONObject();

        try {
            vinfojson.put("id", vinfo.getGUID());
            vinfojson.put("url", vinfo.getVideoURL());
            vinfojson.put("islive", vinfo.isLive());
            jsonmsg.put("vinfo", vinfojson);
        } catch (Exception e) {
            e.printStackTrace();
            jsonmsg = null;
        }

        return jsonmsg;
    }

    public static JSONObject putVideoStatus(JSONObject injsonmsg, VideoStatus vstatus) {

        JSONObject jsonmsg = injsonmsg;

        JSONObject vstatusjson = new JSONObject();

        try {
            vstatusjson.put("id", vstatus.mGUID);
            // The status is written in its string form. parseVideoStatus upper-cases it before
            // valueOf, so a round trip works when that string matches the constant name in any
            // case.
            vstatusjson.put("st", vstatus.mPlaybackStatus.toString());
            vstatusjson.put("du", vstatus.mDuration);
            vstatusjson.put("po", vstatus.mPosition);
            jsonmsg.put("vstatus", vstatusjson);
        } catch (Exception e) {
            e.printStackTrace();
            jsonmsg = null;
        }

        return jsonmsg;
    }

    public static JSONObject putAdStatus(JSONObject injsonmsg, AdStatus adstatus) {

        JSONObject jsonmsg = injsonmsg;

        JSONObject adstatusjson = new JSONObject();

        try {
            adstatusjson.put("id", adstatus.mGUID);
            adstatusjson.put("st", adstatus.mPlaybackStatus.toString());
            adstatusjson.put("du", adstatus.mDuration);
            adstatusjson.put("po", adstatus.mPosition);
            // Only the ad status carries the quartile, under "qu".
            adstatusjson.put("qu", adstatus.mQuartile);
            jsonmsg.put("adstatus", adstatusjson);
        } catch (Exception e) {
            e.printStackTrace();
            jsonmsg = null;
        }

        return jsonmsg;
    }

    public static VideoStatus parseVideoStatus(JSONObject jsonmsg) {

        // A message without a vstatus entry yields this default object rather than null; only the
        // keys present overwrite its fields. A null message throws inside the try and returns
        // null.
        VideoStatus vstatus = new VideoStatus();

        try {
            if (jsonmsg.has("vstatus")) {
                JSONObject vstatusjson = jsonmsg.getJSONObject("vstatus");

                if (vstatusjson.has("id"))
                    vstatus.mGUID = vstatusjson.getString("id");
                // getInt throws on a non-numeric value, which sends the whole result to null
                // through the catch.
                if (vstatusjson.has("du"))
                    vstatus.mDuration = vstatusjson.getInt("du");
                if (vstatusjson.has("po"))
                    vstatus.mPosition = vstatusjson.getInt("po");
                if (vstatusjson.has("st")) {
                    String pbstatus = vstatusjson.getString("st");
                    // An unknown status name makes valueOf throw IllegalArgumentException, so the
                    // entire status becomes null, not just this field.
                    vstatus.mPlaybackStatus = PlaybackStatus.valueOf(pbstatus.toUpperCase());
                }
            }
        } catch (Exception e) {
            vstatus = null;
        }

        return vstatus;
    }

    public static VideoInfo parseVideoInfo(JSONObject jsonmsg) {

        // If neither the vinfo nor the vinfoext key is present, the result is an empty VideoInfo
        // rather than null.
        VideoInfo vinfo = new VideoInfo();

        try {
            if (jsonmsg.has("vinfo")) {
                JSONObject vinfojson = jsonmsg.getJSONObject("vinfo");

                if (vinfojson.has("id"))
                    vinfo.setGUID(vinfojson.getString("id"));
                if (vinfojson.has("url"))
                    vinfo.setVideoURL(vinfojson.getString("url"));
                if (vinfojson.has("islive"))
                    vinfo.setLive(vinfojson.getBoolean("islive"));
            }
            // putVideoInfo never writes this block, so a message built by this class yields only
            // id, url and live flag here.
            if (jsonmsg.has("vinfoext")) {
                JSONObject vinfoextjson = jsonmsg.getJSONObject("vinfoext");

                if (vinfoextjson.has("title"))
                    vinfo.setTitle(vinfoextjson.getString("title"));
                if (vinfoextjson.has("desc"))
                    vinfo.setDescription(vinfoextjson.getString("desc"));
                if (vinfoextjson.has("imgurl"))
                    vinfo.setImageURL(vinfoextjson.getString("imgurl"));
                // Cue points that are present are skipped and do not affect the result.
                if (vinfoextjson.has("cuepoints")) {
                    // Cue points are not parsed
                }
                if (vinfoextjson.has("custommetadata")) {
                    // optJSONObject returns null for a value that is not an object, so such an
                    // entry is skipped instead of failing the whole parse.
                    JSONObject customMetadata = vinfoextjson.optJSONObject("custommetadata");
                    if (null != customMetadata) {
                        vinfo.setCustomMetadata(customMetadata);
                    }
                }
                if (vinfoextjson.has("protocoltype")) {
                    vinfo.setProtocolType(vinfoextjson.getString("protocoltype"));
                }
                if (vinfoextjson.has("drmtype")) {
                    vinfo.setDrmType(vinfoextjson.getString("drmtype"));
                }
                if (vinfoextjson.has("drmlicenseurl")) {
                    vinfo.setDrmLicenseURL(vinfoextjson.getString("drmlicenseurl"));
                }
                if (vinfoextjson.has("drmcustomdata")) {
                    vinfo.setDrmCustomData(vinfoextjson.getString("drmcustomdata"));
                }
                if (vinfoextjson.has("customstreaminfo")) {
                    JSONObject customStreamInfo = vinfoextjson.optJSONObject("customstreaminfo");
                    if (null != customStreamInfo) {
                        vinfo.setCustomStreamInfo(customStreamInfo);
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(MessageJsonHelper.TAG, e.getLocalizedMessage());
            return null;
        }

        Logger.info(MessageJsonHelper.TAG, vinfo.toString());
        return vinfo;
    }
}
