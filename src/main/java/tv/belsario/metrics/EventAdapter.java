/*
 * Chooses one concrete reporter once, at construction: AndroidMetrics when isMobile is true and
 * FireTvMetrics otherwise. Every report is forwarded to that reporter. Reports are queued on
 * TaskRunner rather than run in the caller, so report returns before the event is enriched,
 * filtered or sent.
 */
package tv.belsario.metrics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.metrics.base.AndroidMetrics;
import tv.belsario.metrics.base.FireTvMetrics;
import tv.belsario.net.http.TaskRunner;

/**
 * Wraps an underlying metrics implementation to support both
 * Android Mobile and Fire TV products.
 */
public class EventAdapter implements MetricsAdapter {

    @NonNull
    private final MetricsAdapter reporter;

    public EventAdapter(@NonNull Context appContext, @NonNull ConfigManager sdkContext, @Nullable JSONObject customProperties, boolean isMobile) {

        this.reporter = createReporter(appContext, sdkContext, customProperties, isMobile);
    }

    @NonNull
    private MetricsAdapter createReporter(@NonNull Context appContext, @NonNull ConfigManager sdkContext, @Nullable JSONObject customProperties, boolean isMobile) {

        if (isMobile) {
            return new AndroidMetrics(appContext, sdkContext, customProperties);
        } else {
            return new FireTvMetrics(appContext, sdkContext, customProperties);
        }
    }

    @Override
    public void report(final EventType name, final MetricsEvent properties) {

        // Hand the report to the task runner
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                reporter.report(name, properties);
            }
        });
    }
}
