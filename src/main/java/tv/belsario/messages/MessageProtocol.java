/*
 * Defines the JSON keys and command strings of the message protocol, with static helpers that
 * build, validate and read messages. A full message is an envelope with the header under "h"
 * (sender id, tx, ss) and the body under "b"; the body carries "vers", a "cmd" object with ns,
 * name, type and param, and an optional "hstatus" hello record. buildCommand yields such a body,
 * buildHeader the header and buildEnvelope joins them; isValid checks a received envelope, and the
 * getCommand helpers read from a body. When a JSON call throws, the builders return null and the
 * readers a fallback value.
 */
package tv.belsario.messages;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.util.Logger;

public class MessageProtocol {

    public static final String TAG = MessageProtocol.class.getSimpleName();

    // Basic protocol fields
    public final static String HEADER_KEY = "h";
    public final static String BODY_KEY = "b";
    /**
     * ID_KEY shares the string "id" with HSTATUS_ID_KEY, VINFO_ID_KEY and VINFO_ID; each is read
     * from a different object, so they do not clash.
     */
    public final static String ID_KEY = "id";
    public final static String TX_KEY = "tx";
    public final static String SS_KEY = "ss";
    public final static String NM_KEY = "nm";
    public final static String TY_KEY = "ty";
    /**
     * Same string as STATE_KEY.
     */
    public final static String ST_KEY = "st";

    // Constants from the cmd channel
    public final static String VERS_KEY = "vers";
    /**
     * isValid rejects any body whose vers differs from this value.
     */
    public final static int PROTOCOL_VERSION = 1;
    public final static String CMD_KEY = "cmd";
    public final static String TYPE_KEY = "type";
    public final static String REQ = "req";
    public final static String RSP = "rsp";
    public final static String UPD = "upd";
    public final static String INT = "int";
    public final static String PARAM_KEY = "param";
    public final static String NONE = "NONE";

    // ns
    public final static String NS_KEY = "ns";
    public final static String NAME_KEY = "name";

    /**
     * Commands in this namespace are never routed to a handler: MessageRouter refuses to register
     * it and only logs commands that arrive in it.
     */
    public final static String CHANNEL = "channel";

    // Constants for app channel namespace
    public final static String APP = "app";

    // Constants for video apps
    public final static String VIDEO = "video";

    // Constants from handshake commands.
    public final static String HELLO = "hello";
    public final static String OLLEH = "olleh";
    /**
     * The hstatus object holds a hello's id, type and vip; isValid rejects a hello whose type is
     * "screen", ignoring case.
     */
    public final static String HSTATUS_KEY = "hstatus";
    public final static String HSTATUS_ID_KEY = "id";
    public final static String HSTATUS_TYPE_KEY = "type";
    public final static String VIP_KEY = "vip";

    // Constants from the communication commands
    public final static String START_VIDEO = "start_video";
    public final static String WHAT_VIDEO = "what_video";
    public final static String STATUS = "status";
    public final static String PLAY = "play";
    public final static String PAUSE = "pause";
    public final static String SEEK = "seek";
    public final static String STOP = "stop";
    public final static String MUTE = "mute";
    public final static String UNMUTE = "unmute";
    public final static String VOLUME_UP = "vol_up";
    public final static String VOLUME_DOWN = "vol_down";
    public final static String EXIT = "exit";

    // subtitles
    public final static String CC_ENABLE = "cc_enable";
    public final static String CC_DISABLE = "cc_disable";

    // applet launch
    public final static String LAUNCH_APPLET = "launch_applet";

    // For vinfo
    public final static String VINFO_ID_KEY = "id";
    public final static String VIDEO_INFO = "vinfo";
    public final static String URL = "url";
    public final static String IS_LIVE = "islive";
    public final static String VIDEO_INFO_EXT = "vinfoext";
    public final static String TITLE = "title";
    public final static String DESC = "desc";
    public final static String IMG_URL = "imgurl";
    public final static String CUE_POINTS = "cuepoints";
    public final static String CUSTOM_METADATA = "custommetadata";
    public final static String PROTOCOL_TYPE = "protocoltype";
    public final static String DRM_TYPE = "drmtype";
    public final static String DRM_LICENSE_URL = "drmlicenseurl";
    public final static String DRM_CUSTOM_DATA = "drmcustomdata";
    public final static String CUSTOM_STREAM_INFO = "customstreaminfo";

