package tv.belsario.channel.extension;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.channel.base.BaseChannel;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.TimeFormatter;

/**
 * Delays a send by 300 ms when it follows the previous send too closely.
 * @see tv.belsario.messages2.AbstractMessage
 */
public class SendDelayExtension extends BaseChannelExtension {
    private static final String EXTENSION_NAME = "SendDelayExtension";
    private static final int MIN_DELAY_MS = 300;

    private Date lastSendTime;

    public SendDelayExtension(BaseChannel wrappedChannel) {
        super(wrappedChannel);
    }

    /**
     * Sets the epoch month 1 (February) of 1970 so the first send always passes the 300 ms gap
     * check.
     */
    @Override
    protected void initialize() {
        Calendar c = Calendar.getInstance();
        c.set(1970, 1, 1);
        lastSendTime = c.getTime();
    }

    /**
     * Messages within 300 ms of the previous send go out on a new Timer thread 300 ms after that
     * send. The last send time moves on by 300 ms each time, so a burst of messages goes out 300 ms
     * apart rather than together. When shouldSend fails, the message is neither sent nor logged as
     * dropped.
     */
    @Override
    public void send(final AbstractMessage message, final ResponseListener<Boolean> callback) {
        if (shouldSend(message)) {
            Date now = new Date();
            if (now.getTime() - lastSendTime.getTime() > MIN_DELAY_MS) {
                super.wrappedChannel.send(message, callback);
                lastSendTime = new Date();
            }
            else {
                Logger.warn(TAG, String.format("%s: Delaying message send %s", TimeFormatter.truncate(EXTENSION_NAME, 32), message));
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SendDelayExtension.super.wrappedChannel.send(message, callback);
                        timer.cancel();
                    }
                }, lastSendTime.getTime() + MIN_DELAY_MS - now.getTime());
                lastSendTime.setTime(lastSendTime.getTime() + MIN_DELAY_MS);
            }
        }
    }

}
