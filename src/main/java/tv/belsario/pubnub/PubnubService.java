/*
 * Holds one client in the pubnub field and a map from channel name to PubnubConnection, and links
 * the two in both directions. subscribe registers a connection and hands the client a listener
 * that reports connection success or failure to the caller and feeds incoming objects to
 * onMessage. onMessage decodes each JSON object with a codec picked for that message and delivers
 * it to the connection registered under its channel. send encodes outgoing messages with the V1
 * codec and reports the outcome to an optional listener, and unsubscribe drops the map entry.
 * configure must have run, either from the constructor or by a direct call, before subscribe,
 * unsubscribe or send, since all three dereference pubnub.
 */
package tv.belsario.pubnub;

import app.crypto.f;
import app.crypto.s;
import app.crypto.x;
import app.crypto.y;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.ChannelConfig;
import tv.belsario.config.ConfigManager;
import tv.belsario.config2.DeviceInfo;
import tv.belsario.messages.ChannelListener;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.sync.codec.CodecFactory;
import tv.belsario.sync.codec.SyncMessageCodec;
import tv.belsario.sync.codec.SyncMessageCodecV1;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.TimeFormatter;
import tv.belsario.util.BelsarioError;

/**
 * Singleton pubnub connection manager.  This is what actually publishes to the
 * Pubnub channel.
 */
public class PubnubService {

    private final static String LOG_TAG = "PubnubService";

    /**
     * Created lazily with double-checked locking in getInstance; the field is volatile, so no
     * thread sees a partly built service.
     */
    private static volatile PubnubService instance = null;
    /**
     * This lock guards only the creation step in getInstance; no other method synchronizes on it.
     */
    private static Object instanceLock = new Object();

    /**
     * Keyed by channel name, so a second subscribe with the same name replaces the earlier
     * connection in the map.
     */
    private HashMap<String, PubnubConnection> channels = new HashMap<>();

    /**
     * This stays null until configure runs; the constructor leaves it null when the channel config
     * cannot be read.
     */
    private s pubnub;

    // *****************************************************
    //
    // SINGLETON
    //
    // *****************************************************

    public static PubnubService getInstance() {

        // The first check skips the lock once the instance exists.
        if (instance == null) {
            synchronized (instanceLock) {
                // The second check stops a thread that was waiting on the lock from building
                // another service after a different thread already built one.
                if (instance == null) {
                    instance = new PubnubService();
                }
            }
        }

        return instance;
    }

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************


    public PubnubService() {
        ChannelConfig config;
        try {
            // Any exception from ConfigManager ends construction early with pubnub null.
            // getInstance still stores that unconfigured service and never builds another, since
            // instance is no longer null.
            config = ConfigManager.getInstance().getChannelConfig();
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "Cannot init because config is not inited!");
            return;
        }

