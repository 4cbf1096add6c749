/*
 * Declares the header every message carries: type, namespace, action, a single param, detail and a
 * Route. AbstractMessage implements it with plain fields and prints them in toString.
 */
package tv.belsario.messages2;

/**
 * General messages for communication between remote and TV.
 */
public interface RemoteMessage {

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    public String getType();

    public void setType(String type);

    public String getNamespace();

    public void setNamespace(String namespace);

    public String getAction();

    public void setAction(String action);

    public String getParam();

    public void setParam(String param);

    public String getDetail();

    public void setDetail(String detail);

    public Route getRoute();

    public void setRoute(Route route);
}
