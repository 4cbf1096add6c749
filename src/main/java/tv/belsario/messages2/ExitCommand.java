/*
 * A video request with action 'exit'; every other field keeps BaseCommand's defaults, and param
 * stays 'NONE'.
 */
package tv.belsario.messages2;

/**
 * Exit command.
 */
public class ExitCommand extends BaseCommand {

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public ExitCommand() {
        super();
        action = "exit";
    }

}
