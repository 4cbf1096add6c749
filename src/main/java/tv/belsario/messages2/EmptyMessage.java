package tv.belsario.messages2;

/**
 * A dummy message that doesn't contain any content
 */
public class EmptyMessage extends AbstractMessage {

    /**
     * Leaves every AbstractMessage default in place: type, namespace and action "?", param "NONE".
     */
    public EmptyMessage() {
        /* No-Op */
    }
}
