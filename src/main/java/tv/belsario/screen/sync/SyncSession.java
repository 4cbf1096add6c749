/*
 * Keeps one subscription to a message channel shared with a remote sender device and bridges it to
 * the screen controller. startSync derives the channel id from the app id, the platform, and
 * either an address pair or the device UUID. It then registers this object as the handler for the
 * "video" namespace. Incoming commands are routed to ScreenController, while sendHello, sendOlleh
 * and sendStatus push this screen's state back over the same channel. The connecting and connected
 * flags, set by the subscription callbacks, block duplicate starts and keep sends from running
 * before the channel is subscribed.
 */
package tv.belsario.screen.sync;

import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.messages.ChannelListener;
import tv.belsario.messages.MessageHandler;
import tv.belsario.messages.MessageProtocol;
import tv.belsario.messages.MessageProtocol.HelloStatus;
import tv.belsario.messages.MessageRouter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.control.PowerHelper;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.ssdp.ScreenDevice;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry.DeviceListener;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

//====================================================
//
// Sync session over a message channel with the
// remote sender device
//
//====================================================

public class SyncSession implements MessageHandler {

    private final static String TAG = SyncSession.class.getSimpleName();

    // Pointer to the screen controller
    private ScreenController screenManager;

    // Async service for message sending/receiving
    private MessageRouter syncService;

    private String syncChannelId;

    /**
     * Chooses the source of the channel key: true uses the external and LAN address pair, false
     * waits for the device UUID from the registry.
     */
    private boolean useDeviceIp = false;
    /**
     * True only between registering a handler and the first subscription callback.
     */
    private boolean connecting = false;
    private boolean connected = false;

    /**
     * Set by each start_video command; isCurrentVideo compares against it.
     */
    public String currentVideoId = null;

    public VideoStatus lastVideoStatus;

    /**
     * Static, so it applies to every session: while true, status messages are dropped until some
     * remote command has been received.
     */
    public static boolean requireRemote = true;
    /**
     * This class only ever sets it to true, in handleCommand, when any named command arrives.
     */
    public boolean remoteConnected = false;

    // Public methods

    public SyncSession(boolean useDeviceIP) {
        this.screenManager = ScreenController.getInstance();
        this.syncService = null;
        this.connecting = false;
        this.connected = false;
        this.useDeviceIp = useDeviceIP;
    }

    public void startSync() {

        // A start while a subscription is pending or live is ignored, so repeated calls do not
        // open a second channel.
        if (connecting || connected) {
            return;
        }

        // The cleanup below drops any handler left from an earlier start. Because the guard above
        // ensures connected is false, it never sends an olleh at this point.
        Logger.info(TAG, "In Sync init");

        // Perform cleanup
        stopSync();

        final String appId = ConfigManager.getInstance().getAppId();
        final String deviceType = ConfigManager.getInstance().getPlatform();

        if (useDeviceIp) {

            // Here we want to use deviceIp as the channel

            String rendezvous;
            try {
                // The rendezvous is the external IP address followed by ":" and this screen's own
                // LAN address, so each screen has its own channel.
                rendezvous = ConfigManager.getInstance().getExternalIpAddress();
            } catch (Exception e1) {
                // If the external address cannot be fetched, no channel is opened and the
                // controller is told that sync is down.
                Logger.error(TAG, "External IP address fetch failed!");
                this.connected = false;
                this.screenManager.onSyncDisconnected();
                return;
            }

            rendezvous = rendezvous + ":" + ConfigManager.getInstance().
                    getIpv4Address();

            syncChannelId = ConfigManager.getInstance().
                    buildKey(appId, deviceType, rendezvous);

            Logger.debug(TAG, String.format(
                    "Generating sync channel using Device IP\nappId      = %s\ndeviceType = %s" +
                            "\nrendezvous = %s\nchannel    = %s\n",
                    appId, deviceType, rendezvous, syncChannelId));

            startSyncChannel(syncChannelId);

        } else {

            // Here we want to use device ID as the channel,
            // built once the device information is available

            ScreenDeviceRegistry.getInstance().requestDevice(new DeviceListener() {
                @Override
                public void onDeviceAvailable(ScreenDevice screenDevice) {
                    // Runs only once the registry delivers the device; connecting stays false
                    // until startSyncChannel runs.
                    syncChannelId = ConfigManager.getInstance().
                            buildKey(appId, deviceType, screenDevice.getUuid());

                    Logger.debug(TAG, String.format(
                            "Generating sync channel using Device ID\nappId      = %s\n" +
                                    "deviceType = %s\ndeviceId   = %s\nchannel    = %s\n",
                            appId, deviceType, screenDevice.getUuid(), syncChannelId));

                    startSyncChannel(syncChannelId);

                }
            });
        }

    }

