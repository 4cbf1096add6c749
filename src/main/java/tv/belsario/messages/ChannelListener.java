/*
 * Transport contract used by MessageDispatcher: subscribe delivers each raw incoming payload to a
 * MessageListener and reports subscription, error and disconnect events to a ConnectionCallback,
 * while sendMessage publishes a JSON message and reports success or failure to a ResponseListener.
 */
package tv.belsario.messages;

import org.json.JSONObject;

import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

/**
 * Base interface definition for a client that will utilize a realtime
 * transport and allow subscribing and subsequent messaging to a specific channel.
 */
public interface ChannelListener {

    void sendMessage(String channel, JSONObject message,
                     final ResponseListener<Boolean> listener);

    void unsubscribe(String channel);

    void subscribe(String channel, MessageListener handler,
                     ConnectionCallback connectionCallback);

    interface MessageListener {
        void onMessage(Object message);
    }

    interface ConnectionCallback {

        void onSubscribed();

        void onError(BelsarioError err);

        void onDisconnect(BelsarioError err);
    }
}
