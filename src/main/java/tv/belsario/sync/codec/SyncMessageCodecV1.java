/*
 * Converts sync messages to and from a JSON envelope that holds a header "h" and a body "b".
 * encode first builds the body from the command fields, adding sections that depend on the message
 * type for hello and video commands. It then builds the header from the message route and the
 * device details. decode reads the header into a Route and dispatches on the command name in the
 * body to a decoder for that command. It then attaches the route to the result. The decoders share
 * helpers that fill the common command fields, the video status and the ad status.
 */
package tv.belsario.sync.codec;

import org.json.JSONObject;

import tv.belsario.config2.DeviceInfo;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.messages2.AdInfo;
import tv.belsario.messages2.BaseCommand;
import tv.belsario.messages2.HelloMessage;
import tv.belsario.messages2.PlaybackDetails;
import tv.belsario.messages2.PlaybackStatus2;
import tv.belsario.messages2.Route;
import tv.belsario.messages2.StartVideoCommand;
import tv.belsario.messages2.UpdateMessage;
import tv.belsario.util.JsonUtils;
import tv.belsario.util.Logger;

public class SyncMessageCodecV1 implements SyncMessageCodec {
    public static final String TAG = "SyncMessageCodecV1";

    private static SyncMessageCodecV1 instance = null;

    /**
     * Lazily creates one shared instance. The class has no instance fields, so a single object can
     * serve every message.
     */
    public static SyncMessageCodecV1 getInstance() {
        if (null == instance) {
            instance = new SyncMessageCodecV1();
        }
        return instance;
    }

    @Override
    public JSONObject encode(AbstractMessage msg) {
        // The body always carries "vers" 1, which CodecFactory reads to choose a codec when the
        // message is decoded.
        JSONObject body = new JSONObject();
        body.put("vers", 1);
        JSONObject command = encodeCommand(msg);
        body.put("cmd", command);
        // Hello messages carry the device identity. "vip" is written as the string "true" or
        // "false", which org.json's getBoolean also accepts when decodeHostStatus or decodeHello
        // reads it back.
        if (msg instanceof HelloMessage) {
            JSONObject hostStatus = new JSONObject();
            hostStatus.put("id", ((HelloMessage) msg).getDeviceId());
            hostStatus.put("type", ((HelloMessage) msg).getDeviceName());
            hostStatus.put("vip", String.valueOf(((HelloMessage) msg).isAcknowledged()));
            body.put("hstatus", hostStatus);
        } else if (msg instanceof BaseCommand) {
            // Every BaseCommand, StartVideoCommand included, gets the "vinfo" section.
            JSONObject videoInfo = new JSONObject();
            videoInfo.put("id", ((BaseCommand) msg).getGuid());
            videoInfo.put("url", ((BaseCommand) msg).getUserId());
            videoInfo.put("islive", ((BaseCommand) msg).isActive());
            body.put("vinfo", videoInfo);

            // Only StartVideoCommand adds the extended "vinfoext" section on top of "vinfo".
            if (msg instanceof StartVideoCommand) {
                JSONObject videoInfoExt = new JSONObject();
                videoInfoExt.put("title", ((StartVideoCommand) msg).getTitle());
                videoInfoExt.put("desc", ((StartVideoCommand) msg).getDescription());
                videoInfoExt.put("imgurl", ((StartVideoCommand) msg).getImageUrl());
                // JsonUtils.toJsonArray turns the cue points into a JSON array that keeps the list
                // order.
                videoInfoExt.put("cuepoints", JsonUtils.toJsonArray(((StartVideoCommand) msg).getCuePoints()));
                videoInfoExt.put("custommetadata", ((StartVideoCommand) msg).getCustomMetadata());
                videoInfoExt.put("protocoltype", ((StartVideoCommand) msg).getProtocolType());
                videoInfoExt.put("drmtype", ((StartVideoCommand) msg).getDrmType());
                videoInfoExt.put("drmlicenseurl", ((StartVideoCommand) msg).getDrmLicenseUrl());
                videoInfoExt.put("drmcustomdata", ((StartVideoCommand) msg).getDrmCustomData());
                videoInfoExt.put("customstreaminfo", ((StartVideoCommand) msg).getCustomStreamInfo());
                // The closed-caption type and URL sit one level deeper, under "ccinfo" inside
                // "vinfoext".
                JSONObject ccInfo = new JSONObject();
                ccInfo.put("cctype", ((StartVideoCommand) msg).getClosedCaptionType());
                ccInfo.put("ccurl", ((StartVideoCommand) msg).getClosedCaptionUrl());
                videoInfoExt.put("ccinfo", ccInfo);

                body.put("vinfoext", videoInfoExt);
            }
        }

        // msg.getRoute() must not be null here, because its fields are read directly. decodeHeader
        // reads id, ss and tx back into source, destination and port. nm, ty and st describe this
        // device and are never decoded.
        JSONObject header = new JSONObject();
        header.put("id", msg.getRoute().source);
        header.put("nm", DeviceInfo.getDeviceModel());
        header.put("ss", msg.getRoute().destination);
        header.put("tx", msg.getRoute().port);
        header.put("ty", DeviceInfo.getDeviceRole());
        header.put("st", DeviceInfo.getPlatformName());

        JSONObject result = new JSONObject();
        result.put("h", header);
        result.put("b", body);

        Logger.verbose(TAG, "encode msg: " + ((null != result) ? result.toString() : "null"));

        return result;
    }