    private void startSyncChannel(final String channelId) {
        syncChannelId = channelId;
        // A new router is created for every start. The stopSync call at the beginning of startSync
        // has already unregistered any previous one.
        syncService = new MessageRouter();
        connecting = true;
        syncService.registerHandler(syncChannelId, "video",
                this, new ChannelListener.ConnectionCallback() {

                    @Override
                    public void onSubscribed() {
                        Logger.info(TAG, "SyncController connection Success");
                        // connected must be set before sendHello, which returns early while it is
                        // false. The "upd" hello announces this screen once subscribed.
                        connected = true;
                        connecting = false;
                        screenManager.onSyncConnected();

                        sendHello("upd");
                    }

                    @Override
                    public void onError(BelsarioError error) {
                        Logger.verbose(TAG, "SyncController connection failure!");
                        // Errors and disconnects are handled the same way: both flags are cleared
                        // and the controller is notified, so startSync can be called again.
                        connected = false;
                        connecting = false;
                        screenManager.onSyncDisconnected();
                    }

                    @Override
                    public void onDisconnect(BelsarioError error) {
                        Logger.verbose(TAG, "SyncController connection failure!");
                        connected = false;
                        connecting = false;
                        screenManager.onSyncDisconnected();
                    }
                });
    }

    public void stopSync() {
        Logger.info(TAG, "In Sync cleanup");

        // The olleh has to go out before syncService is cleared, since sending goes through it.
        if (null != syncService) {
            // Send olleh to clear out any existing remote
            if (connected) {
                sendOlleh();
            }

            // Cleanup existing sync controller
            syncService.unregisterHandler(syncChannelId, "video");
            syncService = null;
            syncChannelId = null;
        }

        // Flags are reset even when no router exists, leaving the session ready for startSync.
        connected = false;
        connecting = false;
    }

    /**
     * Unlike stopSync, this sends the olleh but keeps the handler registered and the flags
     * unchanged.
     */
    public void onAppInBackground() {
        Logger.info(TAG, "In onAppInBackground");
        // Send olleh to clear out any existing remote
        if (null != syncService && connected) {
            sendOlleh();
        }
    }

    @Override
    public void handleMessage(JSONObject msg) {

        // Only the "video" namespace is handled, matching the namespace registered in
        // startSyncChannel.
        String ns = MessageProtocol.getCommandNs(msg);
        if (ns == null) {
            Logger.warn(TAG, "NS should not be null!");
            return;
        }

        if (ns.equalsIgnoreCase("video")) {
            handleCommand(msg);
            return;
        }

        Logger.warn(TAG, "Shouldn't be here - unknown NS type " + ns);

    }

