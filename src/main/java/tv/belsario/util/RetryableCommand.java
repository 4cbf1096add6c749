package tv.belsario.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Executes a command with retries and timeout.
 *
 * Ignores all responses once the command is cancelled or has timed out.
 */
public abstract class RetryableCommand<T> {

    //////////////////////////////////////////////////////
    // Inner classes
    //////////////////////////////////////////////////////

    public enum CommandState {

        NONE,

        // Trying
        STARTED,

        // Timeout scenario
        TIMED_OUT,

        // Closed
        FINISHED,

        // User cancellation scenario
        CANCELLED

    }

    //////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////

    protected final String tag = getClass().getSimpleName();

    /**
     * The total number of attempts, not extra ones: 1 means a single try and no retry.
     */
    private int maxRetries = 1;
    /**
     * Reset to maxRetries by every execute(); the value -1 only holds before the first run.
     */
    private int retriesLeft = -1;
    /**
     * -1 means no timer is scheduled, so the command can wait forever.
     */
    private long timeoutMs = -1;

    private CommandState state = CommandState.NONE;
    private Timer timer = null;

    //////////////////////////////////////////////////////
    // Public APIs
    //////////////////////////////////////////////////////

    public RetryableCommand<T> setRetries(int retries) {
        maxRetries = retries;
        retriesLeft = retries;
        return this;
    }

    public RetryableCommand<T> setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    protected abstract void doExecute(ResponseListener<T> responseListener);

    private void resetState() {
        retriesLeft = maxRetries;
        state = CommandState.NONE;
        cancelTimer();
    }

    private void cancelTimer() {
        if (null != timer) {
            Logger.debug(tag, "Resetting timer");
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public void execute(ResponseListener<T> clientListener) {
        attempt(clientListener, true);
    }

    /**
     * Retries pass false so the state stays STARTED and the first timer keeps running; the timeout
     * covers all attempts together, not each one.
     */
    private void attempt(final ResponseListener<T> clientListener, boolean resetCommandState) {
        if (resetCommandState) {
            // Start of a new command
            // reset retries, timer
            // reset state
            resetState();
        }

        Logger.debug(tag, "Executing command with retries=" + retriesLeft + " and timeout=" + timeoutMs);

        synchronized (this) {
            // Only a command that has not started yet gets a timer
            if (CommandState.NONE == state) {
                state = CommandState.STARTED;
                // Schedule a timer with timeoutMs
                if (timeoutMs != -1) {
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            onTimeout(clientListener);
                        }
                    };
                    timer.schedule(task, timeoutMs);
                }
            }
        }

        /*
         * Make a call out with listener, let listener handle retry logic
         */
        doExecute(new ResponseListener<T>() {
            @Override
            public void onSuccess(T data) {

                // This locks the command, as onTimeout and cancel do, so a result and a timeout
                // exclude each other.
                synchronized(RetryableCommand.this) {
                    // Ignore the result once timed out or cancelled
                    if (CommandState.TIMED_OUT == state ||
                            CommandState.CANCELLED == state) {
                        Logger.debug(tag, "Success ignored because of timeout");
                        cancelTimer();
                        return;
                    } else {
                        state = CommandState.FINISHED;
                        cancelTimer();
                    }
                }

                //Command succeeded!
                Logger.debug(tag, "Command success!");
                if(clientListener != null) {
                    clientListener.onSuccess(data);
                }
            }

            @Override
            public void onFailure(final BelsarioError error) {

                synchronized(RetryableCommand.this) {
                    // Ignore the result once timed out or cancelled
                    if (CommandState.TIMED_OUT == state ||
                            CommandState.CANCELLED == state) {
                        Logger.debug(tag, "Failure ignored because of timeout");
                        cancelTimer();
                        return;
                    }
                }

                // With retries=3 and failures every time: 2 and 1 retry, then 0 reports onFailure
                // after three attempts in all.
                retriesLeft--;

                if(retriesLeft > 0) {
                    Logger.debug(tag, "Retrying command");

                    //retry
                    attempt(clientListener, false);
                }
                else {
                    // On final failure the timer is cancelled so it cannot later report a second,
                    // timeout failure.
                    synchronized(RetryableCommand.this) {
                        cancelTimer();
                        state = CommandState.FINISHED;
                    }
                    //command failed
                    Logger.debug(tag, "Done with retries - calling onFailure");
                    if (clientListener != null) {
                        clientListener.onFailure(error);
                    }
                }
            }
        });
    }

    /**
     * Called when the timer expires; reports a timeout failure if the command
     * is still running.
     *
     * If timeout has occurred, we will never call the client listener again
     */
    private void onTimeout(final ResponseListener<T> clientListener) {

        // Only a STARTED command times out; the client then gets EXCEEDED_TIMEOUT and later
        // responses are dropped.
        synchronized(this) {
            if (CommandState.STARTED == state) {
                Logger.warn(tag, "Command timed out");
                state = CommandState.TIMED_OUT;
                if (null != clientListener) {
                    clientListener.onFailure(new BelsarioError("EXCEEDED_TIMEOUT",
                            "Command timed out"));
                }
            } else {
                Logger.debug(tag, "IGNORE: Timer expired after command finished");
            }
        }
    }

    /**
     * If cancel() is explicitly called, we never call the client listener again
     *
     * Call this by itself - you need to inform the client listener of that itself
     */
    public void cancel() {
        // Cancel sends no callback, and the timer stays running; it will find the state CANCELLED
        // and ignore the expiry.
        synchronized(this) {
            if (CommandState.STARTED == state) {
                Logger.warn(tag, "Command cancelled");
                state = CommandState.CANCELLED;
            } else {
                Logger.debug(tag, "IGNORE Cancel called after command finished");
            }
        }
    }

}
