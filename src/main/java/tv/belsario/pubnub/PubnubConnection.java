/*
 * A channel endpoint that runs BaseChannel's own connect, send and disconnect handling first and
 * then forwards each call to the PubnubService singleton. It passes itself, so the service can map
 * the channel name back to this object for incoming messages. onDisconnected reports a disconnect
 * as a connection failure through the inherited connectCallback.
 */
package tv.belsario.pubnub;

import tv.belsario.channel.base.BaseChannel;
import tv.belsario.messages.ChannelListener;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

/**
 * Represents a channel connection to Pubnub.
 *
 * <p>
 * Forwards connect, send and disconnect to the {@link PubnubService}.
 * <p/>
 */
public class PubnubConnection extends BaseChannel {

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public PubnubConnection(String channel) {
        super(channel);
    }

    // *****************************************************
    //
    // BASECHANNEL FORWARDING
    //
    // *****************************************************

    @Override
    public void connect(ChannelListener.ConnectionCallback callback) {
        super.connect(callback);
        PubnubService.getInstance().subscribe(this, callback);
    }

    @Override
    public void send(final AbstractMessage message, final ResponseListener<Boolean> listener) {
        super.send(message, listener);
        PubnubService.getInstance().send(message, this, listener);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // unsubscribe drops this object from the service's channel map, so later messages on this
        // channel name are no longer delivered here.
        PubnubService.getInstance().unsubscribe(this);
    }

    public void onDisconnected() {
        // This reports GENERIC_ERROR with the text 'Disconnected'. The service's own disconnect
        // handler in subscribe reports the different text 'Disconnected from PubNub'.
        connectCallback.onConnectionFailure(BelsarioError.create("GENERIC_ERROR", "Disconnected"));
    }

}
