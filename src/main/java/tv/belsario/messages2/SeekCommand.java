package tv.belsario.messages2;

/**
 * Seek command; the position is sent as the param.
 */
public class SeekCommand extends BaseCommand {

    long seekPosition;

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public SeekCommand(long seekPosition) {
        // The position is kept both as a long and as param text; setting one later does not change
        // the other.
        action = "seek";
        this.seekPosition = seekPosition;
        this.param = String.valueOf(seekPosition);
    }
}
