/*
 * Routes incoming command bodies to a handler chosen by their namespace and passes outgoing
 * messages to a MessageDispatcher. Registering a handler stores it under its namespace and
 * connects the dispatcher with this router as the receiving handler, so incoming messages come
 * back through handleMessage. Unregistering removes the handler and disconnects once no namespace
 * remains. The channel namespace is never registered, and its commands are only logged.
 */
package tv.belsario.messages;

import java.util.HashMap;

import org.json.JSONObject;

import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;

public class MessageRouter implements MessageHandler {

    private final static String TAG = MessageRouter.class.getSimpleName();

    /**
     * Routes incoming messages to the handler registered for their namespace
     * and forwards outgoing messages to the message dispatcher.
     */

    private MessageDispatcher dispatcher;
    /**
     * Namespace keys match case-sensitively, while the channel namespace test ignores case;
     * registering the same namespace again replaces its handler.
     */
    private HashMap<String, MessageHandler> handlers;
    private String screenId;
    private ChannelListener.ConnectionCallback callback;

    public MessageRouter() {
        dispatcher = new MessageDispatcher();
        handlers = new HashMap<String, MessageHandler>();
    }

    public void registerHandler(String channelId, String ns,
                                MessageHandler handler, ChannelListener.ConnectionCallback callback) {

        if (ns.equalsIgnoreCase(MessageProtocol.CHANNEL))
            return;
        handlers.put(ns, handler);
        // Each registration overwrites the stored callback, so getCallback returns the one from
        // the latest call; the dispatcher's connect also runs on every registration.
        this.callback = callback;
        dispatcher.connect(channelId, this, callback);
    }

    /**
     * Unregisters the screen from the dispatcher once no namespace still has a handler.
     */
    public void unregisterHandler(String channelId, String ns) {

        if (ns.equalsIgnoreCase(MessageProtocol.CHANNEL))
            return;
        handlers.remove(ns);
        if (handlers.isEmpty())
            dispatcher.disconnect(channelId);
    }

    // INFO: invoke message dispatcher
    public void sendMessage(boolean twice, JSONObject message, ResponseListener<Boolean> listener) {

        dispatcher.sendWithRetry(twice, message, listener);

    }

    public void sendMessageAsync(JSONObject message, ResponseListener<Boolean> listener) {

        dispatcher.send(message, listener);

    }

    @Override
    public void handleMessage(JSONObject message) {
        // A null namespace, as returned when cmd or ns is missing, is logged and the message is
        // dropped.
        String ns = MessageProtocol.getCommandNs(message);
        if (ns == null) {
            Logger.info(TAG, "NS should not be null!");
            return;
        }
        if (ns.equalsIgnoreCase(MessageProtocol.CHANNEL)) {
            logChannelCommand(message);
            return;
        }

        // A namespace with no registered handler is logged at info level and the message is
        // dropped.
        MessageHandler handler = handlers.get(ns);
        if (null != handler) {
            handler.handleMessage(message);
        } else {
            Logger.info(TAG, "Shouldn't be here - unknown NS type " + ns);
        }

    }

    // Just log channel commands, no need to dispatch
    private void logChannelCommand(JSONObject message) {
        String name = MessageProtocol.getCommandName(message);
        Logger.error(TAG, "Received command in channel namespace " + name);
    }

    /**
     * Returns the callback passed with the last handler registration.
     */

    public ChannelListener.ConnectionCallback getCallback() {

        return callback;
    }
}
