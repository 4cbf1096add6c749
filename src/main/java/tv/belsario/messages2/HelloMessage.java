/*
 * The hello message: a playback report (PlaybackDetails) with action 'hello' that also carries a
 * client identity. The constructor takes the device id and name from DeviceInfo's device key and
 * role and starts acknowledged as false. Setters can replace all three. UpdateMessage reuses this
 * constructor and then changes action and type.
 */
package tv.belsario.messages2;

import tv.belsario.config2.DeviceInfo;

/**
 * Initial communication message between receiver and sender.
 */
public class HelloMessage extends PlaybackDetails
        implements ClientIdentity {

    protected String deviceId;
    protected String deviceName;
    protected boolean acknowledged;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public HelloMessage() {
        super();
        action = "hello";
        namespace = "video";
        type = "req";
        // Both strings are read once at construction, so later changes in DeviceInfo do not reach
        // an existing message.
        deviceId = DeviceInfo.getDeviceKey();
        deviceName = DeviceInfo.getDeviceRole();
        acknowledged = false;
    }

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    /** {@inheritDoc} */
    @Override
    public String getDeviceId() { return deviceId; }

    /** {@inheritDoc} */
    @Override
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    /** {@inheritDoc} */
    @Override
    public String getDeviceName() { return deviceName; }

    /** {@inheritDoc} */
    @Override
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    /** {@inheritDoc} */
    @Override
    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** {@inheritDoc} */
    @Override
    public void setAcknowledged(boolean ack) {
        acknowledged = ack;
    }

}
