/*
 * Sits between the channel transport and the app's MessageHandler: connect subscribes this object
 * as the raw message listener, and onMessage checks each envelope, records sender presence, drops
 * repeated or stale transaction ids per sender session and hands the body to bodyHandler. Outgoing
 * bodies are wrapped with an incrementing txid and the current sessionId, and some status updates
 * are held back when no remote sender is present. The dispatcher also listens to its
 * SenderPresenceMonitor and answers a presence warning by feeding a hello command into
 * bodyHandler.
 */
package tv.belsario.messages;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

/**
 * The class registers various callback handlers for processing received messages
 * after decoding them from the sync header format.
 * <p>
 * This class also manages the state of transaction ids and session ids so it
 * is able to order and filter incoming msgs.
 */
public class MessageDispatcher implements ChannelListener.MessageListener, SenderPresenceMonitor.PresenceListener {

    private static final String LOG_TAG = MessageDispatcher.class.getSimpleName();

    private ChannelListener syncClient;
    /**
     * Set only once a subscription succeeds; until then the connected flag blocks sends.
     */
    private String channel = "";
    private boolean connected = false;
    public String sessionId;
    /**
     * Last transaction id used for sending; it starts at -1 so the first send after subscribing
     * goes out as txid 0.
     */
    public int txid;

    // Tracking for last tx ids
    public HashMap<String, Integer> lastTxids;
    private SenderPresenceMonitor presenceMonitor;
    public MessageHandler bodyHandler;

    public MessageDispatcher() {
        txid = -1;
        syncClient = new PubNubSyncClient();
        lastTxids = new HashMap<>();
        presenceMonitor = new SenderPresenceMonitor();
    }

    public void connect(final String channel, MessageHandler msgHandler, final ChannelListener.ConnectionCallback connectionCallback) {
        Logger.v(LOG_TAG, "Calling registerChannelHandler");

        // Registered before subscribing and removed again in disconnect, so onWarning only fires
        // while a connection is wanted.
        presenceMonitor.addListener(this);

        syncClient.subscribe(channel, this, new ChannelListener.ConnectionCallback() {
            @Override
            public void onSubscribed() {
                // A new subscription starts a fresh sequence: txid goes back to -1, seen txids are
                // forgotten and sessionId is set to a new session id, which receivers combine with
                // the sender id as their dedup key.
                MessageDispatcher.this.channel = channel;
                txid = -1;
                lastTxids.clear();
                sessionId = ConfigManager.getInstance().generateSessionId();
                connected = true;
                connectionCallback.onSubscribed();
            }

            @Override
            public void onError(BelsarioError err) {
                connectionCallback.onError(err);
            }

            @Override
            public void onDisconnect(BelsarioError err) {
                connectionCallback.onDisconnect(err);
            }

        });
        // Assigned after the subscribe call; until then onMessage discards incoming messages
        // because bodyHandler is null.
        bodyHandler = msgHandler;
    }

    public void disconnect(final String channel) {
        Logger.i(LOG_TAG, "Disconnecting SyncHeaderProcessor");
        connected = false;
        bodyHandler = null;
        syncClient.unsubscribe(channel);
        presenceMonitor.removeListener(this);
    }

    private void sendWithBody(int txid, String ssid,
                              JSONObject body, ResponseListener<Boolean> listener) {

        // Sends made before onSubscribed or after disconnect are dropped without calling the
        // listener; filtered messages below are dropped the same way.
        if (!connected) {
            Logger.w(LOG_TAG, "Attempt to send msg when isConnected id false");
            return;
        }

        JSONObject msgHeader = MessageProtocol.buildHeader(txid, ssid);
        JSONObject msg = MessageProtocol.buildEnvelope(msgHeader, body);

        if (null == msgHeader || null == msg) {
            Logger.i(LOG_TAG, "sendMsgWithBody: h=" + msgHeader + " b=" + body);
            if (null != listener) {
                listener.onFailure(BelsarioError.create("GENERIC_ERROR",
                        "Sync message is null"));
            }
            return;
        }

        if (shouldFilter(body)) {
            Logger.i(LOG_TAG, "FILTERING MESSAGE: " + body);
            return;
        }

        Logger.i(LOG_TAG, "sendMsgWithBody: " + msg);
        syncClient.sendMessage(channel, msg, listener);
    }

    public void send(JSONObject body, ResponseListener<Boolean> listener) {
        txid++;
        sendWithBody(txid, sessionId, body, listener);
    }

