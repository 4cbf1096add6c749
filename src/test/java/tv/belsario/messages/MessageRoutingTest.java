/*
 * Tests the message layer directly on MessageDispatcher, PubNubSyncClient and MessageRouter with
 * no channel config fetched. Each message is an envelope with header h, holding id, tx and ss, and
 * body b built by MessageProtocol.buildCommand. The cases check that a repeated first message
 * reaches the body handler once, that subscribe and send without config each report one error, and
 * that unregistering one namespace leaves another routed.
 */
package tv.belsario.messages;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkTestSupport;
import tv.belsario.util.BelsarioError;
import tv.belsario.util.ResponseListener;

/** The message layer below the sync session, with no channel config fetched. */
@RunWith(RobolectricTestRunner.class)
public class MessageRoutingTest {

    /**
     * Filled by both the connection callback and the send listener below, so one list counts
     * failures from both paths.
     */
    private final List<BelsarioError> errors = new ArrayList<>();

    private final ChannelListener.ConnectionCallback callback = new ChannelListener.ConnectionCallback() {
        @Override public void onSubscribed() { }
        @Override public void onError(BelsarioError err) { errors.add(err); }
        @Override public void onDisconnect(BelsarioError err) { }
    };

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        // Clears the static PubNub client so each test starts without one left by an earlier test.
        SdkTestSupport.setStatic(PubNubSyncClient.class, "pubNub", null);
    }

    private static JSONObject envelope(int tx, String ns) throws JSONException {
        return new JSONObject()
                .put("h", new JSONObject().put("id", "phone-1").put("tx", tx).put("ss", "s1"))
                .put("b", MessageProtocol.buildCommand(ns, "play", "req", "NONE"));
    }

    @Test
    public void aRepeatedFirstMessageIsHandledOnce() throws Exception {
        MessageDispatcher dispatcher = new MessageDispatcher();
        List<JSONObject> bodies = new ArrayList<>();
        dispatcher.bodyHandler = bodies::add;
        dispatcher.onMessage(envelope(0, "video"));
        // Same id, tx 0 and ss as the message before, so it is expected to be dropped as a repeat.
        dispatcher.onMessage(envelope(0, "video"));
        assertEquals(1, bodies.size());
    }

    @Test
    public void withoutChannelConfigSubscribeAndSendReportFailures() {
        PubNubSyncClient client = new PubNubSyncClient();
        client.subscribe("screen-1", message -> { }, callback);
        client.sendMessage("screen-1", new JSONObject(), new ResponseListener<Boolean>() {
            @Override public void onSuccess(Boolean sent) { }
            @Override public void onFailure(BelsarioError error) { errors.add(error); }
        });
        // One error arrives through callback.onError and one through the send listener's
        // onFailure; both come back synchronously, as no looper is idled before this check.
        assertEquals(2, errors.size());
    }

    @Test
    public void unregisteringOneNamespaceKeepsTheOtherRouted() throws Exception {
        MessageRouter router = new MessageRouter();
        List<JSONObject> app = new ArrayList<>();
        router.registerHandler("screen-1", "video", body -> { }, callback);
        router.registerHandler("screen-1", "app", app::add, callback);
        router.unregisterHandler("screen-1", "video");
        ((MessageDispatcher) SdkTestSupport.getField(router, "dispatcher")).onMessage(envelope(0, "app"));
        assertEquals(1, app.size());
    }
}
