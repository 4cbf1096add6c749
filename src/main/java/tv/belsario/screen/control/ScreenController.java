/*
 * Singleton that activates the screen SDK only when three conditions hold: LAN connected,
 * configuration fetched and sync channel connected. Once active, it drives video playback and
 * status reporting. init resets state, creates the sync session, registers the activity tracker
 * and a connectivity receiver, and evaluates the current LAN state. Every condition change funnels
 * into processOn or processOff. processOn advances one step per call: fetch config, then start
 * sync, then attach this controller as the base adapter's volume, ad and video listener.
 * processOff detaches those listeners and restarts sync a bounded number of times.
 * setSelectedVideo starts a timer that polls playback status every 750 ms into the shared
 * VideoSession and sends it over the sync channel. clearSelectedVideo sends a final interrupted
 * status, stops polling and starts any video that startVideo queued.
 */
package tv.belsario.screen.control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.ConfigManager;
import tv.belsario.config.Environment;
import tv.belsario.config.SdkStatus;
import tv.belsario.config2.DeviceInfo;
import tv.belsario.net.http.TaskRunner;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.ssdp.ScreenDeviceRegistry;
import tv.belsario.screen.analytics.AnalyticsTracker;
import tv.belsario.screen.analytics.PlaybackMonitor;
import tv.belsario.screen.sync.SyncSession;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

