/*
 * A video request whose action is 'cc_enable' or 'cc_disable', chosen by the constructor flag.
 */
package tv.belsario.messages2;

/**
 * Turn closed captioning on/off
 */
public class ClosedCaptionsCommand extends BaseCommand {

    public ClosedCaptionsCommand(boolean enabled) {
        action = enabled ? "cc_enable" : "cc_disable";
    }
}
