/*
 * Maps a platform name to the AdvertisingIdClient that reads advertising settings on that
 * platform, and falls back to a client that reports "UNKNOWN".
 */
package tv.belsario.metrics.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Factory used to instantiate the appropriate advertising Id client.
 */
public class AdvertisingIdFactory {

    /**
     * Source-retention string annotation, so only lint checks that callers pass one of the three
     * constants; it has no effect at run time.
     */
    @StringDef(value = {PLATFORM_UNKNOWN, PLATFORM_ANDROID, PLATFORM_FIRETV})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlatformTag { }

    public static final String PLATFORM_UNKNOWN = "unknown";
    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_FIRETV = "firetv";

    /**
     * Static method to create advertising Id client instance. Return advertising Id client
     * specific to the input platform name
     */
    @NonNull
    public static AdvertisingIdClient createAdvertisingIdClient(@NonNull Context context, @PlatformTag String platform) {
        // Matching ignores case, so "FireTV" selects the Fire TV client; a null or unlisted name
        // reaches the final else.
        if (PLATFORM_ANDROID.equalsIgnoreCase(platform)) {
            return new MobileAdvertisingIdClient(context);
        } else if (PLATFORM_FIRETV.equalsIgnoreCase(platform)) {
            return new FireTvAdvertisingIdClient(context);
        } else {
            return new UnknownAdvertisingIdClient();
        }
    }
}
