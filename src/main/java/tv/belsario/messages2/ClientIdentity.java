package tv.belsario.messages2;

/**
 * Used by any message that transports client identity.
 */
public interface ClientIdentity {

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    public String getDeviceId();

    /**
     * HelloMessage fills these from DeviceInfo when it is constructed.
     */
    public void setDeviceId(String id);

    public String getDeviceName();

    public void setDeviceName(String name);

    /**
     * The acknowledged flag starts false in HelloMessage.
     */
    public boolean isAcknowledged();

    public void setAcknowledged(boolean acknowledged);
}