        configure(config.pubKey, config.subKey, config.encryptionKey);
    }

    /**
     * Each call replaces any earlier client and leaves the channels map untouched, so connections
     * registered earlier stay in the map.
     */
    public void configure(String pubkey, String subkey, String cipherkey) {
        pubnub = new s(pubkey, subkey, cipherkey, true);
        pubnub.i(DeviceInfo.getDeviceKey());

        // Fire TV devices use a 20000 ms timeout
        if(DeviceInfo.getDeviceType() == "firetv")
            pubnub.b(20000);
    }

    // *****************************************************
    //
    // API
    //
    // *****************************************************

    public void subscribe(PubnubConnection connection, final ChannelListener.ConnectionCallback callback) {

        Logger.info(LOG_TAG, "\n-------------------------------------");
        Logger.info(LOG_TAG, "Subscribing to Pubnub");
        Logger.info(LOG_TAG, "-------------------------------------");
        Logger.info(LOG_TAG, "Pubnub subscribe channel           = "+connection.getChannelName());
        // These lines already dereference pubnub, so subscribe requires configure to have run.
        Logger.info(LOG_TAG, "Pubnub subscribe max retries       = "+pubnub.r());
        Logger.info(LOG_TAG, "Pubnub subscribe retry interval    = "+pubnub.w());
        Logger.info(LOG_TAG, "Pubnub subscribe timeout           = "+pubnub.c());
        Logger.info(LOG_TAG, "Pubnub subscribe resumeOnReconnect = "+pubnub.o());

        Logger.info(LOG_TAG, "-------------------------------------");

        // The connection is registered before the call to pubnub.h, so any message the listener
        // hands to onMessage for this channel finds it in the map.
        channels.put(connection.getChannelName(), connection);

        f listen = new f() {
            @Override
            public void c(String channel, Object message) {
                Logger.info(LOG_TAG, "Pubnub subscribe connected to channel="+channel);
                // The callback is captured per call, so each subscribe's listener reports to the
                // callback given with that subscribe.
                callback.onConnectionSuccess();
            }

            @Override
            public void e(String channel, Object message) {
                Logger.info(LOG_TAG, "Pubnub subscribe disconnected");
                // This path reports failure but leaves the connection in the channels map.
                callback.onConnectionFailure(BelsarioError.create("GENERIC_ERROR", "Disconnected from PubNub"));
            }

            @Override
            public void d(String channel, Object message) {
                // This path only logs; the caller's callback is not told.
                Logger.info(LOG_TAG, "Pubnub subscribe reconnected to channel="+channel);
            }

            @Override
            public void a(String channelName, Object obj) {
                // Every object arrives here whatever its type, and onMessage does the type check.
                PubnubService.this.onMessage(channelName, obj);
            }

            @Override
            public void a(String channel, x error) {
                // Errors on this path are only logged, and the caller's callback hears nothing.
                Logger.error(LOG_TAG, "Pubnub subscribe error "+error.a());
            }

        };
        try{
            // A failure to subscribe is logged, the connection leaves the map and the callback
            // hears of it as a connection failure.
            pubnub.h(connection.getChannelName(), listen);
        } catch (y ce) {
            Logger.error(LOG_TAG, ce.getLocalizedMessage());
            channels.remove(connection.getChannelName());
            callback.onConnectionFailure(BelsarioError.create("GENERIC_ERROR", ce.getLocalizedMessage()));
        }
    }

    public void unsubscribe(PubnubConnection connection) {

        // The entry is removed first, so from here on onMessage logs any late message for this
        // channel as unexpected instead of delivering it.
        channels.remove(connection.getChannelName());

        pubnub.h(connection.getChannelName());
        // The logged text includes toString's table of the channels that remain.
        Logger.debug(LOG_TAG, String.format("*** Unsubscribing to channel: %s *** %s", connection.getChannelName(), this.toString()));
    }

    public void send(AbstractMessage message, PubnubConnection connection, final ResponseListener<Boolean> listener) {

        try {
            // Outgoing messages always use the V1 codec, while onMessage picks a codec for each
            // incoming message through CodecFactory.
            JSONObject encodedMsg = SyncMessageCodecV1.getInstance().encode(message);
            Logger.verbose(LOG_TAG, "Send: " + encodedMsg.toString());

            // The callback overrides only the two a methods: the Object form reports success with
            // true, and the x form reports failure.
            pubnub.a(connection.getChannelName(), encodedMsg, new f() {

                @Override
                public void a(String channelName, Object message) {

                    Logger.verbose(LOG_TAG, "SYNC: send success");
                    // listener may be null, and every path checks before calling it.
                    if (null != listener) {
                        listener.onSuccess(true);
                    }
                }

                @Override
                public void a(String channelName, x error) {
                    // A null error still produces a failure, with the text 'Unknown error'.
                    String errMsg = null != error ? error.a() : "Unknown error";
                    Logger.verbose(LOG_TAG, "SYNC: send error response " + error);
                    if (null != listener) {
                        listener.onFailure(BelsarioError.create("GENERIC_ERROR", errMsg));
                    }
                }
            });
        } catch (JSONException e) {
            // If encoding fails, the listener gets a JSON_ERROR failure.
            Logger.error(LOG_TAG, "Sending error: "+e.getMessage());
            if (null != listener) {
                listener.onFailure(BelsarioError.create("JSON_ERROR", e.getMessage()));
            }
        }
    }

    // *****************************************************
    //
    // INTERNAL
    //
    // *****************************************************

    private void onMessage(String channel, Object message) {

        // null fails instanceof, so a null message falls to the final else with every other
        // non-JSONObject and is only logged.
        if (message instanceof JSONObject) {

            // The codec is chosen from the incoming message itself, unlike send, which always
            // encodes with V1.
            SyncMessageCodec codec = CodecFactory.create((JSONObject) message);

            AbstractMessage belsarioMessage = null;

            try {
                // Any decode exception is caught and leaves belsarioMessage null, which the null
                // check below handles.
                belsarioMessage = codec.decode((JSONObject) message);
            } catch (Exception e) {
                Logger.warn(
                        LOG_TAG,
                        String.format("Error decoding message on channel = %s\nError = %s\nMessage = %s",
                                channel, e.getMessage(), message)
                );
            }

            if (null != belsarioMessage) {
                // Looks the connection up by the channel name the client reports; a message on an
                // unregistered channel is dropped after a warning.
                PubnubConnection connection = channels.get(channel);
                if (null != connection) {
                    connection.receive(belsarioMessage);
                } else {
                    Logger.warn(LOG_TAG, String.format("Message for unexpected channel: %s, %s", channel, message.toString()));
                }
            } else {
                // This is reached when decode threw or returned null, so a failed decode logs two
                // warnings, this one and the one above.
                Logger.warn(LOG_TAG, String.format("Command to %s failed to parse? %s", channel, (null != message ? message : "NULL")));
            }
        } else {
            Logger.warn(LOG_TAG, String.format("Pubnub threw a message that didn't resolve to a JSONObject. %s", null != message ? message : "NULL"));
        }
    }

    // *****************************************************
    //
    // object OVERRIDES
    //
    // *****************************************************

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("\n-------------------------------\n");
        buff.append(String.format("Pubnub Service: #channels=%d\n", channels.size()));
        buff.append("-------------------------------\n");
        buff.append(String.format("%-2s  %-20s\n", "##", "CHANNEL#"));
        // Rows are numbered from 1 in HashMap key order, which is unspecified and can change as
        // channels are added or removed.
        int i = 1;
        for (String channel : channels.keySet()) {
            buff.append(String.format("%-2d %-20s\n", i++, TimeFormatter.truncate(channel, 20)));
        }
        return buff.toString();
    }
}