    // For vstatus
    public final static String VSTATUS = "vstatus";
    public final static String STATE_KEY = "st";
    public final static String DURATION = "du";
    public final static String POSITION = "po";
    public final static String VOLUME = "vol";
    public final static String CAPS = "caps";

    // For ccinfo
    public final static String CC_INFO = "ccinfo";
    public final static String CC_TYPE = "cctype";
    public final static String CC_URL = "ccurl";
    public final static String CC_AVAILABLE = "ccavailable";
    public final static String CC_ENABLED = "ccenabled";

    // ad information
    public final static String AD_STATUS = "adstatus";
    public final static String QUARTILE = "qu";


    // ad companion image url
    public final static String AD_COMPANION_IMAGE_URL = "ad_companion_image_url";
    public final static String AD_COMPANION_CLICK_URL = "ad_companion_click_url";

    // For cstatus
    public final static String CSTATUS = "cstatus";
    public final static String VINFO_ID = "id";

    /**
     * Per org.json, putting a null value leaves that key out instead of failing, so a null header
     * or body gives an envelope missing that key.
     */
    public static JSONObject buildEnvelope(JSONObject header, JSONObject body) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put(HEADER_KEY, header);
            envelope.put(BODY_KEY, body);
            return envelope;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Header id is the device key from ConfigManager, not a per-session value; tx and ss are
     * copied as given. Returns null on any put failure.
     */
    public static JSONObject buildHeader(int tx, String ss) {
        JSONObject header = new JSONObject();
        try {
            header.put(ID_KEY, ConfigManager.getInstance().getDeviceKey());
            header.put(TX_KEY, tx);
            header.put(SS_KEY, ss);
            return header;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the body form that isValid expects; e.g. ("app", "play", "req", "NONE") gives
     * {"vers":1,"cmd":{"ns":"app","name":"play","type":"req","param":"NONE"}}. The cmd object is
     * put into the envelope before its fields are filled, which works because put stores the
     * object itself.
     */
    public static JSONObject buildCommand(String ns, String name,
                                          String type, String param) {
        JSONObject envelope = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            envelope.put(VERS_KEY, PROTOCOL_VERSION);
            envelope.put(CMD_KEY, body);
            body.put(NS_KEY, ns);
            body.put(NAME_KEY, name);
            body.put(TYPE_KEY, type);
            body.put(PARAM_KEY, param);
            return envelope;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks run in this order, and the first failure logs its reason at debug level and returns
     * false: header present; id, tx and ss in the header; sender id not starting with "firetv" in
     * any case; body present; vers and cmd in the body; vers equal to PROTOCOL_VERSION; and, if
     * hstatus exists, it parses and its type is not "screen". A JSONException from a field of the
     * wrong type also gives false.
     */
    public static boolean isValid(JSONObject message) {

        try {
            if (!message.has(HEADER_KEY)) {
                Logger.debug(TAG, String
                        .format("Message validation failed: %s",
                                "Message is missing header"));
                return false;
            }

            JSONObject header = message.getJSONObject(HEADER_KEY);
            if (!header.has(ID_KEY) || !header.has(TX_KEY)
                    || !header.has(SS_KEY)) {
                Logger.debug(TAG, String.format(
                        "Message validation failed: %s",
                        "Missing sender id or tx or ss in header"));
                return false;
            }

            // Messages from Fire TV devices are rejected
            if (header.getString(ID_KEY).toLowerCase().startsWith("firetv")) {
                Logger.debug(TAG, String.format("Message validation failed: %s",
                        "Message from Fire TV: " + header.getString(ID_KEY)));
                return false;
            }

            if (!message.has(BODY_KEY)) {
                Logger.debug(TAG, String
                        .format("Message validation failed: %s",
                                "Message is missing body"));
                return false;
            }

            JSONObject body = message.getJSONObject(BODY_KEY);
            if (!body.has(VERS_KEY) || !body.has(CMD_KEY)) {
                Logger.debug(TAG, String.format("Message validation failed: %s",
                        "Missing vers or cmd in body"));
                return false;
            }

            if (body.getInt(VERS_KEY) != PROTOCOL_VERSION) {
                Logger.debug(TAG, String
                        .format("Message validation failed: %s",
                                "Message vers must equal '1'"));
                return false;
            }

            // Only bodies carrying hstatus get the extra checks; a hello record with no type
            // passes.
            if (body.has(HSTATUS_KEY)) {
                HelloStatus hstatus = parseHelloStatus(body);
                if (null == hstatus) {
                    Logger.debug(TAG, String.format("Message validation failed: %s",
                            "Error parsing hello status properties"));
                    return false;
                } else if (null != hstatus.type
                        && hstatus.type.equalsIgnoreCase("screen")) {
                    Logger.debug(TAG, String.format("Message validation failed: %s",
                            "Hello message came from screen device"));
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (JSONException e) {
            return false;
        }

    }

    public static String getHeaderId(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject(HEADER_KEY);
            return header.getString(ID_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 when the header or tx is missing or not an int.
     */
    public static int getHeaderTx(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject(HEADER_KEY);
            return header.getInt(TX_KEY);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Falls back to the string "DEFAULT" instead of null when the header or ss is missing.
     */
    public static String getHeaderSs(JSONObject message) {
        try {
            JSONObject header = message.getJSONObject(HEADER_KEY);
            return header.getString(SS_KEY);
        } catch (Exception e) {
            return "DEFAULT";
        }
    }

    /**
     * Returns null when the body is missing.
     */
    public static JSONObject getBody(JSONObject message) {
        try {
            return message.getJSONObject(BODY_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads ns from the cmd object of a body and logs the whole cmd at debug level on each call. A
     * missing cmd or ns logs the exception and returns null, which MessageRouter.handleMessage
     * treats as a message to drop.
     */
    public static String getCommandNs(JSONObject message) {
        String ns;
        try {
            JSONObject cmd = message.getJSONObject(CMD_KEY);
            Logger.debug(TAG, cmd.toString());
            ns = cmd.getString(NS_KEY);
            if (ns == null) {
                Logger.info(TAG, "NS is null!");
            }
            return ns;
        } catch (Exception e) {
            Logger.info(TAG, e.toString());
            return null;
        }
    }

    /**
     * Like getCommandParam and getCommandType, returns null when cmd or the field is missing.
     */
    public static String getCommandName(JSONObject message) {
        try {
            JSONObject cmd = message.getJSONObject(CMD_KEY);
            return cmd.getString(NAME_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCommandParam(JSONObject message) {
        try {
            JSONObject cmd = message.getJSONObject(CMD_KEY);
            return cmd.getString(PARAM_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCommandType(JSONObject message) {
        try {
            JSONObject cmd = message.getJSONObject(CMD_KEY);
            return cmd.getString(TYPE_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Mirrors the hstatus object; vip is kept as a string and stays "false" when parsing finds no
     * vip.
     */
    static public class HelloStatus {
        public String id;
        public String type;
        public String vip = "false";
    }

    /**
     * Adds the hello record to the given body and returns that same object, or null if a put
     * throws; the body is only changed by the last put, so an earlier failure leaves it untouched.
     */
    public static JSONObject addHelloStatus(JSONObject body, HelloStatus status) {
        JSONObject hello = new JSONObject();
        try {
            hello.put(HSTATUS_ID_KEY, status.id);
            hello.put(HSTATUS_TYPE_KEY, status.type);
            hello.put(VIP_KEY, status.vip);
            body.put(HSTATUS_KEY, hello);
            return body;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a HelloStatus even when hstatus is absent, with id and type null and vip "false". It
     * returns null only when a present hstatus is malformed, e.g. not an object, and isValid
     * treats that as invalid.
     */
    public static HelloStatus parseHelloStatus(JSONObject body) {
        HelloStatus status = new HelloStatus();
        try {
            if (body.has(HSTATUS_KEY)) {
                JSONObject hstatus = body.getJSONObject(HSTATUS_KEY);
                if (hstatus.has(HSTATUS_ID_KEY))
                    status.id = hstatus.getString(HSTATUS_ID_KEY);
                if (hstatus.has(HSTATUS_TYPE_KEY))
                    status.type = hstatus.getString(HSTATUS_TYPE_KEY);
                if (hstatus.has(VIP_KEY))
                    status.vip = hstatus.getString(VIP_KEY);
            }
            return status;
        } catch (Exception e) {
            return null;
        }
    }

}
