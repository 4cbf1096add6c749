/*
 * A video request with action 'play'; BaseCommand's constructor runs implicitly first, so every
 * other field keeps its defaults.
 */
package tv.belsario.messages2;

/**
 * Play command.
 */
public class PlayCommand extends BaseCommand {

    // *****************************************************
    //
    // LIFECYCLE
    //
    // *****************************************************

    public PlayCommand() {
        action = "play";
    }
}
