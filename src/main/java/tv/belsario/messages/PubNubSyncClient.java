/*
 * Implements ChannelListener over one pubNub client instance kept in a static field, so every
 * PubNubSyncClient object shares the same connection state. The instance is built lazily from the
 * ConfigManager channel keys the first time getPubNub, sendMessage or subscribe needs it; if
 * config cannot be read it stays null, that call reports a failure and the next call tries again. Send and subscribe results
 * come back through anonymous f callbacks, which this class turns into ResponseListener and
 * ConnectionCallback calls.
 */
package tv.belsario.messages;

import app.crypto.f;
import app.crypto.s;
import app.crypto.x;

import org.json.JSONObject;

import tv.belsario.config.ChannelConfig;
import tv.belsario.config.ConfigManager;
import tv.belsario.config2.DeviceInfo;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

public class PubNubSyncClient implements ChannelListener {

    private static final String LOG_TAG = PubNubSyncClient.class.getSimpleName();

    /**
     * Null until initPubNub succeeds, so getPubNub can still return null when the config lookup
     * fails.
     */
    private static s pubNub;

    public static s getPubNub() {
        if (null == pubNub) {
            initPubNub();
        }
        return pubNub;
    }

    private static void initPubNub() {

        ChannelConfig channelCfg;
        try {
            // Any exception from reading channel config is logged and pubNub is left null, so the
            // next call retries initialization.
            channelCfg = ConfigManager.getInstance().getChannelConfig();
        } catch (Exception e) {
            Logger.i(LOG_TAG, "Cannot init because config is not inited!");
            return;
        }

        // The publish and subscribe keys come from the channel config; the other two constructor
        // arguments are fixed.
        pubNub = new s(channelCfg.pubKey, channelCfg.subKey, "", true);
        pubNub.i(ConfigManager.getInstance().getDeviceKey());

        if (DeviceInfo.getDeviceType() == "firetv") {
            pubNub.b(20000);
        }
    }

    @Override
    public void sendMessage(final String channel,
                            final JSONObject message, final ResponseListener<Boolean> listener) {

        if (null == pubNub) {
            initPubNub();
        }

        // Without channel config there is no client, and the send is reported as failed.
        if (null == pubNub) {
            if (null != listener) {
                listener.onFailure(BelsarioError.create("GENERIC_ERROR", "Channel config is not available"));
            }
            return;
        }

        Logger.d(LOG_TAG, channel + " " + message.toString());

        // A null channel returns silently, so the listener gets neither success nor failure.
        if (null == channel) {
            return;
        }

        // The two a overloads split the outcome: the Object form reports success as true, and the
        // x form reports a GENERIC_ERROR whose text comes from ec.a() when ec is non-null.
        pubNub.a(channel, message, new f() {

            @Override
            public void a(String requestid, Object responseObj) {

                Logger.d(LOG_TAG, "SYNC: send success");

                if (null != listener) {
                    listener.onSuccess(true);
                }
            }

            @Override
            public void a(String requestid, x ec) {

                String errMsg = "PubNub send failed";
                if (null != ec) {
                    errMsg = ec.a();
                }

                Logger.d(LOG_TAG, "SYNC: send error response " + errMsg);

                if (null != listener) {
                    listener.onFailure(BelsarioError.create("GENERIC_ERROR", errMsg));
                }
            }

        });
    }

    @Override
    public void unsubscribe(String channel) {

        // If the shared instance was never created, nothing was ever subscribed, so there is
        // nothing to undo.
        if (null == pubNub) {
            return;
        }

        pubNub.h(channel);
    }

    @Override
    public void subscribe(String channel, final MessageListener msgHandler,
                          final ConnectionCallback connectionCallback) {


        if (null == pubNub) {
            initPubNub();
        }

        // Without channel config there is no client, and the subscription is reported as failed.
        if (null == pubNub) {
            connectionCallback.onError(BelsarioError.create("GENERIC_ERROR", "Channel config is not available"));
            return;
        }

        Logger.i(LOG_TAG, "-------------------------------------");
        Logger.i(LOG_TAG, "Pubnub Settings");
        Logger.i(LOG_TAG, "-------------------------------------");
        Logger.i(LOG_TAG, "Pubnub subscribe max retries =" + pubNub.r());
        Logger.i(LOG_TAG, "Pubnub subscribe retry interval =" + pubNub.w());
        Logger.i(LOG_TAG, "Pubnub subscribe timeout =" + pubNub.c());
        Logger.i(LOG_TAG, "Pubnub subscribe resumeOnReconnect =" + pubNub.o());
        Logger.i(LOG_TAG, "-------------------------------------");

        try {
            Logger.v(LOG_TAG, "===== channel = " + channel);
            // Each override handles one event: c calls onSubscribed, e reports a GENERIC_ERROR
            // disconnect, d only logs a reconnect, the Object a overload forwards the raw payload
            // to msgHandler, and the x a overload only logs.
            pubNub.h(channel, new f() {

                @Override
                public void c(String channel, Object message) {
                    Logger.i(LOG_TAG, "Pubnub subscribe connected to channel=" + channel);
                    connectionCallback.onSubscribed();
                }

                @Override
                public void e(String channel, Object message) {
                    Logger.i(LOG_TAG, "Pubnub subscribe disconnected");
                    connectionCallback.onDisconnect(BelsarioError.create("GENERIC_ERROR", "Disconnected from PubNub"));
                }

                @Override
                public void d(String channel, Object message) {
                    Logger.i(LOG_TAG, "Pubnub subscribe reconnected to channel=" + channel);
                }

                @Override
                public void a(String channel, Object message) {
                    // The payload is passed on unparsed; MessageDispatcher decides whether it is a
                    // JSONObject, a String or a JSONArray.
                    msgHandler.onMessage(message);
                }

                @Override
                public void a(String channel, x ec) {
                    Logger.e(LOG_TAG, "Pubnub subscribe error " + ec.a());
                }

            });
        } catch (Exception e) {
            connectionCallback.onError(BelsarioError.create("GENERIC_ERROR", e.toString()));
        }
    }
}
