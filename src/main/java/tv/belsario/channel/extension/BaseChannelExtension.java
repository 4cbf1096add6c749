package tv.belsario.channel.extension;

import tv.belsario.messages.ChannelListener;
import tv.belsario.channel.base.BaseChannel;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.util.ResponseListener;

/**
 * The foundation of all channel extensions. This extends the base channel
 * and wraps the base channel's send connect, disconnect responses.
 *
 * Follows the Decorator pattern and also ChannelObservable Listener
 * @see tv.belsario.channel.extension.SenderCheckExtension
 */
public abstract class BaseChannelExtension extends BaseChannel {

    protected static String TAG = "BaseChannelExtension";

    // Declarations
    //=============

    protected BaseChannel wrappedChannel;
    protected String extensionName;


    // Initialization
    //===============

    public BaseChannelExtension(BaseChannel wrappedChannel) {
        super(wrappedChannel.getChannelName());
        this.extensionName = this.getClass().getSimpleName();
        this.wrappedChannel = wrappedChannel;
        wrappedChannel.addListener(this);
        this.initialize();
    }

    /**
     * Called from the constructor after the wrapped channel is set.
     */
    protected abstract void initialize();


    // Decorate connect/disconnect
    //=============================

    @Override
    public void connect(ChannelListener.ConnectionCallback callback) {
        wrappedChannel.connect(callback);
    }

    @Override
    public void disconnect() {
        wrappedChannel.disconnect();
    }


    // Decorate send
    //================
    /**
     * To be overridden in the decorator classes
     * @return true in the base implementation
     */
    protected boolean shouldSend(AbstractMessage message) {
        return true;
    }

    /**
     * Wrapped channel's send is not called when shouldSend is not true; the message is logged as dropped instead.
     *
     * Follows ChannelObservable pattern.
     * @see ChannelObservable
     */
    @Override
    public void send(AbstractMessage message, ResponseListener<Boolean> callback) {
        if (shouldSend(message)) {
            wrappedChannel.send(message, callback);
        }
        else {
            logMessage("DROP", message);
        }
    }

    /**
     * To be overridden in the decorator classes
     * @return true in the base implementation
     */
    protected boolean shouldReceive(AbstractMessage message) {
        return true;
    }

    /**
     * Logs and propagates the message to the listeners when shouldReceive is true, otherwise logs it as dropped.
     * Follows ChannelObservable pattern.
     * @see ChannelObservable
     */
    @Override
    public void receive(AbstractMessage message) {
        if (shouldReceive(message)) {
            super.receive(message);
        }
        else {
            logMessage("DROP", message);
        }
    }

    /**
     * This will reach in through all the extensions to get to the base channel.
     * @return BaseChannel
     */
    public BaseChannel getInnermostChannel() {
        if (this.wrappedChannel instanceof BaseChannelExtension) {
            return ((BaseChannelExtension)wrappedChannel).getInnermostChannel();
        }
        else {
            return this.wrappedChannel;
        }
    }

    /**
     * Delegates to the wrapped channel, so a whole chain of extensions reports the base channel's
     * name.
     */
    @Override
    public String getChannelName() {
        return this.wrappedChannel.getChannelName();
    }
}