    public boolean isCurrentVideo(String id) {
        // The comparison ignores case. The result is false whenever no start_video has been
        // received.
        if (null != currentVideoId) {
            if (id.equalsIgnoreCase(currentVideoId)) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    private void handleCommand(JSONObject msg) {

        String cmd = MessageProtocol.getCommandName(msg);
        if (null == cmd) {
            return;
        }

        // Any command with a name, hello included, marks a remote as present, which lets
        // sendStatus pass its requireRemote filter.
        remoteConnected = true;

        // Always deal with the hello case
        if (cmd.equalsIgnoreCase("hello")) {
            Logger.info(TAG, "Received HELLO command");

            String cmdType = MessageProtocol.getCommandType(msg);
            // An "int" hello is answered with "req", and a "req" hello with "rsp". Any other type,
            // or a missing one, falls through: it wakes the screen and then matches none of the
            // command branches below.
            if (null != cmdType) {
                if (cmdType.equalsIgnoreCase("int")) {
                    sendHello("req");
                    return;
                } else if (cmdType.equalsIgnoreCase("req")) {
                    sendHello("rsp");
                    return;
                }
            }
        }

        // Before processing any command at this point, we should wake up the screen first

        PowerHelper.wakeScreen(screenManager.context);

        // Every non-hello command has already woken the screen by this point, including commands
        // matched by no branch.
        if (cmd.equalsIgnoreCase("start_video")) {
            Logger.info(TAG, "Received START VIDEO command: " + msg.toString());
            VideoInfo vinfo = MessageJsonHelper.parseVideoInfo(msg);
            if (null == vinfo) {
                Logger.warn(TAG, "Ignoring START VIDEO command with invalid video info");
                return;
            }

            // The parameter is the start position. null or "NONE" gives 0 and "30" gives 30; text
            // such as "abc" logs a warning and also gives 0, so the video still starts.
            String startPositionStr = MessageProtocol.getCommandParam(msg);
            int startPosition = 0;
            if (null != startPositionStr &&
                    !startPositionStr.equalsIgnoreCase("NONE")) {
                try {
                    startPosition = Integer.valueOf(startPositionStr);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "Invalid start position: " + startPositionStr);
                    startPosition = 0;
                }
            }
            Logger.info(TAG, "Start position = " + startPosition);
            // Recorded before startVideo, so isCurrentVideo already matches this video while the
            // controller starts it.
            currentVideoId = vinfo.getGUID();
            screenManager.startVideo(vinfo, startPosition);
        } else if (cmd.equalsIgnoreCase("stop")) {
            Logger.info(TAG, "Received STOP command");
            screenManager.stopVideo();
        } else if (cmd.equalsIgnoreCase("play")) {
            Logger.info(TAG, "Received PLAY command");
            screenManager.resumeVideo();
        } else if (cmd.equalsIgnoreCase("pause")) {
            Logger.info(TAG, "Received PAUSE command");
            screenManager.pauseVideo();
        } else if (cmd.equalsIgnoreCase("seek")) {
            Logger.info(TAG, "Received SEEK command");
            String seekPositionStr = MessageProtocol.getCommandParam(msg);
            // Unlike start_video, a missing or "NONE" seek parameter does nothing, and an
            // unparsable one returns without seeking.
            if (null != seekPositionStr &&
                    !seekPositionStr.equalsIgnoreCase("NONE")) {
                int seekPosition;
                try {
                    seekPosition = Integer.valueOf(seekPositionStr);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "Invalid seek position: " + seekPositionStr);
                    return;
                }
                Logger.info(TAG, "Seek position = " + seekPosition);
                screenManager.seekTo(seekPosition);
            }
        } else if (cmd.equalsIgnoreCase("status")) {
            Logger.info(TAG, "Received STATUS command");
            // A status command is passed to the controller's onIdle; no reply is sent from here.
            screenManager.onIdle();
        } else if (cmd.equalsIgnoreCase("vol_up")) {
            Logger.info(TAG, "Received VOL_UP command");
            screenManager.increaseVolume();
        } else if (cmd.equalsIgnoreCase("vol_down")) {
            Logger.info(TAG, "Received VOL_DOWN command");
            screenManager.decreaseVolume();
        } else if (cmd.equalsIgnoreCase("mute")) {
            Logger.info(TAG, "Received MUTE command");
            screenManager.mute();
        }
    }

