/*
 * A video request with action 'stop'; BaseCommand's constructor runs implicitly first, so every
 * other field keeps its defaults.
 */
package tv.belsario.messages2;

/**
 * Stop command.
 */

public class StopCommand extends BaseCommand {

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************


    public StopCommand() {
        action = "stop";
    }

}
