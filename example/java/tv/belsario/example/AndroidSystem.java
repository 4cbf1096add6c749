package tv.belsario.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What Android does for the example under Robolectric: runs the main looper on a clock that
 * follows real time, opens the activities that the app starts and closes the ones that finish.
 */
public class AndroidSystem {

    private final Application application;
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private long clock = System.nanoTime();

    public AndroidSystem(Application application) {
        this.application = application;
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** The open activity of a type, or null. */
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> controller : open) {
            if (type.isInstance(controller.get())) return type.cast(controller.get());
        }
        return null;
    }

    /** One turn: runs what is posted to the main thread, then opens and closes activities. */
    public void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        Intent started;
        while (null != (started = shadowOf(application).getNextStartedActivity())) {
            try {
                launch(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                        started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(open)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                open.remove(controller);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds or timeoutMs pass; tells whether it holds. */
    public boolean pumpUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
            Thread.sleep(20);
        }
        return true;
    }

    /** Closes every open activity. */
    public void closeAll() {
        for (ActivityController<? extends Activity> controller : open) {
            controller.pause().stop().destroy();
        }
        open.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
