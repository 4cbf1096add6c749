package tv.belsario.net.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the SDK's background work. execute runs tasks one at a time in the order given, so the
 * phone's commands reach the player in order; submit runs each task at once on a pool that grows
 * as needed, as SSDP receivers block for as long as a scan runs. post runs on the main thread.
 */
public class TaskRunner {

    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        serial.execute(task);
    }

    public static Future<?> submit(Runnable task) {
        return pool.submit(task);
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
