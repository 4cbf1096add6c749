/*
 * Tracks whether the app is in the foreground by counting resumed activities, and keeps a list of
 * created activities for callers that need one. A resume raises the counter, and reaching one
 * announces foreground and wakes the screen. A pause lowers the counter. A stop at zero sets a -1
 * marker and schedules a one-second timer, which announces background only if nothing resumed in
 * the meantime. enterForeground and enterBackground flip the inForeground flag, so listeners hear
 * each transition once. The tracker receives events only after it is registered with
 * Application.registerActivityLifecycleCallbacks.
 */
package tv.belsario.screen.control;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.screen.analytics.AnalyticsTracker;
import tv.belsario.util.Logger;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final static String TAG = ActivityTracker.class.getSimpleName();

    /**
     * Number of resumed activities. The value -1 marks a pending background check after the last
     * stop, and onActivityResumed resets any negative value to 0 before counting.
     */
    private int activityCounter = 0;
    /**
     * Set while a background timer is scheduled, so repeated stops at count zero do not start a
     * second timer.
     */
    private boolean stoppedPending = false;
    /**
     * Guards enterForeground and enterBackground, so a call that finds the app already in that
     * state notifies nobody.
     */
    private boolean inForeground = false;

    // All app's activities
    private ArrayList<Activity> activities = null;

    /**
     * Copy-on-write list, so listeners can be added or removed while the notify loops iterate,
     * including the loop that runs on the stop timer's thread.
     */
    private CopyOnWriteArrayList<ForegroundListener> listeners = null;

    /*
     * Interface for Foreground listener
     */
    public interface ForegroundListener {

        /**
         * callback when app came to foreground
         */
        void onForeground();

        /**
         * callback when app sent to background
         */
        void onBackground();
    }

    /**
     * Constructor for activity tracker
     */
    public ActivityTracker() {
        stoppedPending = false;
        inForeground = false;
        activities = new ArrayList<>();
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.info(TAG, "Activity created : " + activity.getLocalClassName());
        // Added in creation order and removed on destroy, so index 0 is always the oldest activity
        // still alive.
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info(TAG, "Activity started : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {

        Logger.info(TAG, "Activity resumed : " + activity.getLocalClassName());

        // Clears the -1 marker left by onActivityStopped. For example, a resume within the delay
        // moves the count from -1 to 0 to 1, and the pending timer then sees a non-negative count
        // and skips background.
        if (activityCounter < 0) {
            activityCounter = 0;
        }

        activityCounter++;
        // Also reached when switching activities, because the old activity pauses first.
        // enterForeground ignores that call while already in foreground, but wakeScreen runs each
        // time.
        if (1 == activityCounter) {
            enterForeground(activity);

            PowerHelper.wakeScreen(activity);
        }

        Logger.info(TAG, "OnResume ActivityCounter= " + activityCounter);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.info(TAG, "ActivityPaused : " + activity.getLocalClassName());
        activityCounter--;
        Logger.info(TAG, "OnPaused ActivityCounter= " + activityCounter);
    }

    @Override
    public void onActivityStopped(Activity activity) {

        Logger.info(TAG, "ActivityStopped : " + activity.getLocalClassName());
        Logger.debug(TAG, "ActivityStopped counter = " + activityCounter);

        // Only a stop that follows the last pause starts the background check. A stop while
        // another activity is resumed leaves the count at one or more and does nothing.
        if (activityCounter == 0) {
            activityCounter = -1;

            if (!stoppedPending) {

                stoppedPending = true;
                // Background is reported only after 1000 ms, so an activity that resumes within
                // that second keeps the app in the foreground.
                new java.util.Timer().schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                // A count that is still negative means no resume happened during
                                // the delay. This runs on the Timer's own thread, so listeners
                                // receive onBackground off the main thread.
                                if (activityCounter < 0) {
                                    enterBackground();
                                }
                                // Cleared whether or not background was entered, so the next stop
                                // at zero can schedule a new check.
                                stoppedPending = false;
                            }
                        }, 1000);
            } else {
                Logger.debug(TAG, "stoppedPending is already true!");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info(TAG, "Activity destroyed : " + activity.getLocalClassName());
        activities.remove(activity);
    }

    /**
     * Gets oldest active activity to this tracker.
     *
     * @return oldest active activity to this tracker else null if there is no
     *         active activities
     */
    public Activity getFirstActivity() {
        Activity activity = null;

        if (activities.size() == 0) {
            Logger.info(TAG, "No created activity!");
            return null;
        }

        activity = activities.get(0);

        Logger.info(TAG, "Returning active activity = "
                + activity.getLocalClassName());
        return activity;
    }

    /**
     * Checks the launching intent for the launch extra and reports the result to analytics after
     * 2000 ms on a Timer thread. A null activity, intent or extras counts as false.
     */
    private void checkDialParam(Activity activity) {
        boolean dialParam = false;
        if (null != activity && null != activity.getIntent() && null != activity.getIntent().getExtras()) {
            Bundle res = activity.getIntent().getExtras();
            dialParam = res.containsKey("com.amazon.extra.DIAL_PARAM");
        }
        // Copied into a final local so the anonymous TimerTask can capture it.
        final boolean dialCheck = dialParam;
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        AnalyticsTracker.trackScreenLaunched(dialCheck);
                    }
                },
                2000
        );
    }

    /**
     * Add listener to activity tracker
     */
    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove listener from activity tracker
     */
    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only the false-to-true transition tracks the launch and notifies listeners.
     */
    public void enterForeground(Activity activity) {
        if (!inForeground) {
            inForeground = true;
            checkDialParam(activity);
            Logger.info(TAG, "Notifying app is in foreground!");
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    /**
     * Send background status to listeners
     */
    public void enterBackground() {
        if (inForeground) {
            inForeground = false;
            Logger.info(TAG, "Notifying app is in background!");
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }
}
