/*
 * Fallback client the factory returns for null or unrecognized platform names; both getters always
 * return "UNKNOWN" without reading any device state.
 */
package tv.belsario.metrics.ads;

import android.support.annotation.NonNull;

/**
 * Simple class for cases where the platform name is not recognized.
 */
public class UnknownAdvertisingIdClient implements AdvertisingIdClient {

    UnknownAdvertisingIdClient() {
    }

    @Override
    @NonNull
    public String getLimitAdTracking() {
        return "UNKNOWN";
    }

    @Override
    @NonNull
    public String getAdvertisingId() {
        return "UNKNOWN";
    }
}
