package tv.belsario.channel.base;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.messages2.AbstractMessage;

/**
 * A channel is an observable object that notifies its listeners of received messages.
 */
public abstract class ChannelObservable {

    /**
     * The CopyOnWriteArraySet allows multiple threads to access the collection without synchronizing
     * @see java.util.concurrent.CopyOnWriteArraySet
     */
    CopyOnWriteArraySet<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

    public interface MessageListener {
        void receive(AbstractMessage message);
    }


    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run one after another on the caller's thread; an exception from one stops the
     * later ones from being notified.
     */
    public void notifyListeners(AbstractMessage message) {
        for (MessageListener listener: listeners) {
            listener.receive(message);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

}