    /**
     * Builds the "cmd" object that every message carries. decodeCommand later dispatches on its
     * "name" key, so getAction decides which decoder the receiver uses.
     */
    private JSONObject encodeCommand(AbstractMessage msg) {
        JSONObject command = new JSONObject();
        command.put("type", msg.getType());
        command.put("ns", msg.getNamespace());
        command.put("name", msg.getAction());
        // A param equal to "NONE" is left out entirely, so applyCommon on the receiving side finds
        // no "param" key and does not call setParam.
        if (!"NONE".equals(msg.getParam())) {
            command.put("param", msg.getParam());
        }
        return command;
    }

    @Override
    public AbstractMessage decode(JSONObject jsonObject) {

        // A missing "h" leaves route null, and a missing "b" leaves msg null. A JSONException from
        // a value of the wrong type is not caught here and reaches the caller.
        AbstractMessage msg = null;
        Route route = null;

        JSONObject header = null;

        //if header is present parse header
        if (jsonObject.has("h")) {
            header = jsonObject.getJSONObject("h");
            route = decodeHeader(header);
        }

        //parse content from body
        JSONObject body = null;
        if (jsonObject.has("b")) {
            body = jsonObject.getJSONObject("b");
            msg = decodeCommand(body);
        }

        // The route is attached only when a decoder produced a message. Otherwise it is dropped
        // and null is returned.
        if (msg != null) {
            msg.setRoute(route);
        }

        Logger.verbose(TAG, "decode msg: " + ((null != msg) ? msg.toString() : "null"));

        return msg;
    }

    /**
     * Only id, tx and ss are read. A header without some of them yields a Route whose matching
     * fields keep their defaults.
     */
    private Route decodeHeader(JSONObject header) {
        Route route = new Route();

        if (header.has("id")) {
            route.source = header.getString("id");
        }

        if (header.has("tx")) {
            route.port = header.getInt("tx");
        }

        if (header.has("ss")) {
            route.destination = header.getString("ss");
        }

        return route;
    }

