/*
 * Gives the Robolectric tests reflective access to private and static SDK fields, runs the local
 * config service whose address reaches the SDK through a system property, and drops the SDK
 * singletons between tests. waitFor drives the main looper by hand, because work posted there only
 * runs when a test idles it. Every reflective failure becomes an AssertionError, so a renamed
 * field fails the test at once.
 */
package tv.belsario;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import tv.belsario.config.ConfigManager;
import tv.belsario.config2.ConfigFetcher;
import tv.belsario.screen.analytics.AnalyticsTracker;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry;
import tv.belsario.screen.ssdp.SsdpScanner;
import tv.belsario.stubs.ConfigService;

/** Test helpers: fresh SDK singletons, and waiting while the main looper runs. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * The field must be static, since null is passed as the instance; getDeclaredField finds only
     * fields declared on type itself, not inherited ones.
     */
    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks the field up on target's runtime class, so a field declared in a superclass is not
     * found and the test ends with an AssertionError; setField below works the same way.
     */
    public static Object getField(Object target, String field) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the config service stand-in and points the SDK at it. */
    public static ConfigService startConfigService() {
        try {
            // Serves files from stubs/config, resolved against the working directory, and logs to
            // standard output.
            ConfigService service = new ConfigService(Paths.get("stubs/config"), System.out);
            // Set only after the service is up so url() carries its real address;
            // stopConfigService clears it so one test's address does not carry into the next.
            System.setProperty(ConfigFetcher.SERVICE_URL_PROPERTY, service.url());
            return service;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void stopConfigService(ConfigService service) {
        service.stop();
        System.clearProperty(ConfigFetcher.SERVICE_URL_PROPERTY);
    }

    /** Drops the SDK's singletons, stopping a discovery scan that is still running. */
    public static void resetSdk() {
        ScreenDeviceRegistry registry = ScreenDeviceRegistry.getInstance();
        // The scanner is read before the singletons are dropped, because once sInstance is null a
        // running scan could no longer be reached to stop it.
        SsdpScanner scanner = (SsdpScanner) getField(registry, "mSsdpScanner");
        if (null != scanner) {
            scanner.stopScan();
        }
        ScreenController.releaseInstance();
        setStatic(Belsario.class, "instance", null);
        setStatic(ScreenDeviceRegistry.class, "sInstance", null);
        ConfigManager.reset();
        AnalyticsTracker.disable();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is tested before the deadline, so a condition already true returns at once
        // even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Runs the tasks already queued on the main looper; the 20 ms sleep after it gives
            // background threads time to post more work before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
