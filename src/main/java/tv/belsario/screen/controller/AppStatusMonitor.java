/*
 * Follows activity lifecycle callbacks to tell listeners when the app as a whole enters the
 * foreground or background. A counter of resumed activities drives this. The first resume reports
 * foreground. A stop with the counter at zero sets it to -1 and schedules a one-second timer,
 * which reports background only if no resume has raised the counter in the meantime. mIsForeground
 * makes each notification fire only on an actual change of state. Created activities are also kept
 * in a list so getActiveActivity can return one.
 */
package tv.belsario.screen.controller;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;

public class AppStatusMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = AppStatusMonitor.class
            .getSimpleName();

    /**
     * Copy-on-write, so a listener can add or remove listeners while a notification loop is
     * iterating.
     */
    private CopyOnWriteArrayList<AppStatusListener> mAppStatusListeners;
    /**
     * Holds activities from creation until destruction, in creation order.
     */
    private ArrayList<Activity> mCreatedActivities;
    /**
     * -1 is a sentinel meaning stopped with nothing resumed and a background check pending.
     */
    private int mResumedActivityCounter = 0;
    /**
     * True while a background timer is scheduled, so at most one is pending.
     */
    private boolean mStoppedRunnable = false;
    private boolean mIsForeground = false;

    public AppStatusMonitor() {
        mStoppedRunnable = false;
        mIsForeground = false;
        mCreatedActivities = new ArrayList<>();
        mAppStatusListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.v(LOG_TAG, "Activity created : " + activity.getLocalClassName());
        mCreatedActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.v(LOG_TAG, "Activity started : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.v(LOG_TAG, "Activity resumed : " + activity.getLocalClassName());
        // Clearing the sentinel means a resume within the delay leaves the count at 1, so the
        // pending timer's negative check fails and background is not reported.
        if (mResumedActivityCounter < 0) {
            mResumedActivityCounter = 0;
        }
        mResumedActivityCounter++;
        if (1 == mResumedActivityCounter) {
            notifyForeground();
        }
        Logger.v(LOG_TAG, "OnResume ActivityCounter= " + mResumedActivityCounter);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.v(LOG_TAG, "ActivityPaused : " + activity.getLocalClassName());
        mResumedActivityCounter--;
        Logger.v(LOG_TAG, "OnPaused ActivityCounter= " + mResumedActivityCounter);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.v(LOG_TAG, "ActivityStopped : " + activity.getLocalClassName());
        Logger.d(LOG_TAG, "ActivityStopped counter = " + mResumedActivityCounter);
        // Example: the only activity is paused (1 to 0) and then stopped, so the counter becomes
        // -1 and the check is scheduled.
        if (mResumedActivityCounter == 0) {
            mResumedActivityCounter = -1;
            if (!mStoppedRunnable) {
                mStoppedRunnable = true;

                // Report background only if no activity resumed within a second
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's thread; a still-negative counter means no activity
                        // resumed during the second.
                        if (mResumedActivityCounter < 0) {
                            notifyBackground();
                        }
                        // Reset whether or not background was reported, so the next qualifying
                        // stop can schedule another check.
                        mStoppedRunnable = false;
                        timer.cancel();
                    }
                }, 1000L);

            } else {
                Logger.d(LOG_TAG, "mStoppedRunnable is already true!");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.v(LOG_TAG, "Activity destroyed : " + activity.getLocalClassName());
        mCreatedActivities.remove(activity);
    }

    /**
     * Returns the earliest created activity still alive, not necessarily the visible one, or null
     * when none exists.
     */
    public Activity getActiveActivity() {
        if (mCreatedActivities.size() == 0) {
            Logger.v(LOG_TAG, "No created activity!");
            return null;
        } else {
            // TODO - There should be an algorithm to determine which
            // activity is the last one that's being used by the app.
            Activity activity = mCreatedActivities.get(0);
            Logger.v(LOG_TAG,
                    "Returning active activity = "
                            + activity.getLocalClassName());
            return activity;
        }
    }

    public void addListener(AppStatusListener listener) {
        mAppStatusListeners.add(listener);
    }

    public void removeListener(AppStatusListener listener) {
        mAppStatusListeners.remove(listener);
    }

    /**
     * Starts false, so the first resume reports foreground; further calls do nothing until
     * background is reported.
     */
    public void notifyForeground() {
        if (!mIsForeground) {
            mIsForeground = true;
            Logger.v(LOG_TAG, "Notifying app is in foreground!");
            for (Iterator<AppStatusListener> iterator = mAppStatusListeners.iterator(); iterator.hasNext(); ) {
                iterator.next().onForeground();
            }
        }
    }

    /**
     * No effect unless foreground was reported last, so listeners never get two background calls
     * in a row.
     */
    public void notifyBackground() {
        if (mIsForeground) {
            mIsForeground = false;
            Logger.v(LOG_TAG, "Notifying app is in background!");
            for (Iterator<AppStatusListener> iterator = mAppStatusListeners.iterator(); iterator.hasNext(); ) {
                iterator.next().onBackground();
            }
        }
    }

    public static interface AppStatusListener {
        public abstract void onForeground();

        public abstract void onBackground();
    }
}
