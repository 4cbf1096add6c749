package tv.belsario.messages2;

/**
 * The same as a hello message, but with the action word "olleh" and the
 * type "upd".
 */
public class UpdateMessage extends HelloMessage {

    public UpdateMessage() {
        super();
        // Runs after the HelloMessage constructor so these values replace "hello" and "req"; the
        // device fields stay.
        action = "olleh";
        type = "upd";
    }
}
