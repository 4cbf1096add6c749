/*
 * Declares getters and setters for a channel's media state: guid, userId, sessionId, appId,
 * channel, owner, language, the active flag, a queue of Long values, a JSON payload and options,
 * token, metadata, referrer and callback URL. BaseCommand implements it with plain fields.
 * PlaybackDetails replaces the guid and active accessors with its own fields.
 */
package tv.belsario.messages2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Struct that encapsulates media state.
 */
public interface MediaState {

    // *****************************************************
    //
    // GETTERS / SETTERS
    //
    // *****************************************************

    public String getGuid();

    public void setGuid(String guid);

    public String getUserId();

    public void setUserId(String userId);

    public String getChannel();

    public void setChannel(String channel);

    public String getOwner();

    public void setOwner(String owner);

    public String getLanguage();

    public void setLanguage(String language);

    public boolean isActive();

    public void setActive(boolean active);

    /**
     * The queue is typed as ArrayList, so callers must pass that concrete class rather than any
     * List.
     */
    public ArrayList<Long> getQueue();

    public void setQueue(ArrayList<Long> queue);

    public JSONObject getPayload();

    public void setPayload(JSONObject payload);

    public String getSessionId();

    public void setSessionId(String sessionId);

    public String getAppId();

    public void setAppId(String sessionId);

    public String getToken();

    public void setToken(String token);

    public String getMetadata();

    public void setMetadata(String metadata);

    public JSONObject getOptions();

    public void setOptions(JSONObject options);

    public String getReferrer();

    public void setReferrer(String referrer);

    public String getCallbackUrl();

    public void setCallbackUrl(String callbackUrl);
}
