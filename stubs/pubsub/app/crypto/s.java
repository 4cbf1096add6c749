/*
 * STAND-IN for the pub/sub service's client (obfuscated names of the outside library kept as the
 * SDK calls them). An in-process broker: a message published on a channel is delivered to every
 * subscriber of that channel under the same subscribe key, asynchronously and in order, as a copy.
 * Subscribing reports connect; publishing reports success, or an error without a publish key.
 */
package app.crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class s {

    private static final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pubsub-broker");
        thread.setDaemon(true);
        return thread;
    });

    /** subscribe key + channel -> subscriptions */
    private static final Map<String, List<Subscription>> channels = new ConcurrentHashMap<>();

    private static long timetoken = 0;

    private static final class Subscription {
        final s client;
        final f callback;

        Subscription(s client, f callback) {
            this.client = client;
            this.callback = callback;
        }
    }

    private final String publishKey;
    private final String subscribeKey;
    private String uuid;
    private int subscribeTimeout = 310000;

    public s(String publishKey, String subscribeKey, String secretKey, boolean ssl) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    /** Sets this client's uuid. */
    public void i(String uuid) {
        this.uuid = uuid;
    }

    /** Sets the subscribe timeout in ms. */
    public void b(int timeoutMs) {
        this.subscribeTimeout = timeoutMs;
    }

    /** Subscribe max retries: the broker is in-process and never drops a connection. */
    public int r() {
        return 0;
    }

    /** Subscribe retry interval in ms. */
    public int w() {
        return 0;
    }

    /** Subscribe timeout in ms. */
    public int c() {
        return subscribeTimeout;
    }

    /** Resume on reconnect. */
    public boolean o() {
        return true;
    }

    private String key(String channel) {
        return subscribeKey + "/" + channel;
    }

    /** Subscribes to a channel; connect is reported to the callback. */
    public void h(final String channel, final f callback) throws Exception {
        if (null == channel || null == callback) {
            throw new IllegalArgumentException("channel and callback are required");
        }
        channels.computeIfAbsent(key(channel), k -> new CopyOnWriteArrayList<>())
                .add(new Subscription(this, callback));
        delivery.execute(() -> callback.c(channel, new JSONArray().put(1).put("Subscribed")));
    }

    /** Unsubscribes this client from a channel. */
    public void h(final String channel) {
        List<Subscription> subscriptions = channels.get(key(channel));
        if (null == subscriptions) {
            return;
        }
        subscriptions.removeIf(subscription -> subscription.client == this);
    }

    /** Publishes a message on a channel; success or error is reported to the callback. */
    public void a(final String channel, final JSONObject message, final f callback) {
        if (null == publishKey || publishKey.isEmpty() || null == message) {
            delivery.execute(() -> callback.a(channel, new x(null == message
                    ? "Invalid message" : "Invalid publish key")));
            return;
        }
        final String payload = message.toString();
        delivery.execute(() -> {
            List<Subscription> subscriptions = channels.get(key(channel));
            if (null != subscriptions) {
                for (Subscription subscription : subscriptions) {
                    try {
                        subscription.callback.a(channel, (Object) new JSONObject(payload));
                    } catch (JSONException e) {
                        subscription.callback.a(channel, new x(e.getMessage()));
                    }
                }
            }
            callback.a(channel, (Object) new JSONArray().put(1).put("Sent").put(++timetoken));
        });
    }
}
