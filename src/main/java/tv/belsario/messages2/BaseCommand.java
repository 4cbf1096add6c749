/*
 * Adds a channel's media state (MediaState) to the message header. The constructor turns the
 * header into a 'video' request and gives every field a non-null start: '?' for guid, empty
 * strings, an empty list and empty JSON objects. Subclasses that set only the action, such as
 * PlayCommand, PauseCommand and StopCommand, therefore get a complete request. Setters store
 * exactly what they are given, null included. Getters return the stored objects themselves, so
 * editing what getQueue, getPayload or getOptions returns changes this command.
 */
package tv.belsario.messages2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A base command carrying the media state of a channel.
 */
public class BaseCommand extends AbstractMessage implements MediaState {

    /**
     * This is '?' until set, and StartVideoCommand prints it. PlaybackDetails declares its own
     * guid, so getGuid and setGuid on PlaybackDetails and its subclasses never touch this field.
     */
    protected String guid;
    protected String channel;
    protected String language;
    protected String owner;
    protected String userId;
    /**
     * PlaybackDetails declares its own active field, so isActive and setActive there bypass this
     * one.
     */
    protected boolean active;
    /**
     * This list is shared by reference with callers of getQueue and setQueue.
     */
    protected ArrayList<Long> queue;
    protected JSONObject payload;
    protected String sessionId;
    protected String appId;
    protected String token;
    protected String metadata;
    protected JSONObject options;

    protected String referrer;
    protected String callbackUrl;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    /**
     * Default constructor-- creates an "empty" clip.
     */
    public BaseCommand() {
        // AbstractMessage's constructor runs first and sets '?' placeholders. The lines below
        // overwrite namespace and type but leave action as '?' until a subclass sets it;
        // NoopCommand, which sets nothing, keeps '?'.
        super();
        namespace = "video";
        type = "req";
        guid = "?";
        channel = "";
        language = "";
        owner = "";
        userId = "";
        active = false;
        // The queue starts empty rather than null, so callers can add to getQueue() without a null
        // check.
        queue = new ArrayList<>();
        payload = new JSONObject();
        sessionId = "";
        appId = "";
        token = "";
        metadata = "";
        options = new JSONObject();

        referrer = "";
        callbackUrl = "";
    }

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    /** {@inheritDoc} */
    @Override
    public String getGuid() {
        return guid;
    }

    /** {@inheritDoc} */
    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /** {@inheritDoc} */
    @Override
    public String getUserId() { return userId; }

    /** {@inheritDoc} */
    @Override
    public void setUserId(String userId) { this.userId = userId; }

    /** {@inheritDoc} */
    @Override
    public String getChannel() {
        return channel;
    }

    /** {@inheritDoc} */
    @Override
    public void setChannel(String channel) { this.channel = channel; }

    /** {@inheritDoc} */
    @Override
    public String getOwner() {
        return owner;
    }

    /** {@inheritDoc} */
    @Override
    public void setOwner(String owner) { this.owner = owner; }

    /** {@inheritDoc} */
    @Override
    public String getLanguage() {
        return language;
    }

    /** {@inheritDoc} */
    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isActive() {
        return active;
    }

    /** {@inheritDoc} */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /** {@inheritDoc} */
    @Override
    public ArrayList<Long> getQueue() {
        // Returns the live list, not a copy.
        return queue;
    }

    /** {@inheritDoc} */
    @Override
    public void setQueue(ArrayList<Long> queue) {
        // Keeps the caller's list as is; a null argument is stored and later returned by getQueue.
        this.queue = queue;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject getPayload() {
        return payload;
    }

    /** {@inheritDoc} */
    @Override
    public void setPayload(JSONObject payload) {
        // Stores the given object itself, so later changes the caller makes to it show up here.
        this.payload = payload;
    }

    /** {@inheritDoc} */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    /** {@inheritDoc} */
    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** {@inheritDoc} */
    @Override
    public String getAppId() {
        return appId;
    }

    /** {@inheritDoc} */
    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** {@inheritDoc} */
    @Override
    public String getToken() {
        return token;
    }

    /** {@inheritDoc} */
    @Override
    public void setToken(String token) {
        this.token = token;
    }

    /** {@inheritDoc} */
    @Override
    public String getMetadata() {
        return metadata;
    }

    /** {@inheritDoc} */
    @Override
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject getOptions() {
        return options;
    }

    /** {@inheritDoc} */
    @Override
    public void setOptions(JSONObject options) {
        this.options = options;
    }

    /** {@inheritDoc} */
    @Override
    public String getReferrer() {
        return referrer;
    }

    /** {@inheritDoc} */
    @Override
    public void setReferrer(String referrer) { this.referrer = referrer; }

    /** {@inheritDoc} */
    @Override
    public String getCallbackUrl() {
        return callbackUrl;
    }

    /** {@inheritDoc} */
    @Override
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
}