/*
* ScreenController acts as the source of truth for the state (activity, video)
* */
public class ScreenController implements ActivityTracker.ForegroundListener, IAdStatusListener,
        IVideoStatusListener, IVolumeStatusListener {

    private final static String TAG = ScreenController.class.getSimpleName();

    /**
     * Minimum forward seek offset on older platform versions
     */
    private static final int SEEK_OFFSET_MS = 60000;

    /**
     * This is the periodic polling interval to check status
     */
    private static final int POLL_INTERVAL_MS = 750;

    /**
     * Held only by onAdCompleted while it clears session.adPlaying.
     */
    private final Object lock = new Object();

    //
    // Static instance
    public static ScreenController instance = null;

    /**
     * Set in init and used by registerConnectivityReceiver and shutdown, so init must run before
     * either.
     */
    public Context context = null;
    public ActivityTracker activityTracker;
    /**
     * Created in init and set to null by shutdown. processOn and processOff call startSync on it
     * directly, so they need init to have run first.
     */
    public SyncSession syncChannel;
    /**
     * Replaced on each setSelectedVideo and scheduled on the same timer as the status poll. The
     * poll feeds it statuses and ad views.
     */
    private PlaybackMonitor metricsTracker = null;

    /**
     * True only after processOn sees LAN, config and sync all in place. Every processOff clears
     * it.
     */
    private boolean sdkActive;
    private boolean lanConnected;
    private boolean configFetched;
    private boolean syncConnected;
    /**
     * Mirrors the tracker's foreground and background notifications. Repeats are ignored.
     */
    private boolean appInForeground;

    /**
     * Shared with the polling task and the adapter callbacks, which read and write its fields.
     */
    public VideoSession session = null;

    // The host's home screen activity, set by ScreenInitializer for BelsarioActivity
    public String mHomeScreenActivity;

    // Polling-based
    private Timer timer = null;
    private int pollCount = 0;
    /**
     * Makes trackAdView run at most once per ad. setSelectedVideo and onAdStart reset it.
     */
    private boolean adDurationSent = false;

    // Sync state
    private int connectAttempts = 0;
    /**
     * Upper bound on sync restarts made by processOff. processOn resets the attempt count to 0, so
     * with the default of 10, at most ten restarts happen between two processOn calls.
     */
    private int maxConnectAttempts = 10;

    private BroadcastReceiver connectivityReceiver;

    //
    // Returns a new instance of Screen SDK
    //
    private ScreenController() {
        // The session exists from construction, so init can reset it right away.
        session = new VideoSession();
    }

    //
    // Returns the shared instance of Screen SDK, creating it if needed
    //
    public static ScreenController getInstance() {
        // Created on first use. After releaseInstance clears it, the next call builds a fresh
        // controller that must be initialized again.
        if (null == instance) {
            instance = new ScreenController();
            Logger.debug(TAG, "New instance of Screen Controller created");
        }

        return instance;
    }

    //
    // Initialize the SDK
    // application: the app; appId: the app id; belsarioOptions: SDK options
    //
    public void init(@NonNull Application application, @NonNull String appId, @NonNull BelsarioOptions belsarioOptions) {
        Logger.info(TAG, "In Screen Controller init");

        // Reset video session
        session.resetAll();

        // All gating flags start false, so the SDK stays inactive until processOn completes the
        // whole chain again.
        sdkActive = false;
        lanConnected = false;
        configFetched = false;
        syncConnected = false;
        appInForeground = false;

        // App context
        context = application.getApplicationContext();

        // Sync channel
        syncChannel = new SyncSession(belsarioOptions.useDeviceIPSyncChannel());

        // Turn on TV via CEC
        PowerHelper.turnOnTvViaCec();

        //Setup the URL mode
        Environment environment = (belsarioOptions.isProduction()) ? Environment.PRODUCTION : Environment.STAGING;

        // The configuration fetch is left to processOn, which runs once LAN is up.
        Logger.info(TAG, "Initializing config manager without fetch with URLMode=" + environment);

        ConfigManager.getInstance().initializeWithMode(context,
                appId,
                false,
                false,
                environment // URL mode
        );

        AnalyticsTracker.init(application, belsarioOptions.getCustomMetricsAttributes());

        // Activity tracker
        registerActivityTracker(application);

        // Network connectivity
        registerConnectivityReceiver();

        // Process LAN state at start-up
        if (DeviceInfo.isNetworkConnected())
            onLanConnected();
        else
            onLanDisconnected();

        ScreenDeviceRegistry.getInstance().init();
    }

    //
    // Release resources held by the controller
    //
    public void shutdown() {

        // Cancelling the timer stops both the status poll and the metrics task scheduled by
        // setSelectedVideo.
        if(null != timer) {
            timer.cancel();
        }

        // Set to null after stopping, so later code that checks syncChannel for null skips
        // sending.
        if (null != syncChannel) {
            syncChannel.stopSync();
            syncChannel = null;
        }

        // reset config manager
        ConfigManager.reset();

        // Detaches this controller from the tracker before the tracker's lifecycle callbacks are
        // unregistered.
        if (null != activityTracker) {
            activityTracker.removeListener(this);
            ((Application) context).unregisterActivityLifecycleCallbacks(activityTracker);
        }

        //connectivity receiver
        if(null != context && null != connectivityReceiver) {
            // Only the receiver that init registered is unregistered.
            context.unregisterReceiver(connectivityReceiver);
        }
    }

    /* ----- Activity Lifecycle Handling ----- */

    private void registerActivityTracker(@NonNull Application application) {
        // A new tracker is made on each init, and shutdown detaches that same instance.
        activityTracker = new ActivityTracker();
        activityTracker.addListener(this);
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public void onForeground() {

        // Only a real change updates the flag. Foreground triggers nothing else here.
        if (appInForeground) return;

        Logger.debug(TAG, "App in foreground");

        appInForeground = true;
    }


    @Override
    public void onBackground() {

        if (!appInForeground) return;

        Logger.debug(TAG, "App in background");

        appInForeground = false;

        // The background transition is the only one forwarded to the sync session.
        if (null != syncChannel) {
            syncChannel.onAppInBackground();
        }
    }

    /* ------ Connectivity Handling ------ */

    private void registerConnectivityReceiver() {
        // Each connectivity broadcast rechecks the network. The LAN handlers compare against
        // lanConnected, so broadcasts that do not change the connected state are no-ops.
        connectivityReceiver = new ConnectivityReceiver();
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceInfo.isNetworkConnected())
                onLanConnected();
            else
                onLanDisconnected();
        }
    }

    private void onLanConnected() {
        // Repeat connect events are ignored, so processOn runs once per LAN up transition.
        if (lanConnected) {
            return;
        }

        Logger.info(TAG, "LAN connected");

        lanConnected = true;

        // With LAN up and no config yet, this starts the config fetch.
        processOn();
    }

    private void onLanDisconnected() {
        if (!lanConnected) {
            return;
        }

        Logger.info(TAG, "LAN disconnected");

        lanConnected = false;

        // With LAN down, processOff also drops configFetched and syncConnected, so the next
        // connect repeats the fetch.
        processOff();
    }

    /* ------ Fetch Config / Sync Handling ----- */

    public void onSyncConnected() {
        // Ignores repeats. With LAN and config already in place, this call finishes activation.
        if (syncConnected) {
            return;
        }

        Logger.info(TAG, "SYNC connected");

        syncConnected = true;

        processOn();
    }

    public void onSyncDisconnected() {
        if (!syncConnected) {
            return;
        }

        Logger.info(TAG, "SYNC disconnected");

        syncConnected = false;

        // With config still fetched, processOff restarts sync and counts the attempt.
        processOff();
    }

    /**
     * Each call takes one step. A typical run is: LAN connect, then fetch, then on success
     * processOn again, then startSync, then onSyncConnected, then processOn again, which activates
     * the SDK.
     */
    public void processOn() {
        Logger.info(TAG, "In ProcessOnEvent" +
                " LAN=" + lanConnected +
                " Config=" + configFetched +
                " Sync=" + syncConnected);

        // Every on-event restores the full sync retry budget used by processOff.
        connectAttempts = 0;

        if (!lanConnected) {
            Logger.warn(TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
            return;
        }

        // On failure, processOff finds configFetched false and returns without restarting sync, so
        // the chain waits for the next on-event.
        if (lanConnected && !configFetched) {

            Logger.debug(TAG, "Fetching config ...");

            ConfigManager.getInstance().fetchConfigInfo(new ResponseListener<SdkStatus>() {

                @Override
                public void onSuccess(SdkStatus response) {
                    Logger.debug(TAG, "Successfully fetched config.");

                    // Set the flag to true
                    configFetched = true;

                    // Enable metrics
                    Logger.debug(TAG, "Enabling metrics adapter ...");
                    AnalyticsTracker.enable();

                    processOn();
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.debug(TAG, "Failed fetching config");

                    configFetched = false;

                    processOff();
                }
            });

            // Returns early because the fetch result re-enters processOn or processOff through the
            // listener.
            return;
        }

        if (lanConnected && configFetched && !syncConnected) {

            Logger.info(TAG, "Connecting to sync ...");

            // Success arrives later through onSyncConnected. This call does nothing more.
            syncChannel.startSync();

            return;
        }

        if (lanConnected && configFetched && syncConnected) {
            Logger.info(TAG, "Activating SDK ...");

            // Registering as listener makes the base adapter deliver volume, ad and video
            // callbacks to this controller.
            sdkActive = true;

            // Start providing status update via listeners
            Belsario.getInstance().getBaseAdapter().setVolumeStatusListener(this);
            Belsario.getInstance().getBaseAdapter().setAdStatusListener(this);
            Belsario.getInstance().getBaseAdapter().setVideoStatusListener(this);
        }
    }


    /**
     * Runs on every off-event and decides how far back to fall. No LAN clears config and sync. No
     * config clears sync and stops. Config present but sync down restarts sync while attempts
     * remain.
     */
    public void processOff() {

        // Stop providing volume / ad / video updates
        Belsario.getInstance().getBaseAdapter().setVolumeStatusListener(null);
        Belsario.getInstance().getBaseAdapter().setAdStatusListener(null);
        Belsario.getInstance().getBaseAdapter().setVideoStatusListener(null);

        sdkActive = false;

        // Losing LAN invalidates config and sync together, so reconnecting repeats the full chain.
        if (!lanConnected) {
            Logger.info(TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");

            configFetched = false;
            syncConnected = false;
        }

        if (!configFetched) {
            Logger.info(TAG, "Disabling Belsario Screen SDK (config not fetched)!");

            syncConnected = false;

            return;
        }

        if (!syncConnected && (connectAttempts < maxConnectAttempts)) {
            Logger.info(TAG, "OnProcessOFF Connecting to sync again");

            syncChannel.startSync();

            connectAttempts++;
        }
    }

    /**
     * Check if SDK is fully initialized and running or not.
     */
    public boolean isSdkActive() {
        return sdkActive;
    }

    /* ---- Video Session Handling ---- */

    public void setSelectedVideo(VideoInfo info) {
        Logger.info(TAG, "\nIn setSelectedVideo " + info);

        // A new video may report its own ad duration once.
        adDurationSent = false;

        pollCount = 0;

        // set video in polling mode
        session.setVideoInfo(info);

        // The previous timer is cancelled with both of its tasks, so only the new video is polled.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        // Initialize the metrics-tracker with the video info
        metricsTracker = new PlaybackMonitor(info);

        // Metrics start after 1 ms and repeat every 500 ms. The status poll starts at once at a
        // fixed rate of 750 ms. Both tasks run on this Timer's single thread.
        timer.schedule(metricsTracker, 1, 500);
        timer.scheduleAtFixedRate(new StatusPollTask(), 0, POLL_INTERVAL_MS);
    }

    public void clearSelectedVideo() {
        Logger.info(TAG, "\nIn clearSelectedVideo ");

        // A sign-off is sent only while a status exists, which is from setSelectedVideo until the
        // session is reset.
        if (null != session.getVideoStatus()) {

            // First set status to interrupted
            VideoStatus vStatus = new VideoStatus(session.getVideoStatus());
            // A copy is marked INTERRUPTED and passed through updateStatus. The status then sent
            // is read back from the session, not taken from this local copy.
            vStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;

            session.updateStatus(vStatus);

            // Send latest status over the sync channel
            vStatus = session.getVideoStatus();
            VideoInfo vInfo = session.getVideoInfo();

            Logger.debug(TAG, "Sending sign off message " + vStatus.toString());

            if (null != syncChannel) {
                // A ZOMBIED status is not sent.
                if (vStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED) {
                    syncChannel.sendStatus(vInfo, vStatus, null, new ResponseListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean response) {
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                        }
                    });
                }
            }
        }

        if (null != timer) {
            timer.cancel();
            timer = null;
        }

        // Clears the current video only. The pending video survives for the switch below.
        session.resetVideoInfo();

        // Switch to the pending video
        if (null != session.pendingVideo) {
            Logger.verbose(TAG, "Switching to next video");
            // The reset above makes hasVideo false, so startVideo goes straight to the app
            // adapter. The pending info is copied before resetPendingVideo clears it.
            startVideo(session.pendingVideo.copy(), session.pendingPosition);
            session.resetPendingVideo();
        }
    }

    /* ---- Periodic Status Update ----- */

    private final class StatusPollTask extends TimerTask {

        @Override
        public void run() {
            VideoStatus videoStatus = null;
            AdStatus adStatus = null;

            // No need to report the status when the video is not present
            if (null == session.getVideoStatus()) {
                return;
            }

            // If Ad is playing then ad status is collected from the base adapter
            if (session.adPlaying) {
                // During an ad, the last stored video status is copied and marked PAUSED_BY_AD, so
                // position and duration stay as last polled. The ad's own progress comes from the
                // base adapter.
                videoStatus = new VideoStatus(session.getVideoStatus());
                videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;

                adStatus = Belsario.getInstance().getBaseAdapter().getAdStatus();

                // A null ad status becomes an empty one, so the sync message always carries ad
                // data. The first non-null status for each ad reports its GUID and duration to
                // metrics once.
                if (null == adStatus) {
                    adStatus = new AdStatus();
                } else if (!adDurationSent) {
                    adDurationSent = true;
                    long duration = adStatus.mDuration;
                    String guid = adStatus.mGUID;
                    if (null != metricsTracker) {
                        metricsTracker.trackAdView(guid, duration);
                    }
                }

                Logger.info(TAG, "[AD STATUS] " + videoStatus.mDuration + " " + videoStatus.mPosition);
            } else if (session.videoActive) {
                // getVideoStatus can return null when the adapter has no status. Then nothing is
                // stored or sent on this tick.
                videoStatus = getVideoStatus();
            }

            if (null != videoStatus) {
                session.updateStatus(videoStatus);
                VideoStatus actualStatus = new VideoStatus(session.getVideoStatus());

                // A ZOMBIED state, found after sanitizing, removes the video adapter and skips
                // sending for this tick.
                if (actualStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
                    Belsario.getInstance().removeVideoAdapter();
                    return;
                }

                if (null != syncChannel) {
                    syncChannel.sendStatus(session.getVideoInfo(), actualStatus, adStatus, new ResponseListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean response) {
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                        }
                    });

                    // Status updates for metrics collection
                    if (null != metricsTracker) {
                        // Metrics get the status only when a sync channel exists, because this
                        // call sits inside that check.
                        metricsTracker.setVideoStatus(videoStatus);
                    }
                }
            }
        }
    }

    /* ----- Video Finished Listener ----- */

    @Override
    public void onLoadEvent() {
        Logger.info(TAG, "In onLoadEvent");
        // Data will sync in polling mode
    }

    @Override
    public void onBufferingEvent() {
        Logger.info(TAG, "In onBufferingEvent");
        // Data will sync in polling mode
    }

    @Override
    public void onPausedEvent() {
        Logger.info(TAG, "In onPausedEvent");
        // Data will sync in polling mode
    }

    /**
     * Finish and failure only log. State changes reach the session through polling.
     */
    @Override
    public void onFinishedEvent() {
        Logger.info(TAG, "In onFinishedEvent");
    }

    @Override
    public void onFailedEvent() {
        Logger.info(TAG, "In onFailedEvent");
    }

    /* ----- Ad Status Listener ----- */

    @Override
    public void onAdPodStart() {
        Logger.info(TAG, "In onAdPodStart");
        // Both ad flags are passed to the sanitizer on each updateStatus.
        session.adPodActive = true;

        // Data will sync in polling mode
    }

    @Override
    public void onAdPodEnd() {
        Logger.info(TAG, "In onAdPodEnd");
        session.adPodActive = false;

        // Data will sync in polling mode
    }

    @Override
    public void onAdStart(String adId) {
        Logger.info(TAG, "In onStart");
        // The next poll switches to ad reporting. Clearing adDurationSent lets this ad's duration
        // be tracked.
        session.adPlaying = true;
        adDurationSent = false;
    }

    @Override
    public void onAdFirstQuartile() {

    }

    @Override
    public void onAdMidPoint() {

    }

    @Override
    public void onAdThirdQuartile() {

    }

    @Override
    public void onAdCompleted() {
        Logger.info(TAG, "In onComplete");
        synchronized (lock) {
            session.adPlaying = false;
        }
    }

    /* ----- Volume Status Listener ----- */

    @Override
    public void onVolumeChanged(float volume) {
        Logger.info(TAG, "In onVolumeChange");
        // Data will sync in polling mode
    }

    public void onIdle() {
    }

    /* ----- Public control APIs ----- */

    /**
     * Starts the given video through the app adapter
     *
     * @param info
     * @param pos
     */
    public void startVideo(final VideoInfo info, final int pos) {
        Logger.info(TAG, "In start " + info);

        // Without an app adapter nothing starts, and no pending video is queued.
        if (null == Belsario.getInstance().getAppAdapter()) {
            Logger.warn(TAG, "Ignoring start, app adapter is not set!");
            return;
        }

        // Video is in playing mode
        if (session.hasVideo()) {

            // And is requested to be played again
            if (session.getVideoInfo().equals(info)) {
                Logger.warn(TAG, "Ignoring start, same video is already playing");
                return;
            }

            Logger.debug(TAG, "Stopping current video before switching to a new one");

            // Queues the new video and stops the current one. When clearSelectedVideo runs, it
            // starts the queued video at the saved position.
            session.setPendingVideo(info, pos);

            stopVideo();
        } else {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "Calling start() on app adapter");
                    // getFirstActivity returns null when no activity exists, and the adapter
                    // receives that value as given.
                    Belsario.getInstance().getAppAdapter().start(activityTracker.getFirstActivity(), info, pos);
                }
            });
        }
    }

    /**
     * Plays a paused video
     */
    public void resumeVideo() {
        if (null == session.getVideoStatus()) {
            return;
        }

        // Only a user pause is resumed. PAUSED_BY_AD and other states are left alone.
        if (session.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getBaseAdapter().play();
                }
            });
        }
    }

    /**
     * Pauses a currently playing video
     */
    public void pauseVideo() {

        if (null == session.getVideoStatus()) {
            return;
        }

        // Pausing applies only while playing or buffering.
        if ((session.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING)
                || (session.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING)) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getBaseAdapter().pause();
                }
            });
        }
    }

    /**
     * Stops the currently playing video
     */
    public void stopVideo() {
        // hasVideo stays true until clearSelectedVideo resets the session, so a second stop before
        // then is also forwarded.
        if (session.hasVideo()) {
            Logger.info(TAG, "Calling stop");

            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    Belsario.getInstance().getBaseAdapter().stop();
                }
            });
        } else {
            Logger.warn(TAG, "Got stop command when video is not playing!");
        }
    }

    /**
     * Seek within the video to the specified position
     *
     * @param position the position in milliseconds to seek to
     */
    public void seekTo(int position) {
        // With no video there is no status and nothing to seek. A duration of 0 lets through only
        // position 0.
        if (null == session.getVideoStatus()) {
            return;
        }

        // The position must lie between 0 and the polled duration, inclusive.
        if (position < 0 || position > session.getVideoStatus().mDuration) {
            return;
        }

        // With no base adapter, the seek is dropped without a log.
        if (null != Belsario.getInstance().getBaseAdapter()) {
            // Seek only when paused by user, buffering or playing
            if (
                    (session.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER)
                            || (session.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING)
                            || (session.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING)
                    ) {

                // Before KitKat, a forward seek moves at least SEEK_OFFSET_MS
                int upd_position = position;

                // For example, before KitKat at position 30000, a seek to 50000 (diff 20000)
                // becomes 90000, while a seek to 100000 (diff 70000) is kept. Backward seeks and a
                // position of 0 are not changed.
                if (
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) &&
                                (session.getVideoStatus().mPosition > 0) &&
                                (position > session.getVideoStatus().mPosition)
                        ) {
                    int diff = position - session.getVideoStatus().mPosition;

                    if (diff > SEEK_OFFSET_MS) {
                        upd_position = position;
                    } else {
                        upd_position = session.getVideoStatus().mPosition + SEEK_OFFSET_MS;
                    }
                }

                final int finalPosition = upd_position;

                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        Belsario.getInstance().getBaseAdapter().seek(finalPosition);
                    }
                });
            } else {
                Logger.info(TAG, "Ignoring seek due to wrong state!");
            }
        }
    }

    /**
     * Increase volume by 0.1, up to 1.0
     */
    public void increaseVolume() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // For example, 0.95 + 0.1 gives 1.05, which is capped to 1.0.
                float volume = Math.min(Belsario.getInstance().getBaseAdapter().getVolume() + 0.1f, 1.0f);
                Belsario.getInstance().getBaseAdapter().setVolume(volume);
            }
        });
    }

    /**
     * Decrease volume by 0.1, down to 0.0
     */
    public void decreaseVolume() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // For example, 0.05 - 0.1 gives a negative value, which is raised to 0.0.
                float volume = Math.max(Belsario.getInstance().getBaseAdapter().getVolume() - 0.1f, 0.0f);
                Belsario.getInstance().getBaseAdapter().setVolume(volume);
            }
        });
    }

    /**
     * Mute the media stream player
     */
    public void mute() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                Belsario.getInstance().getBaseAdapter().setMute();
            }
        });
    }

    /* -------------- Screen Controller APIs --------------- */
    /**
     * Gets the status of current playing video, including playback State, duration and position
     *
     * @return current status of playing video
     */
    public VideoStatus getVideoStatus() {
        // No video, return zeroes
        if (!session.hasVideo()) {
            // With no video, this returns a zero-valued status. Null means the adapter reported no
            // status.
            return new VideoStatus();
        }

        VideoStatus vStatus = Belsario.getInstance().getBaseAdapter().getVideoStatus();

        if (null == vStatus) {
            return null;
        }

        // The session's GUID replaces whatever GUID the adapter's status carried.
        vStatus.mGUID = session.getVideoInfo().getGUID();

        return vStatus;
    }

    /**
     * Shuts the controller down (sync channel, timer, receiver and activity tracker) and drops the
     * shared instance
     *
     * NOTE: Caller will have to re-initialize after this
     */
    public static void releaseInstance() {
        if (null != instance) {
            // shutdown runs before the reference is dropped, so the next getInstance starts from a
            // clean instance.
            instance.shutdown();

            instance = null;
        }
    }

    public void setMaxConnectAttempts(int max) {
        // Takes effect at the next processOff comparison. Attempts already made still count until
        // processOn resets them.
        maxConnectAttempts = max;
    }
}
