/*
 * Filters incoming messages before they reach this channel's listeners. It drops a hello whose
 * device name matches this device's role, ignoring case, and drops any message whose route source
 * starts with "android" or "ios"; everything else passes on to BaseChannelExtension.receive.
 */
package tv.belsario.channel.extension;

import tv.belsario.config2.DeviceInfo;
import tv.belsario.channel.base.BaseChannel;
import tv.belsario.messages2.AbstractMessage;
import tv.belsario.messages2.HelloMessage;
import tv.belsario.util.Logger;
import tv.belsario.util.TimeFormatter;

/**
 * This class extends the BaseChannelExtension and filters hello messages carrying this device's own name
 * as well as messages from Android and iOS senders.
 * @see tv.belsario.channel.extension.BaseChannelExtension
 */
public class SenderCheckExtension extends BaseChannelExtension {
    private static final String EXTENSION_NAME = "SenderCheckExtension";

    public SenderCheckExtension(BaseChannel wrappedChannel) {
        super(wrappedChannel);
    }

    @Override
    protected void initialize() {
        // Nothing to do here
    }

    @Override
    protected boolean shouldReceive(AbstractMessage message) {
        // The role from DeviceInfo is compared with the hello's device name; a hello without a
        // name skips this test and goes on to the source checks.
        String deviceName = DeviceInfo.getDeviceRole();

        if (message instanceof HelloMessage) {
            HelloMessage helloMessage = (HelloMessage)message;
            if (null != helloMessage.getDeviceName() && helloMessage.getDeviceName().equalsIgnoreCase(deviceName)) {
                Logger.warn(TAG, String.format("%s: FILTERING message %s", TimeFormatter.truncate(EXTENSION_NAME, 32), message));
                return false;
            }
        }
        // The prefix tests are case-sensitive; each rejection logs a warning here, and
        // BaseChannelExtension.receive then logs the same message again as DROP.
        if (message.getRoute().source.startsWith("android")) {
            Logger.warn(TAG, String.format("%s: FILTERING message from Android %s", TimeFormatter.truncate(EXTENSION_NAME, 32), message));
            return false;
        } else if (message.getRoute().source.startsWith("ios")) {
            Logger.warn(TAG, String.format("%s: FILTERING message from iOS %s", TimeFormatter.truncate(EXTENSION_NAME, 32), message));
            return false;
        }

        return true;
    }
}