    public void sendStatus(VideoInfo vinfo, VideoStatus vstatus, AdStatus adstatus,
                           final ResponseListener<Boolean> listener) {

        // The two filters return without calling the listener; only a null vstatus reports a
        // failure to it.
        if (requireRemote && !remoteConnected) {
            Logger.warn(TAG, "Filtering status message: no remote device connected");
            return;
        }

        if (!connected) {
            Logger.warn(TAG, "Calling send status when isSyncConnected is false!");
            return;
        }

        if (null == vstatus) {
            listener.onFailure(BelsarioError.fromMessage("Null Status"));
            return;
        }

        JSONObject jsonmsg;
        // The message is built in steps: each helper returns the same object, or null if it
        // failed, and the result is reassigned each time.
        jsonmsg = MessageProtocol.buildCommand("video", "status", "upd", "NONE");
        jsonmsg = MessageJsonHelper.putVideoInfo(jsonmsg, vinfo);
        jsonmsg = MessageJsonHelper.putVideoStatus(jsonmsg, vstatus);
        // Ad status is attached only when one is given.
        if (null != adstatus) {
            jsonmsg = MessageJsonHelper.putAdStatus(jsonmsg, adstatus);
        }

        Logger.verbose(TAG, "Sending status: "
                        + (null != jsonmsg ? jsonmsg.toString() : "null")
        );

        syncService.sendMessageAsync(jsonmsg, listener);

    }

    public void sendHello(String cmdType) {

        // Called on subscription with "upd", and from handleCommand with "req" or "rsp".
        if (!connected) {
            Logger.warn(TAG, "Calling send hello when isSyncConnected is false!");
            return;
        }

        JSONObject jsonmsg;
        // The device key is sent both as the command parameter and as the hello status id.
        jsonmsg = MessageProtocol.buildCommand("video", "hello",
                cmdType, ConfigManager.getInstance().getDeviceKey());

        HelloStatus hsmsg = new HelloStatus();
        hsmsg.id = ConfigManager.getInstance().getDeviceKey();

        hsmsg.type = "SCREEN";

        // Check if session contains a vip session
        hsmsg.vip = "false";
        // When the controller's session holds a video, vip becomes "true" and that video's info
        // and status are attached to the hello.
        if (ScreenController.getInstance().session.hasVideo()) {
            hsmsg.vip = "true";

            VideoInfo vinfo = ScreenController.getInstance().session.getVideoInfo();
            // The return values are not needed here, because the helpers add to jsonmsg in place.
            MessageJsonHelper.putVideoInfo(jsonmsg, vinfo);
            VideoStatus vstatus = ScreenController.getInstance().session.getVideoStatus();
            MessageJsonHelper.putVideoStatus(jsonmsg, vstatus);
        }

        MessageProtocol.addHelloStatus(jsonmsg, hsmsg);

        Logger.info(TAG, "Sending HELLO with type = " + cmdType);

        // The first sendMessage argument is true only for "upd", the hello sent after subscribing;
        // "req" and "rsp" replies pass false.
        boolean isRsp = cmdType.equalsIgnoreCase("upd");

        syncService.sendMessage(isRsp, jsonmsg, new ResponseListener<Boolean>() {

            @Override
            public void onSuccess(Boolean obj) {
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.info(TAG, "Could not send HELLO rsp/upd msg");
            }
        });

    }

    public void sendOlleh() {

        if (!connected) {
            Logger.warn(TAG, "Calling send olleh when isSyncConnected is false!");
            return;
        }

        JSONObject jsonmsg;
        jsonmsg = MessageProtocol.buildCommand("video", "olleh",
                "upd", ConfigManager.getInstance().getDeviceKey());

        HelloStatus hsmsg = new HelloStatus();
        hsmsg.id = ConfigManager.getInstance().getDeviceKey();

        hsmsg.type = "SCREEN";

        // Check if session contains a vip session
        hsmsg.vip = "false";
        // Works like the hello, except that only video info is attached, not the status.
        if (ScreenController.getInstance().session.hasVideo()) {
            hsmsg.vip = "true";

            VideoInfo vinfo = ScreenController.getInstance().session.getVideoInfo();
            MessageJsonHelper.putVideoInfo(jsonmsg, vinfo);
        }

        MessageProtocol.addHelloStatus(jsonmsg, hsmsg);

        Logger.info(TAG, "Sending OLLEH with vip=" + hsmsg.vip);

        syncService.sendMessage(false, jsonmsg,
                new ResponseListener<Boolean>() {

                    @Override
                    public void onSuccess(Boolean obj) {
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.info(TAG, "Could not send OLLEH msg");
                    }
                });

    }

    /**
     * Null before the first channel start and after stopSync.
     */
    public MessageRouter getSyncService() {
        return syncService;
    }

}
