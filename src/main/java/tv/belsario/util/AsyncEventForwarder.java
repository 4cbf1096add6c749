package tv.belsario.util;

import tv.belsario.net.http.TaskRunner;

/**
 * Wraps another command so it runs through the task runner; only the delegate does the work and
 * reports to the same listener.
 */
public class AsyncEventForwarder extends RetryableCommand {
    private RetryableCommand delegate;

    public AsyncEventForwarder(RetryableCommand delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void doExecute(final ResponseListener listener) {
        // Hand the command to the task runner instead of executing it on the caller's thread
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                delegate.execute(listener);
            }
        });
    }
}
