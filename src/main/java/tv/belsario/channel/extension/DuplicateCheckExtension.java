/*
 * Stamps each outgoing message's route with a sequence number, a session start time and the device
 * key, and on receipt drops messages whose sequence has not advanced for their sender and session.
 * The BaseChannelExtension send and receive paths call shouldSend and shouldReceive; the session
 * fields are set on the first send, and seenMessages keeps one Route per sender as its
 * last-accepted record.
 */
package tv.belsario.channel.extension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import tv.belsario.config2.DeviceInfo;
import tv.belsario.channel.base.BaseChannel;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.messages2.Route;
import tv.belsario.util.Logger;
import tv.belsario.util.TimeFormatter;

/**
 * The duplicate extension checks whether the messages have already passed through.
 * @see tv.belsario.messages2.AbstractMessage
 */
public class DuplicateCheckExtension extends BaseChannelExtension {
    private static final String EXTENSION_NAME = "DuplicateCheckExtension";

    private int lastSequence = -1;
    private String sessionStart;
    private String sessionId;
    private HashMap<String, Route> seenMessages;

    public DuplicateCheckExtension(BaseChannel wrappedChannel) {
        super(wrappedChannel);
    }

    @Override
    protected void initialize() {
        // initialize runs from the superclass constructor, before this class's field initializers,
        // so an initializer added to this field would run afterwards and overwrite this map.
        this.seenMessages = new HashMap<String, Route>();
    }


    @Override
    protected boolean shouldSend(AbstractMessage message) {
        if (null == sessionStart) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss:SSS", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            this.sessionStart = sdf.format(Calendar.getInstance().getTime());
            this.sessionId = DeviceInfo.getDeviceKey();
        }
        message.getRoute().port = nextSequence();
        message.getRoute().destination = sessionStart;
        message.getRoute().source = sessionId;
        return true;
    }

    /**
     * Yields 0, 1, 2 and so on; once lastSequence reaches Integer.MAX_VALUE the next call returns
     * 0 again, so the port never exceeds MAX_VALUE - 1.
     */
    private int nextSequence() {
        int sequence = lastSequence;
        if (sequence == -1) {
            sequence = 0;
        }
        if (sequence == Integer.MAX_VALUE) {
            sequence = 0;
        }
        lastSequence = sequence + 1;
        return sequence;
    }

    @Override
    protected boolean shouldReceive(AbstractMessage message) {
        String source = message.getRoute().source;
        String destination = message.getRoute().destination;
        int port = message.getRoute().port;
        if (null == destination) {
            destination = "default";
        }
        Route lastMessage = seenMessages.get(source);
        if (null == lastMessage) {
            lastMessage = new Route();
            lastMessage.destination = destination;
            lastMessage.port = port;
            seenMessages.put(source, lastMessage);
            return true;
        }
        else if (!destination.equals(lastMessage.destination)) {
            // A new session from a known sender is accepted and its stored port set to 0, so any
            // later positive port in that session passes.
            lastMessage.destination = destination;
            lastMessage.port = 0;
            seenMessages.put(source, lastMessage);
            return true;
        }
        else if (port == 0) {
            lastMessage.port = 0;
            seenMessages.put(source, lastMessage);
            return true;
        }
        else if (port > lastMessage.port) {
            lastMessage.port = port;
            seenMessages.put(source, lastMessage);
            return true;
        }
        else {
            // Same session with a port not above the stored one, e.g. stored 5 and incoming 5 or
            // 3, is taken as a repeat and dropped.
            Logger.warn(TAG, String.format("%s: FILTERING message %s", TimeFormatter.truncate(EXTENSION_NAME, 32), message));
            return false;
        }
    }
}
