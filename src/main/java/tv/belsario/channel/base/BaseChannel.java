package tv.belsario.channel.base;

import tv.belsario.messages.ChannelListener;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.TimeFormatter;

/**
 * An abstract class to be used as the foundation on which all of the channel and extensions are created.
 * <p> </p>
 * This is where the connect, disconnect, send/receive logging, and receive listeners are setup.
 */
public abstract class BaseChannel extends ChannelObservable implements ChannelObservable.MessageListener {
    /**
     * Each channel instance holds one send/receive/drop logging path; subclasses change behavior
     * by overriding send and receive.
     */
    private final String TAG = "BaseChannel";

    //Declarations
    //============

    protected String channelName;
    protected ChannelListener.ConnectionCallback connectCallback;

    public String getChannelName() {
        return this.channelName;
    }


    // Initializations
    //================

    public BaseChannel(String name) {
        this.channelName = name;
    }


    // Connect/Disconnect
    //===================

    public void connect(ChannelListener.ConnectionCallback callback) {
        Logger.info(TAG, "Connecting to channel " + this.channelName);
        this.connectCallback = callback;
    }

    public void disconnect() {
        Logger.warn(TAG, "Disconnecting...");
    }


    // Send/Receive/Log
    //=================

    public void send(AbstractMessage message, ResponseListener<Boolean> callback) {
        logMessage("SEND", message);
    }

    /**
     * Accept AbstractMessage from the socket, log it, and dispatch it to the listeners
     */
    @Override
    public void receive(AbstractMessage message) {
        logMessage("RECV", message);
        notifyListeners(message);
    }

    /**
     * Pads class and channel names to 32 characters so log columns line up. "DROP" logs at warn
     * level and every other action at verbose, so dropped messages show up in normal logs.
     */
    protected void logMessage(String action, AbstractMessage message) {
        String logString = String.format(
                "%-32s %-32s",
                TimeFormatter.truncate(getClass().getSimpleName(), 32),
                TimeFormatter.truncate(getChannelName(), 32));
        if ("DROP".equals(action)) {
            Logger.warn(TAG, String.format("[%s] %s %s", action, logString, message.toString()));
        } else {
            Logger.verbose(TAG, String.format("[%s] %s %s", action, logString, message.toString()));
        }
    }
}
