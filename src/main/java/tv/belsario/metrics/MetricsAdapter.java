package tv.belsario.metrics;

/**
 * Defines a consistent interface to report metrics events to any arbitrary
 * backend.  Classes implementing this interface are responsible for
 * collecting, augmenting, and sending metrics events to some reporting
 * service.
 */
public interface MetricsAdapter {

    /**
     * Reports the event and performs any desired augmentation
     * @param event the event to report
     * @param properties a collection of information to report to the backend
     */
    void report(EventType event, MetricsEvent properties);

}