    /**
     * Returns from inside the switch whenever "cmd" has a "name", even if the chosen decoder gives
     * null. Only a body without "cmd", or a "cmd" without "name", reaches the error log below.
     */
    private AbstractMessage decodeCommand(JSONObject body) {

        AbstractMessage msg = null;

        if (body.has("cmd")) {
            JSONObject command = body.getJSONObject("cmd");
            if (command.has("name")) {
                String name = command.getString("name");
                switch (name) {
                    case "launch_applet":
                        msg = decodeLaunchApplet(body);
                        break;
                    case "status":
                        msg = decodeStatus(body);
                        break;
                    case "start_video":
                        msg = decodeStartVideo(body);
                        break;
                    case "exit":
                        msg = decodeExit(body);
                        break;
                    case "play":
                        msg = decodePlay(body);
                        break;
                    case "pause":
                        msg = decodePause(body);
                        break;
                    case "seek":
                        msg = decodeSeek(body);
                        break;
                    case "stop":
                        msg = decodeStop(body);
                        break;
                    case "mute":
                        msg = decodeMute(body);
                        break;
                    case "unmute":
                        msg = decodeUnmute(body);
                        break;
                    case "hello":
                        msg = decodeHostStatus(body);
                        break;
                    case "olleh":
                        msg = decodeHello(body);
                        break;
                    case "ccavailable":
                        msg = decodeCcAvailable(body);
                        break;
                    case "vol_up":
                        msg = decodeVolUp(body);
                        break;
                    case "vol_down":
                        msg = decodeVolDown(body);
                        break;
                    // Names the switch does not list fall back to host-status decoding and so
                    // produce a HelloMessage.
                    default:
                        msg = decodeHostStatus(body);
                        break;
                }
                return msg;
            }
        }

        // No command name to dispatch on
        Logger.error(TAG, String.format("Cannot decode SYNC command %s", (null != body) ? body.toString() : "NULL"));

        return null;
    }

    // Decodes a "hello" message carrying the host status
    private AbstractMessage decodeHostStatus(JSONObject body) {
        // Video details are read only when hstatus has "vip" true: the nested "vstatus" object,
        // then the live flag from "vinfo". With "vip" false or absent, only the command fields,
        // the device id and the device name are set.
        HelloMessage msg = new HelloMessage();

        // parse cmd
        if (body.has("cmd")) {
            applyCommon(msg, body.getJSONObject("cmd"));
        }

        // parse hstatus
        if (body.has("hstatus")) {
            JSONObject hstatus = body.getJSONObject("hstatus");
            if (hstatus.has("id")) {
                msg.setDeviceId(hstatus.getString("id"));
            }
            if (hstatus.has("type")) {
                msg.setDeviceName(hstatus.getString("type"));
            }
            if (hstatus.has("vip")) {
                // getBoolean accepts a JSON boolean or the string "true" or "false" in any case,
                // and throws JSONException for any other value.
                boolean acknowledged = hstatus.getBoolean("vip");
                msg.setAcknowledged(acknowledged);

                if (acknowledged) {
                    if (body.has("vstatus")) {
                        applyVideoStatus(msg, body.getJSONObject("vstatus"));
                    }
                    if (body.has("vinfo")) {
                        JSONObject vinfo = body.getJSONObject("vinfo");
                        if (vinfo.has("islive")) {
                            msg.setActive(vinfo.getBoolean("islive"));
                        }
                    }
                }
            }
        }

        return msg;
    }

    // Decodes an "olleh" message; the video status is read from the body itself
    private AbstractMessage decodeHello(JSONObject body) {
        UpdateMessage msg = new UpdateMessage();

        // parse cmd
        if (body.has("cmd")) {
            applyCommon(msg, body.getJSONObject("cmd"));
        }

        // parse hstatus
        if (body.has("hstatus")) {
            JSONObject hstatus = body.getJSONObject("hstatus");
            if (hstatus.has("id")) {
                msg.setDeviceId(hstatus.getString("id"));
            }
            if (hstatus.has("type")) {
                msg.setDeviceName(hstatus.getString("type"));
            }
            if (hstatus.has("vip")) {
                boolean acknowledged = hstatus.getBoolean("vip");
                msg.setAcknowledged(acknowledged);

                if (acknowledged) {
                    // Unlike decodeHostStatus, this passes the whole body to applyVideoStatus.
                    // Keys such as "id", "du" and "po" are therefore looked up at the body's top
                    // level, not under "vstatus".
                    applyVideoStatus(msg, body);
                }

            }
        }

        return msg;
    }