    /**
     * When twice is true, the same body is sent again 2000 ms later with the txid and sessionId
     * captured here, so a receiver that got the first copy drops the second as a duplicate; with
     * txid at 4, both sends carry 5.
     */
    public void sendWithRetry(boolean twice, final JSONObject body, final ResponseListener<Boolean> listener) {
        txid++;

        final int currentTxid = txid;
        final String currentSessionId = sessionId;

        Logger.d(LOG_TAG, " [1] Sending first command txid=" + currentTxid + " sessionId=" + currentSessionId);
        sendWithBody(currentTxid, currentSessionId, body, listener);

        if (twice) {
            final Timer requestTimer = new Timer();
            requestTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, " [2] Sending duplicate command txid=" + currentTxid + " sessionId=" + currentSessionId);
                    sendWithBody(currentTxid, currentSessionId, body, listener);
                    requestTimer.cancel();
                }
            }, 2000);
        }
    }

    @Override
    public void onMessage(Object message) {

        if (null == bodyHandler) {
            Logger.w(LOG_TAG, "Attempt to process msg with sync body processor is null!");
            return;
        }

        try {
            if (message instanceof JSONObject) {

                JSONObject envelope = (JSONObject) message;

                // Verify the message envelope first.
                if (!MessageProtocol.isValid(envelope)) {
                    Logger.v(LOG_TAG, "Ignoring invalid message");
                    return;
                }

                String senderId = MessageProtocol.getHeaderId(envelope);
                String sessId = MessageProtocol.getHeaderSs(envelope);

                // The key joins sender id and session id by plain concatenation, so a new
                // sessionId from the same sender starts its own txid sequence.
                String sessKey = senderId + sessId;

                // Update presence monitor
                presenceMonitor.updateSender(senderId);

                // Presence was already refreshed above, so duplicates still keep their sender
                // alive. A txid of 0 restarts the sequence unless 0 is the last one seen for the
                // key, so a repeated first message is dropped; any other txid must exceed the last
                // one seen for the key, so after 5, another 5 or a 3 is dropped while 6 is
                // accepted and stored. An unseen key accepts any txid.
                int currentTransactionId = MessageProtocol.getHeaderTx(envelope);
                if (currentTransactionId == 0 && !Integer.valueOf(0).equals(lastTxids.get(sessKey))) {
                    lastTxids.put(sessKey, 0);
                } else {
                    if (lastTxids.containsKey(sessKey)) {
                        if (currentTransactionId <= lastTxids.get(sessKey)) {
                            Logger.i(LOG_TAG, "Received duplicate message from sender=" + senderId +
                                    "| Expected TXID > " + lastTxids.get(sessKey) +
                                    " | Received TXID " + currentTransactionId);
                            return;
                        }
                    }

                    lastTxids.put(sessKey, currentTransactionId);
                }

                // Retrieve the body and process it.
                JSONObject body = MessageProtocol.getBody(envelope);
                if (null == body) {
                    return;
                }

                bodyHandler.handleMessage(body);


            } else if (message instanceof String) {
                String msgStr = (String) message;
                Logger.v(LOG_TAG, "Received str msg : " + msgStr);
            } else if (message instanceof JSONArray) {
                JSONArray msgArray = (JSONArray) message;
                Logger.v(LOG_TAG, "Received json array msg : " + msgArray.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true, meaning do not send, only for a status command whose vstatus.st is not
     * INTERRUPTED, FAILED or FINISHED while no remote sender remains; a missing vstatus counts as
     * UNKNOWN, which is not a terminal state, and terminal states always go out.
     */
    private boolean shouldFilter(JSONObject msg) {
        if (null == msg) return false;

        boolean stateChangeEvent = false;
        String command = MessageProtocol.getCommandName(msg);
        JSONObject vstatus = msg.optJSONObject("vstatus");
        String currentStatus = null != vstatus ? vstatus.optString("st") : "UNKNOWN";

        if ("status".equals(command)) {
            // removeExpiredSenders also prunes senders and may raise presence warnings, which
            // reach onWarning during this send.
            if (!(currentStatus.equals("INTERRUPTED") || currentStatus.equals("FAILED") || currentStatus.equals("FINISHED"))) {

                // Check if other senders are active, if active then also process message.
                if (!presenceMonitor.removeExpiredSenders()) {
                    stateChangeEvent = true;
                }
            }
        }

        return stateChangeEvent;
    }

    @Override
    public void onWarning() {
        // Send device info message to check for senders.
        JSONObject deviceInfo = MessageProtocol.buildCommand("video", "hello", "int", ConfigManager.getInstance().getDeviceKey());
        // The hello command, carrying this device's key, goes to the local bodyHandler and is
        // not sent on the channel.
        bodyHandler.handleMessage(deviceInfo);
    }

}
