package tv.belsario.screen.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receiver for the capabilities request. In response to this request, this class
 * initiates a capabilities broadcast.
 */
public class CapabilityRequestReceiver extends BroadcastReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = CapabilityRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegates entirely to the broadcaster, so a request received before setCapabilities has
        // run sends nothing, because enabled is still false.
        CapabilityBroadcaster.sendCapabilities(context);
    }
}
