/*
 * A video request with action 'pause'; BaseCommand's constructor runs implicitly first, so every
 * other field keeps its defaults.
 */
package tv.belsario.messages2;

/**
 * Pause command.
 */
public class PauseCommand extends BaseCommand {

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public PauseCommand() {
        action = "pause";
    }
}
