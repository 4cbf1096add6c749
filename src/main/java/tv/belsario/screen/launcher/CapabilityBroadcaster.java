/*
 * Stores a partner ID and display name in static fields shared across calls, then broadcasts an
 * intent describing the app's playback entry point to the launcher package. setCapabilities must
 * run first in the process, because sendCapabilities does nothing until enabled is set, so any
 * earlier requests send nothing.
 */
package tv.belsario.screen.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Builds and sends the capabilities broadcast to the Amazon launcher, once capabilities
 * have been set.
 */
public class CapabilityBroadcaster {

    /**
     * Stays false until setCapabilities runs, and gates every broadcast.
     */
    public static boolean enabled = false;
    public static String partnerId = null;
    public static String displayName = null;
    public static final String GUID_KEY = "guid";

    public static void setCapabilities(Context context,
                                       String partnerId,
                                       String displayName) {
        // Set before sending so that the call below is not skipped.
        enabled = true;

        CapabilityBroadcaster.partnerId = partnerId;
        CapabilityBroadcaster.displayName = displayName;

        sendCapabilities(context);
    }

    public static void sendCapabilities(Context context) {
        if (enabled) {
            Intent intent = new Intent();
            intent.setPackage("com.amazon.tv.launcher");
            intent.setAction("com.amazon.device.CAPABILITIES");
            // The action, package and class together name the activity the launcher is told to
            // start.
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", "tv.belsario.screen.PLAY");
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", context.getPackageName());
            intent.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", "tv.belsario.screen.BelsarioActivity");
            intent.putExtra("amazon.intent.extra.PARTNER_ID", partnerId);
            intent.putExtra("amazon.intent.extra.DISPLAY_NAME", displayName);
            // Sends the key name itself, not a value.
            intent.putExtra("amazon.intent.extra.DATA_EXTRA_NAME", GUID_KEY);

            // setPackage limits delivery to the launcher package, so other apps do not receive
            // this broadcast.
            context.sendBroadcast(intent);
        }
    }
}
