/*
 * Tests SenderPresenceMonitor's timing by writing a sender's last-heard time straight into its
 * private senderTimestamps map, and MessageDispatcher's answer to a presence warning. Backdating
 * the time lets each removeExpiredSenders call see a chosen age without waiting.
 */
package tv.belsario.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SenderPresenceTest {

    /**
     * Stores now minus msAgo, so with 45000 the next check sees a sender last heard 45 seconds
     * ago.
     */
    @SuppressWarnings("unchecked")
    private static void lastHeard(SenderPresenceMonitor monitor, String sender, long msAgo) {
        ((Map<String, Long>) SdkTestSupport.getField(monitor, "senderTimestamps"))
                .put(sender, System.currentTimeMillis() - msAgo);
    }

    @Test
    public void sendersAreWarnedAtFortyAndFiftySecondsAndDroppedAtSixty() {
        SenderPresenceMonitor monitor = new SenderPresenceMonitor();
        int[] warnings = new int[1];
        monitor.addListener(() -> warnings[0]++);
        monitor.updateSender("phone-1");

        // A sender remains, so the check returns true; a fresh sender triggers no warning.
        assertTrue(monitor.removeExpiredSenders());
        assertEquals(0, warnings[0]);
        lastHeard(monitor, "phone-1", 45000);
        // At 45 seconds the first check warns and the immediate second one does not, so each
        // threshold warns only once.
        assertTrue(monitor.removeExpiredSenders());
        assertTrue(monitor.removeExpiredSenders());
        assertEquals(1, warnings[0]);
        lastHeard(monitor, "phone-1", 55000);
        assertTrue(monitor.removeExpiredSenders());
        assertEquals(2, warnings[0]);
        lastHeard(monitor, "phone-1", 61000);
        // At 61 seconds the sender is dropped, so false comes back, with no third warning.
        assertFalse(monitor.removeExpiredSenders());
        assertEquals(2, warnings[0]);
    }

    @Test
    public void aPresenceWarningFeedsAHelloIntToTheHandler() {
        MessageDispatcher dispatcher = new MessageDispatcher();
        List<JSONObject> bodies = new ArrayList<>();
        dispatcher.bodyHandler = bodies::add;
        // A warning makes the dispatcher feed a hello command of type int to its own body handler,
        // as if it had arrived.
        dispatcher.onWarning();
        assertEquals("hello", MessageProtocol.getCommandName(bodies.get(0)));
        assertEquals("int", MessageProtocol.getCommandType(bodies.get(0)));
    }
}
