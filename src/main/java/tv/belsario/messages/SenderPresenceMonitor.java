/*
 * Tracks when each remote sender was last heard from and drives presence warnings. updateSender
 * stamps the current time and clears the warning flags; removeExpiredSenders, which
 * MessageDispatcher calls while filtering status messages, measures each sender's age, fires
 * listener warnings at the 40 s and 50 s marks and drops senders idle for 60 s or more. The two
 * warning flags are shared by all senders, so they track the monitor as a whole rather than any
 * one sender.
 */
package tv.belsario.messages;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.config.ConfigManager;
import tv.belsario.util.Logger;

/**
 * Handles monitoring the presence of multiple senders by
 * calculating the elapsed time since the last valid message
 * from each sender has been processed.
 *
 * Senders will be considered expired after the time reaches
 * {@value #TIMEOUT_MS} ms.
 *
 * The class keeps track of {@link #senderTimestamps} per sender and
 * {@link #updateSender(String)} should be called upon receiving a message from the provided sender.
 *
 */
public class SenderPresenceMonitor {

    private static final String TAG = "SenderPresenceMonitor";

    public interface PresenceListener {
        void onWarning();
    }

    private static final long FIRST_WARNING_MS = 1000 * 40; // 40 seconds
    private static final long SECOND_WARNING_MS = 1000 * 50; // 50 seconds
    private static final long TIMEOUT_MS = 1000 * 60; // 60 seconds

    /**
     * Maps each sender id to the wall-clock millisecond time of its last message; the concurrent
     * map allows entries to be removed through its iterator during removeExpiredSenders.
     */
    private ConcurrentHashMap<String, Long> senderTimestamps = new ConcurrentHashMap<>();
    /**
     * Copy-on-write set, so notifyListeners can iterate while listeners are added or removed, and
     * adding the same listener twice keeps one entry.
     */
    private CopyOnWriteArraySet<PresenceListener> listeners = new CopyOnWriteArraySet<>();

    private boolean firstWarningSent;
    private boolean secondWarningSent;

    public void updateSender(String senderId) {
        // A message whose sender id is this device's own model is not counted as a remote sender;
        // senderId must be non-null because equals is called on it.
        if (senderId.equals(ConfigManager.getInstance().getDeviceKey())) {
            return;
        }

        long now = Calendar.getInstance().getTimeInMillis();
        Logger.v(TAG, String.format("Updating sender %s ", formatRowWithTime(senderId, now)));
        senderTimestamps.put(senderId, now);
        // Any fresh message re-arms both warnings, even when they were raised for a different
        // sender.
        resetWarnings();
    }

    public boolean removeExpiredSenders() {
        Iterator<Map.Entry<String, Long>> iterator = senderTimestamps.entrySet().iterator();
        long now = Calendar.getInstance().getTimeInMillis();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> pair = iterator.next();
            long timestamp = pair.getValue();
            long elapsed = now - timestamp;

            if (shouldWarn(elapsed)) {
                notifyListeners();
            }

            // The warning check runs before removal, so a sender at exactly 60 s can still raise a
            // pending warning on its last pass.
            if (elapsed >= TIMEOUT_MS) {
                Logger.v(TAG, String.format("Removing sender %s ", pair.getKey()));
                iterator.remove();
            }
        }

        // True means at least one remote sender is still within the 60 s window after pruning.
        return !senderTimestamps.isEmpty();
    }

    /**
     * Each call raises at most one warning: a first check at 55 s sets only the first flag and
     * returns true, and the next check with elapsed still at least 50 s sets the second flag. Both
     * flags stay set until resetWarnings.
     */
    private boolean shouldWarn(long elapsed) {

        if (elapsed >= FIRST_WARNING_MS && !firstWarningSent) {
            firstWarningSent = true;
            return true;
        }

        if (elapsed >= SECOND_WARNING_MS && !secondWarningSent) {
            secondWarningSent = true;
            return true;
        }

        return false;
    }

    private void resetWarnings() {
        firstWarningSent = false;
        secondWarningSent = false;
    }

    public void addListener(PresenceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PresenceListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        Logger.v(TAG, String.format("Notifying warning check listeners: %s %s", firstWarningSent, secondWarningSent));
        for (PresenceListener listener : listeners) {
            listener.onWarning();
        }
    }

    @Override
    public String toString() {
        Iterator<Map.Entry<String, Long>> iterator = senderTimestamps.entrySet().iterator();
        long now = Calendar.getInstance().getTimeInMillis();

        StringBuilder builder = new StringBuilder();

        builder.append("\n-------------------------------------------------------------\n");
        builder.append("* " + formatRow("Sender ID", "Elapsed time" + "\n"));
        builder.append("-------------------------------------------------------------\n");

        while (iterator.hasNext()) {
            Map.Entry<String, Long> pair = iterator.next();
            long timestamp = pair.getValue();
            long elapsed = now - timestamp;

            // Elapsed time is shown in whole seconds by integer division, so 45678 ms prints as
            // 45.
            builder.append("* " + formatRow(pair.getKey(), elapsed / 1000 + "\n"));
        }

        builder.append("-------------------------------------------------------------\n");
        return builder.toString();
    }

    private String formatRowWithTime(String sender, long now) {
        return formatRow(sender, String.valueOf(now));
    }

    private String formatRow(String sender, String time) {
        // Sender ids are right-aligned in a 16-character column; longer ids are not cut.
        return String.format("%16s %s", sender, time);
    }
    
}
