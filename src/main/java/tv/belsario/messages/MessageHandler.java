/*
 * Receives message bodies after MessageDispatcher has unwrapped and deduplicated them.
 */
package tv.belsario.messages;

import org.json.JSONObject;

/**
 * Base interface for an object that will receive messages and processes them.
 */
public interface MessageHandler {

    void handleMessage(JSONObject message);

}
