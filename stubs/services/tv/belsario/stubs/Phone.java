/*
 * STAND-IN for the phone app: joins the screen's sync channel the way a phone does (the channel
 * is ConfigManager.buildKey's rule over the app id, device type and rendezvous), sends each typed
 * command as a protocol envelope, and prints every message the screen sends. Commands:
 * start_video <id> <url> [position] [title], play, pause, seek [ms], stop, vol_up, vol_down, mute,
 * status, hello [int|req]; any other word is sent as a command of that name.
 */
package tv.belsario.stubs;

import app.crypto.f;
import app.crypto.s;
import app.crypto.x;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.ConfigManager;

public class Phone {

    private final s client;
    private final String channel;
    private final String senderId;
    private final String session = UUID.randomUUID().toString();
    private final PrintStream out;
    private final CountDownLatch joined = new CountDownLatch(1);
    private int tx = -1;
    /** Every message the screen sent on the channel, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /** The phone's external address, as the config service sees it. */
    public static String externalIp(String serviceUrl) throws IOException, JSONException {
        try (InputStream in = new java.net.URL(serviceUrl + "/production/ip").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getString("externalIpAddress");
        }
    }

    public static String channelFor(String appId, String deviceType, String rendezvous) {
        return ConfigManager.getInstance().buildKey(appId, deviceType, rendezvous);
    }

    public Phone(String publishKey, String subscribeKey, String channel, String senderId,
                 PrintStream out) throws Exception {
        this.channel = channel;
        this.senderId = senderId;
        this.out = out;
        client = new s(publishKey, subscribeKey, "", true);
        client.i(senderId);
        client.h(channel, new f() {
            @Override
            public void c(String channel, Object message) {
                joined.countDown();
            }

            @Override
            public void a(String channel, Object message) {
                if (message instanceof JSONObject) {
                    JSONObject envelope = (JSONObject) message;
                    JSONObject header = envelope.optJSONObject("h");
                    if (null != header && !senderId.equals(header.optString("id"))) {
                        received.add(envelope);
                        out.println("[phone] got " + envelope.optJSONObject("b"));
                    }
                }
            }
        });
        if (!joined.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("phone could not join " + channel);
        }
    }

    /** Sends one command line; returns the envelope sent. */
    public JSONObject send(String line) throws JSONException {
        String[] words = line.trim().split("\\s+");
        JSONObject cmd = new JSONObject().put("ns", "video").put("name", words[0])
                .put("type", "req").put("param", "NONE");
        JSONObject body = new JSONObject().put("vers", 1).put("cmd", cmd);
        switch (words[0]) {
            case "start_video":
                body.put("vinfo", new JSONObject().put("id", arg(words, 1, "video-1"))
                        .put("url", arg(words, 2, "http://127.0.0.1/video.mp4")).put("islive", false));
                body.put("vinfoext", new JSONObject().put("title", arg(words, 4, words.length > 1 ? words[1] : "Video")));
                cmd.put("param", arg(words, 3, "NONE"));
                break;
            case "seek":
                cmd.put("param", arg(words, 1, "NONE"));
                break;
            case "hello":
                cmd.put("type", arg(words, 1, "int"));
                body.put("hstatus", new JSONObject().put("id", senderId).put("type", "PHONE")
                        .put("vip", "false"));
                break;
            default:
                break;
        }
        return sendEnvelope(new JSONObject()
                .put("h", new JSONObject().put("id", senderId).put("tx", ++tx).put("ss", session))
                .put("b", body));
    }

    /** Publishes an envelope as it is, for repeats and malformed messages. */
    public JSONObject sendEnvelope(JSONObject envelope) {
        out.println("[phone] send " + envelope);
        client.a(channel, envelope, new f() {
            @Override
            public void a(String channel, x error) {
                out.println("[phone] send failed: " + error.a());
            }
        });
        return envelope;
    }

    /** Sends each line of the input as a command until its end. */
    public void readCommands(InputStream in) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while (null != (line = reader.readLine())) {
            if (!line.trim().isEmpty()) {
                send(line);
            }
        }
    }

    public void leave() {
        client.h(channel);
    }

    private static String arg(String[] words, int index, String fallback) {
        return words.length > index ? words[index] : fallback;
    }
}
