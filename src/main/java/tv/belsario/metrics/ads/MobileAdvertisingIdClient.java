/*
 * Reads the advertising id and the limit-ad-tracking flag from Google Play Services entirely
 * through reflection, so the SDK builds and runs without that library present. Each getter does
 * its own full lookup through getAdvertisingInfo and turns any failure into the string "UNKNOWN".
 */
package tv.belsario.metrics.ads;

import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tv.belsario.util.Logger;

/**
 * class that wraps the 'AdvertisingIdClient.getAdvertisingIdInfo' method of the Google Play
 * Services architecture.
 */
public class MobileAdvertisingIdClient implements AdvertisingIdClient {

    private static final String LOG_TAG = MobileAdvertisingIdClient.class.getSimpleName();

    private Context context;

    MobileAdvertisingIdClient(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    // Checks if the Limit ad tracking option has been enabled in the phone
    @Override
    @NonNull
    public String getLimitAdTracking() {
        String isLimitAdTrackingEnabled = "UNKNOWN";
        try {
            Object adIdInfoObj = getAdvertisingInfo();
            // The flag is read by name from the returned info object; a missing class, a missing
            // method or any exception from the call lands in the catch and leaves "UNKNOWN".
            boolean limitAdTracking = (Boolean) adIdInfoObj.getClass().getMethod("isLimitAdTrackingEnabled").invoke(adIdInfoObj);
            isLimitAdTrackingEnabled = String.valueOf(limitAdTracking);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error checking isLimitAdTrackingEnabled" + e.getMessage());
        }
        Logger.d(LOG_TAG, "Limit Ad tracking = " + isLimitAdTrackingEnabled);
        return isLimitAdTrackingEnabled;
    }

    @Override
    @NonNull
    public String getAdvertisingId() {

        String advertisingId = "UNKNOWN";
        try {
            Object adIdInfoObj = getAdvertisingInfo();
            advertisingId = (String) adIdInfoObj.getClass().getMethod("getId").invoke(adIdInfoObj);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Error getting IDFA " + e.getMessage());
        }
        advertisingId = null != advertisingId ? advertisingId : "UNKNOWN";
        Logger.d(LOG_TAG, "IDFA = " + advertisingId);
        return advertisingId;
    }

    @NonNull
    private Object getAdvertisingInfo() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Because the class is resolved by name at run time, devices without Play Services fail
        // here with ClassNotFoundException instead of when this class is loaded.
        Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads" +
                ".identifier.AdvertisingIdClient");
        Method adIdInfoMethod = adIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
        // getAdvertisingIdInfo is static, so invoke ignores the receiver passed to it; exceptions
        // it throws, such as when it is called on the main thread, arrive wrapped in
        // InvocationTargetException.
        return adIdInfoMethod.invoke(adIdClientClass, context);
    }

}
