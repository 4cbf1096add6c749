package tv.belsario.messages2;

/**
 * Launch an applet on the TV
 */
public class LaunchAppletMessage extends AbstractMessage {

    public LaunchAppletMessage(String appletPayload) {
        namespace = "video";
        // The applet payload goes in param unchanged, as a single string.
        action = "launch_applet";
        type = "req";
        param = appletPayload;
    }

}