    private AbstractMessage decodeLaunchApplet(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeStartVideo(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeStatus(JSONObject body) {
        // PlaybackDetails is passed to both applyVideoStatus and applyAdStatus, so it is both a
        // PlaybackStatus2 and an AdInfo.
        PlaybackDetails msg = new PlaybackDetails();

        // parse cmd
        if (body.has("cmd")) {
            applyCommon(msg, body.getJSONObject("cmd"));
        }

        // parse vinfo
        if (body.has("vinfo")) {
            JSONObject vinfo = body.getJSONObject("vinfo");
            // The live flag can be set twice. It is first taken from "vinfo", then overwritten by
            // "islive" inside "vstatus" when that key is present.
            if (vinfo.has("islive")) {
                msg.setActive(vinfo.getBoolean("islive"));
            }
        }

        // parse vstatus
        if (body.has("vstatus")) {
            applyVideoStatus(msg, body.getJSONObject("vstatus"));
        }

        // parse adstatus
        msg.setAdPlaying(body.has("adstatus"));
        if (msg.isAdPlaying()) {
            applyAdStatus(msg, body.getJSONObject("adstatus"));
        }

        return msg;
    }

    private AbstractMessage decodePlay(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodePause(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeSeek(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeStop(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeExit(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeMute(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeUnmute(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeVolUp(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeVolDown(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    private AbstractMessage decodeCcAvailable(JSONObject body) {
        AbstractMessage msg = null;

        return msg;
    }

    /**
     * Copies each command key only when it is present, so absent keys leave the message's earlier
     * values in place. "st" maps to setDetail, a key that encodeCommand never writes.
     */
    private void applyCommon(AbstractMessage msg, JSONObject cmd) {

        if (cmd.has("type")) {
            msg.setType(cmd.getString("type"));
        }

        if (cmd.has("ns")) {
            msg.setNamespace(cmd.getString("ns"));
        }

        if (cmd.has("name")) {
            msg.setAction(cmd.getString("name"));
        }

        if (cmd.has("param")) {
            msg.setParam(cmd.getString("param"));
        }

        if (cmd.has("st")) {
            msg.setDetail(cmd.getString("st"));
        }

    }

    /**
     * Every key is optional and is read only when present. getLong, getInt and getBoolean throw
     * JSONException when a value cannot be converted, and nothing in this class catches it.
     */
    private void applyVideoStatus(PlaybackStatus2 msg, JSONObject vstatus) {
        if (vstatus.has("id")) {
            msg.setGuid(vstatus.getString("id"));
        }
        if (vstatus.has("st")) {
            msg.setTitle(vstatus.getString("st"));
        }
        if (vstatus.has("du")) {
            msg.setDuration(vstatus.getLong("du"));
        }
        if (vstatus.has("po")) {
            msg.setPosition(vstatus.getLong("po"));
        }
        // "vol" is also skipped when it is JSON null, so an explicit null keeps the earlier volume
        // instead of throwing.
        if (vstatus.has("vol") && !vstatus.isNull("vol")) {
            msg.setVolume(vstatus.getInt("vol"));
        }
        if (vstatus.has("ccavailable")) {
            msg.setMuted(vstatus.getBoolean("ccavailable"));
        }
        if (vstatus.has("ccenabled")) {
            msg.setBuffering(vstatus.getBoolean("ccenabled"));
        }
        if (vstatus.has("caps")) {
            msg.setFlags(vstatus.getInt("caps"));
        }
        if (vstatus.has("islive")) {
            msg.setActive(vstatus.getBoolean("islive"));
        }
    }

    /**
     * Here "id" maps to the ad provider and "st" to the ad id, whereas in applyVideoStatus the
     * same keys set the guid and the title. Missing keys leave the matching ad fields untouched.
     */
    private void applyAdStatus(AdInfo msg, JSONObject adstatus) {
        if (adstatus.has("id")) {
            msg.setAdProvider(adstatus.getString("id"));
        }
        if (adstatus.has("st")) {
            msg.setAdId(adstatus.getString("st"));
        }
        if (adstatus.has("du")) {
            msg.setAdDuration(adstatus.getLong("du"));
        }
        if (adstatus.has("po")) {
            msg.setAdPosition(adstatus.getLong("po"));
        }
        if (adstatus.has("qu")) {
            msg.setAdPodIndex(adstatus.getInt("qu"));
        }
    }
}
