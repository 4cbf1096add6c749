/*
 * Both getters return non-null strings; implementations return "UNKNOWN" when a value cannot be
 * read.
 */
package tv.belsario.metrics.ads;

import android.support.annotation.NonNull;

/**
 * Base interface for a client that provides information about the advertising identifier
 * based on the platform that it is executed on.
 */
public interface AdvertisingIdClient {

    @NonNull
    String getLimitAdTracking();

    @NonNull
    String getAdvertisingId();
}
