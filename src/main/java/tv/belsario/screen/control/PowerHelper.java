/*
 * Wakes the display and asks an attached TV to switch on over HDMI-CEC, using system services
 * reached by reflection. turnOnTvViaCec tries two service-name and manager-interface pairs in
 * order and stops at the first one that sends the one-touch command. sendOneTouchPlay looks up the
 * named binder through ServiceManager and wraps it with the interface's Stub.asInterface. It then
 * invokes the send method and turns any reflection failure into a false result. wakeScreen briefly
 * takes a wake lock that forces the screen on.
 */
package tv.belsario.screen.control;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.util.Logger;

public class PowerHelper {
    private static final String TAG = PowerHelper.class.getSimpleName();

    /**
     * Hidden platform class whose static getService(String) returns a system service binder by
     * name, which is why it is reached by reflection.
     */
    private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";
    /**
     * First pair tried, used together with SETTINGS_INTERFACE.
     */
    private static final String AUDIO_VIDEO_SERVICE = "amazon_audio_video";
    private static final String SETTINGS_INTERFACE = "com.amazon.device.settings.IAmazonSystemSettingsManager";
    /**
     * Fallback pair, tried only when the first pair returns false.
     */
    private static final String HDMI_SERVICE_NAME = "AmazonHdmiService";
    private static final String HDMI_INTERFACE = "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

    public static final void turnOnTvViaCec() {
        // If the first service's classes are absent, loadClass throws, the catch returns false,
        // and the second pair is tried.
        if (sendOneTouchPlay(AUDIO_VIDEO_SERVICE, SETTINGS_INTERFACE)) {
            return;
        } else if (sendOneTouchPlay(HDMI_SERVICE_NAME, HDMI_INTERFACE)) {
            return;
        } else {
            Logger.info(TAG, "Could not turn on TV using CEC");
        }
    }

    private static boolean sendOneTouchPlay(String serviceName, String managerName) {
        // Stays false unless the send call completes. Any exception, including a missing class or
        // method, is logged and yields false.
        boolean ret = false;

        try {
            Class<?> serviceManager = ClassLoader.getSystemClassLoader().loadClass(
                    SERVICE_MANAGER_CLASS);
            Class<?> amazonSystemSettingsManager = ClassLoader.getSystemClassLoader()
                    .loadClass(managerName);
            // The nested Stub class supplies the static asInterface(IBinder) that turns a raw
            // binder into a callable manager object.
            Class<?> stub = ClassLoader.getSystemClassLoader().loadClass(
                    managerName + "$Stub");

            if (serviceManager == null || amazonSystemSettingsManager == null
                    || stub == null) {
                return ret;
            }

            Method getService = serviceManager.getMethod("getService", String.class);
            Method sendAsynchronousCECOneTouchCmd = amazonSystemSettingsManager
                    .getMethod("sendAsynchronousCECOneTouchCmd");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);

            if (getService != null && asInterface != null
                    && sendAsynchronousCECOneTouchCmd != null) {
                // Both methods are static, so the receiver argument is null.
                IBinder binder = (IBinder) getService.invoke(null, serviceName);
                Object amazonSystemSettingsManagerObj = asInterface
                        .invoke(null, binder);

                // asInterface can return null, for example for a null binder, and then nothing is
                // sent and the result stays false.
                if (amazonSystemSettingsManagerObj != null) {
                    Logger.debug(TAG, "Sending One Touch Playback command to the TV");

                    sendAsynchronousCECOneTouchCmd.invoke(
                            amazonSystemSettingsManagerObj);

                    ret = true;
                }
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "Exception when trying to turn on TV using CEC " + ex.toString());
        }

        return ret;
    }

    public static void wakeScreen(Context context) {

        if (null != context && null != context.getApplicationContext()) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

            if (null != powerManager){
                // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, rather than
                // only keeping an already lit screen on.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "tv.belsario.sync");

                // The acquire itself wakes the screen, so the lock is released right away. The 500
                // ms timeout caps how long it can be held.
                wakeLock.acquire(500);
                wakeLock.release();
            }
        }
    }
}
