/*
 * A video request with action 'start_video'. Its start position is stored and also copied into
 * param as decimal text. The no-argument form uses 0, which toString shows as 'param=0', because
 * only 'NONE' or null hide param.
 */
package tv.belsario.messages2;

/**
 * Start video command; the start position is sent as the param.
 */
public class StartVideoCommand extends BaseCommand {

    long startPosition;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public StartVideoCommand() {
        this(0);
    }

    public StartVideoCommand(long startPosition) {
        action = "start_video";
        this.startPosition = startPosition;
        this.param = String.valueOf(startPosition);
    }

    // *****************************************************
    //
    // OBJECT OVERRIDES
    //
    // *****************************************************

    @Override
    public String toString() {
        String rv = super.toString();
        // Appends BaseCommand's guid, which stays '?' unless setGuid was called.
        rv = String.format("%s guid=%s", rv, guid);
        return rv;
    }
}
