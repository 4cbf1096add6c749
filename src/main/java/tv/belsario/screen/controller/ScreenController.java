/*
 * A process-wide controller connects a host app's video, ad and remote-control adapters to a sync
 * service and drives the SDK's connection state. LAN, config-fetch and sync-connection flags form
 * a ladder: each ON event climbs one rung until the SDK is active, and each OFF event clears that
 * state and retries sync a limited number of times. Setting a video player adapter starts a timer
 * task that builds a status from the ad or content player, sanitizes it, saves it and sends it
 * with card status through the sync manager, along with progress metrics. Ad callbacks set the
 * flags and quartile that this poll reads, and play, pause and seek commands act on the last saved
 * status. init must run first, since it builds the sync manager, volume controller, cards manager
 * and lifecycle monitor that the other methods use.
 */
package tv.belsario.screen.controller;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.cards.CardStatus;
import tv.belsario.cards.CardsManager;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.metrics.MetricsReporter;
import tv.belsario.screen.api.adapter.IAdManagerAdapter;
import tv.belsario.screen.api.adapter.IAdPlayerAdapter;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IVideoPlayerAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.sanitizer.SanitizerFactory;
import tv.belsario.screen.controller.sanitizer.StatusSanitizer;
import tv.belsario.screen.launcher.LauncherInitializer;
import tv.belsario.screen.sync.SyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class ScreenController implements IAdManagerAdapter.IAdManagerListener, IAdPlayerAdapter.IAdPlayerListener, AppStatusMonitor.AppStatusListener {

	private static final String LOG_TAG = ScreenController.class.getSimpleName();

	/**
	 * Used as 60000 by seekTo's pre-KitKat forward jump and by the poll's per-minute progress
	 * buckets.
	 */
	private static final int ONE_MINUTE = 60000;

	public Context mApplicationContext;
	/**
	 * Set by setVideoPlayerAdapter and cancelled and cleared by removeVideoPlayerAdapter; it runs
	 * StatusPollTask on its own thread.
	 */
	private Timer mMonitorTimer = null;
	/**
	 * onComplete is the only code that synchronizes on this object.
	 */
	private final Object lock = new Object();

	// Home screen of the application
	public String mHomeScreenActivity;

	// Launcher callback
	public IAppAdapter mAppAdapter = null;

	// Activity lifecycle listener
	public AppStatusMonitor mAppStatusMonitor;

	// Remote command adapter and callback
	public PhysicalRemoteAdapter mPhysicalRemoteAdapter = null;

	// VideoAdapter and callback
	public IVideoPlayerAdapter mVideoPlayerAdapter = null;
	/**
	 * True from setVideoPlayerAdapter until removeVideoPlayerAdapter; the poll reads player status
	 * only while this is set and no ad is being monitored.
	 */
	private boolean mCanMonitorContent = false;

	/**
	 * Keyed by video GUID and filled by setVideoPlayerAdapter and launchPlayerScreen; the poll and
	 * the sign-off look up the VideoInfo for a status's GUID here before sending.
	 */
	public HashMap<String, VideoInfo> mVideoInfos = null;

	// Status
	public VideoStatus mVideoStatus = null;
	/**
	 * Built per video from its VideoInfo, and applied to every status before it is saved or sent.
	 */
	private StatusSanitizer mSanitizer;
	/**
	 * The last minute bucket reported as progress; the poll compares it with position /
	 * ONE_MINUTE.
	 */
	int mPreviousTrackingPosition = 0;

	// Ad Adapter and callbacks
	public IAdPlayerAdapter mAdPlayerAdapter = null;
	public IAdManagerAdapter mAdManagerAdapter = null;
	/**
	 * Set and cleared by onContentPause and onContentResume, and passed to the sanitizer with each
	 * status.
	 */
	private boolean mContentPausedForAd = false;
	/**
	 * True from onStart until onComplete. While it is set, the poll reports PAUSED_BY_AD with an
	 * ad status instead of asking the content player.
	 */
	private boolean mCanMonitorAd = false;

	// Ad status
	public AdStatus mAdStatus = null;
	/**
	 * -1 means no ad is running; onStart and the quartile callbacks set 0 to 3, which is copied
	 * into each AdStatus.
	 */
	private int mAdQuartile = -1;
	/**
	 * Makes the poll send trackAdStart at most once per ad; onStart and resetAd clear it.
	 */
	boolean mAdMetricsTracked = false;

	// Cards Manager
	public CardsManager mCards;

	// Sync Manager
	public SyncManager mSync;

	// Volume controller
	public VolumeController mVolumeController = null;

	/**
	 * A video waiting to be launched after the current one stops, stored by launchPlayerScreen and
	 * consumed by removeAdapters together with mSwitchVideoPosition.
	 */
	public VideoInfo mSwitchVideoInfo = null;
	public int mSwitchVideoPosition = 0;

	/**
	 * Registered in init and unregistered in uninit.
	 */
	private BroadcastReceiver mLANConnectivityReceiver;

	/**
	 * Created lazily by getInstance and dropped by removeInstance; a controller built afterwards
	 * has no sync manager or context until init runs again.
	 */
	public static ScreenController sInstance = null;
	/**
	 * mIsSDKActive is set only by processONEvent when the LAN, config and sync flags are all true,
	 * and every processOFFEvent clears it.
	 */
	private boolean mIsSDKActive  = false;
	private boolean mIsConnectedToLAN  = false;
	private boolean mIsConfigFetched  = false;
	private boolean mIsSyncConnected  = false;
	private boolean mIsAppInForeground = false;

	/**
	 * Counts sync reconnects made by processOFFEvent; every processONEvent resets it to 0, and it
	 * is capped by mSyncMaxRetries.
	 */
	private int mSyncRetryCounter = 0;
	private int mSyncMaxRetries = 10;

	public static ScreenController getInstance() {
		if (null == sInstance) {
			sInstance = new ScreenController();
			Logger.d(LOG_TAG, "New instance of Screen Controller created");
		}
		return sInstance;
	}

	// Private constructor
	private ScreenController()
	{
		// Only the map is created here; the collaborators wait for init.
		mVideoInfos = new HashMap<>();
	}

	/**
	 * Safe to call again: it first drops the video status, pending switch and adapters, then
	 * resets every connection flag and rebuilds the collaborators before the first LAN check.
	 */
	public void init(Application application, String belsarioAppKey, String homeScreenActivity, boolean useProduction, boolean useStaging, AppStatusMonitor appStatusMonitor) {
		Logger.v(LOG_TAG, "In Screen Controller init");

		mVideoInfos.clear();
		mVideoStatus = null;
		mSanitizer = null;

		mSwitchVideoInfo = null;
		mSwitchVideoPosition = 0;

		// mVideoStatus and mSwitchVideoInfo were cleared above, so this only detaches leftover
		// adapters: no sign-off status is sent and no switched video is launched.
		removeAdapters("");

		mIsSDKActive = false;
		mIsConnectedToLAN = false;
		mIsConfigFetched = false;
		mIsSyncConnected = false;
		mIsAppInForeground = false;

		LauncherInitializer.init(application.getBaseContext());

		// Save the application context
		mApplicationContext = application.getApplicationContext();
		mHomeScreenActivity = homeScreenActivity;

		// Setup the controller internals
		mSync = new SyncManager();	// Sync manager
		mVolumeController = new VolumeController(mApplicationContext); // Volume controller
		mCards = CardsManager.getInstance();

		// Invoke the controller setup
		ControllerSetup.setup();

		// Initialize config manager
		URLMode urlMode = useProduction ? URLMode.PRODUCTION : (useStaging ? URLMode.STAGING_TEST : URLMode.STAGING);

		// useProduction wins over useStaging: (true, any) gives PRODUCTION, (false, true)
		// STAGING_TEST, and (false, false) STAGING.
		Logger.v(LOG_TAG, "Initializing config manager without fetch with URLMode=" + urlMode);
		// Config is not fetched here; processONEvent starts the fetch once LAN is up.
		ConfigManager.getInstance().initWithoutFetch(mApplicationContext, belsarioAppKey, false, false, urlMode);

		//
		// Track Activity lifecycle
		//
		if (null == appStatusMonitor)
		{
			// Set up activity tracking
			mAppStatusMonitor = new AppStatusMonitor();

			// Register activity lifecycle callbacks
			application.registerActivityLifecycleCallbacks(mAppStatusMonitor);
		} else {
			// A monitor passed in by the caller is used as is and is not registered for activity
			// lifecycle callbacks here.
			mAppStatusMonitor = appStatusMonitor;
		}

		// Subscribes this controller to the monitor's app status callbacks; uninit removes it.
		mAppStatusMonitor.addListener(this);
		
		//
		// Register for LAN Connectivity
		//
		mLANConnectivityReceiver = new LanConnectivityReceiver();
		// The flag was reset to false above, so the direct check that follows starts the config
		// fetch if LAN is already up, and otherwise onLANDisconnected returns at once.
		mApplicationContext.registerReceiver(mLANConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		//
		// Connect to the network, etc.
		//
		if (IDUtils.isConnectedToLAN())
			onLANConnected();
		else
			onLANDisconnected();
	}

	/**
	 * The singleton and the connection flags are left in place; removeInstance drops the
	 * singleton.
	 */
	public void uninit() {
		// Stop the status poll, which would otherwise go on without a sync manager
		if (null != mMonitorTimer)
			mMonitorTimer.cancel();

		// Disconnect Belsario Sync
		if (null != mSync){
			mSync.disconnect();
			mSync = null;
		}
		ConfigManager.removeInstance();

		if (null != mAppStatusMonitor)
			mAppStatusMonitor.removeListener(this);

		// Only init sets mApplicationContext, and it registers the receiver in the same call.
		if (null != mApplicationContext)
			mApplicationContext.unregisterReceiver(mLANConnectivityReceiver);
	}

	/**
	 * Repeated foreground calls are ignored; the flag only gates onBackground.
	 */
	public void onForeground() {
		if (mIsAppInForeground)
			return;
		Logger.d(LOG_TAG, "App in foreground");
		mIsAppInForeground = true;
	}

	/**
	 * Only the change from foreground to background reaches mSync.onBackground, so repeated calls
	 * do nothing.
	 */
	public void onBackground() {
		if (!mIsAppInForeground)
			return;
		Logger.d(LOG_TAG, "App in background");
		mIsAppInForeground = false;
		if (null != mSync)
			mSync.onBackground();
	}

	/**
	 * Acts only on a change of state, so repeated connectivity broadcasts with LAN still up do not
	 * start a second fetch.
	 */
	private void onLANConnected() {
		if (mIsConnectedToLAN)
			return;
		Logger.v(LOG_TAG, "LAN connected");
		mIsConnectedToLAN = true;
		processONEvent();
	}

	private void onLANDisconnected() {
		if (!mIsConnectedToLAN)
			return;
		Logger.v(LOG_TAG, "LAN disconnected");
		mIsConnectedToLAN = false;
		processOFFEvent();
	}
	/**
	 * As with LAN, only a change from disconnected to connected drives the state ladder.
	 */
	public void onSyncConnected() {
		if (mIsSyncConnected)
			return;
		Logger.v(LOG_TAG, "SYNC connected");
		mIsSyncConnected = true;
		processONEvent();
	}

	public void onSyncDisconnected() {
		if (!mIsSyncConnected)
			return;
		Logger.v(LOG_TAG, "SYNC disconnected");
		mIsSyncConnected = false;
		processOFFEvent();
	}

	/**
	 * Climbs one rung per call. With LAN up and no config, it starts an asynchronous fetch whose
	 * success calls back here. With config but no sync, it calls mSync.connect(), and the next
	 * call comes from onSyncConnected. With all three, the SDK is active. From a cold start, that
	 * is a LAN broadcast, then the fetch, then connect, then onSyncConnected, then active.
	 */
	public void processONEvent() {

		Logger.v(LOG_TAG, "In ProcessOnEvent LAN=" + mIsConnectedToLAN + " Config=" + mIsConfigFetched + " Sync=" + mIsSyncConnected);

		// Every ON event restores the full retry budget that processOFFEvent spends.
		mSyncRetryCounter = 0;

		// Just sanity check to ensure bug doesn't allow this message
		if (!mIsConnectedToLAN) {
			Logger.w(LOG_TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
			return;
		}

		// The return above means LAN is always up from here on, so the three checks read as a
		// ladder from lowest rung to highest.
		if (mIsConnectedToLAN && !mIsConfigFetched) {
			Logger.d(LOG_TAG, "Fetching config ...");
			ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {

				@Override
				public void onSuccess(SDKMode sdkMode) {
					Logger.d(LOG_TAG, "Successfully fetched config.");
					// The flag is set before the recursive call, so that call skips the fetch and
					// moves on to connecting sync.
					mIsConfigFetched = true;

					// Initialize metrics adapter here
					Logger.d(LOG_TAG, "Initializing metrics adapter ...");
					// These run on every successful fetch, and a LAN drop clears mIsConfigFetched,
					// so a reconnect initializes and starts metrics again.
					MetricsReporter.init();
					MetricsReporter.start();

					processONEvent();
				}

				@Override
				public void onFailure(Throwable throwable) {
					Logger.d(LOG_TAG, "Failed fetching config");
					mIsConfigFetched = false;
					// With config unset, processOFFEvent clears the sync flag and returns; the
					// fetch is tried again only on a later ON event.
					processOFFEvent();
				}
			});
			return;
		}

		if (mIsConnectedToLAN && mIsConfigFetched && !mIsSyncConnected) {
			Logger.v(LOG_TAG, "Connecting to sync ...");
			mSync.connect();
			return;
		}

		if (mIsConnectedToLAN && mIsConfigFetched && mIsSyncConnected) {
			Logger.v(LOG_TAG, "Activating SDK ...");
			mIsSDKActive = true;
			return;
		}

	}
	/**
	 * Always clears mIsSDKActive, then steps the chain down: no LAN clears the config and sync
	 * flags, and no config clears the sync flag and stops. With config but no sync, it reconnects.
	 * With the default of 10, the eleventh OFF event in a row with no ON event in between makes no
	 * further connect call.
	 */
	public void processOFFEvent() {

		// Disable SDK
		mIsSDKActive = false;

		if (!mIsConnectedToLAN) {
			Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");
			mIsConfigFetched = false;
			mIsSyncConnected = false;
		}

		if (!mIsConfigFetched) {
			Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (config not fetched)!");
			mIsSyncConnected = false;
			return;
		}

		// Reached only with LAN up and config fetched, because the no-LAN case also clears config
		// and returns through the check above.
		if (!mIsSyncConnected && mSyncRetryCounter < mSyncMaxRetries) {
			Logger.v(LOG_TAG, "OnProcessOFF Connecting to sync again");
			mSync.connect();
			mSyncRetryCounter++;
		}

	}

	public boolean isSDKActive() {
		return mIsSDKActive;
	}

	/**
	 * Ignores the intent's contents and asks IDUtils again, relying on the change-only handlers to
	 * skip repeats.
	 */
	private class LanConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(IDUtils.isConnectedToLAN()) {
				onLANConnected();
			} else {
				onLANDisconnected();
			}
		}

	}

	/**
	 * The new VideoStatus has no GUID until setVideoPlayerAdapter assigns one, and the sanitizer
	 * stays null until SanitizerFactory builds the next one.
	 */
	private void resetVideo() {
		// Video status
		mVideoStatus = new VideoStatus();
		mSanitizer = null;

		// Video metrics
		mPreviousTrackingPosition = 0;
	}

	/**
	 * Clears every ad flag and the quartile so a new video does not inherit a half-finished ad;
	 * the ad adapters themselves are kept.
	 */
	private void resetAd() {

		// Ad status
		mContentPausedForAd = false;
		mCanMonitorAd = false;
		mAdStatus = null;
		mAdQuartile = -1;

		mAdMetricsTracked = false;
	}


	/**
	 * launchPlayerScreen and stop both return early while this is null.
	 */
	public void setAppAdapter(IAppAdapter adapter) {
		mAppAdapter = adapter;
	}
	
	/**
	 * Needs init to have run, since mCards is assigned there.
	 */
	public void setCardsFrame(ViewGroup viewGroup) {
		mCards.setCardsFrame(viewGroup);
	}

	public void setPhysicalRemoteAdapter(PhysicalRemoteAdapter adapter) {
		mPhysicalRemoteAdapter = adapter;
	}

	public void removePhysicalRemoteAdapter() {
		mPhysicalRemoteAdapter = null;
	}

	/**
	 * Order matters: resetVideo must create mVideoStatus before its GUID is set, and the sanitizer
	 * must exist before the timer starts, because the first poll runs at once and sanitizes every
	 * status.
	 */
	public void setVideoPlayerAdapter(VideoInfo videoInfo, IVideoPlayerAdapter adapter) {

		// Reset
		resetVideo();
		resetAd();

		// A second video with the same GUID replaces the earlier entry.
		mVideoInfos.put(videoInfo.getGUID(), videoInfo);
		mVideoStatus.mGUID = videoInfo.getGUID();

		// Setup sanitizer
		mSanitizer = SanitizerFactory.create(videoInfo);

		// Set video player adapter
		mVideoPlayerAdapter = adapter;

		mCanMonitorContent = true;

		// Start polling
		if (null != mMonitorTimer)
			mMonitorTimer.cancel();
		mMonitorTimer = new Timer();
		// The poll runs every 500 ms on the timer thread and starts immediately. A new Timer is
		// made on every call, and a second set without a remove cancels the earlier one first.
		mMonitorTimer.scheduleAtFixedRate(new StatusPollTask(), 0, 500);

	}

	/**
	 * If a status exists, it first sends a final status marked INTERRUPTED, built from the last
	 * saved status with the current volume and ad flags. The send result is ignored. It then
	 * clears the adapter, status, content flag, timer and map entry.
	 */
	public void removeVideoPlayerAdapter(String videoGUID) {

		if (null != mVideoStatus) {

			// Send off a last status update
			VideoStatus videoStatus = new VideoStatus(mVideoStatus);
			VideoInfo videoInfo = mVideoInfos.get(videoStatus.mGUID).copy();

			videoStatus.mVolumeLevel = mVolumeController.getVolumeLevel();
			videoStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
			// Sanitized with the current ad flags, exactly like a polled status.
			mSanitizer.sanitize(videoStatus, mCanMonitorAd, mContentPausedForAd);

			Logger.d(LOG_TAG, "Sending sign off message " + videoStatus.toString());
			mSync.sendStatus(videoInfo, videoStatus, null, null, new ICommandCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean aBoolean) {

				}

				@Override
				public void onFailure(Throwable throwable) {

				}
			});

		}

		// Set video player adapter to null
		mVideoPlayerAdapter = null;

		// Remove video status reference
		mVideoStatus = null;

		mCanMonitorContent = false;

		// Stop monitoring task
		mMonitorTimer.cancel();
		mMonitorTimer = null;

		mVideoInfos.remove(videoGUID);
	}

	/**
	 * Replaces any earlier ad manager adapter and registers this controller as its listener, which
	 * is how the ad callbacks below reach it.
	 */
	public void setAdManagerAdapter(String videoGUID, IAdManagerAdapter adapter) {

		// Set ad manager adapter
		mAdManagerAdapter = adapter;

		// Register for ad callbacks
		mAdManagerAdapter.setAdManagerListener(this);
	}

	/**
	 * Only drops the reference; the listener registered on the adapter is not cleared.
	 */
	public void removeAdManagerAdapter(String videoGUID) {

		// Set Ad manager adapter to null
		mAdManagerAdapter = null;
	}


	public void setAdPlayerAdapter(String videoGUID, IAdPlayerAdapter adapter) {

		// Set ad player adapter
		mAdPlayerAdapter = adapter;

		// Register for ad player callbacks
		mAdPlayerAdapter.setAdPlayerListener(this);
	}

	public void removeAdPlayerAdapter(String videoGUID) {

		// Set ad player adapter to null
		mAdPlayerAdapter = null;
	}

	/**
	 * passThrough is used as the GUID for each removal. If a switch is pending, it launches that
	 * video on the active activity's UI thread. With no active activity, the pending video is
	 * dropped, because mSwitchVideoInfo is cleared before the check.
	 */
	public void removeAdapters(String passThrough) {

		// Remove video player adapter
		if (null != mVideoPlayerAdapter)
			removeVideoPlayerAdapter(passThrough);

		// Remove physical remote adapter
		if (null != mPhysicalRemoteAdapter)
			removePhysicalRemoteAdapter();

		// Remove ad manager adapter
		if (null != mAdManagerAdapter)
			removeAdManagerAdapter(passThrough);

		// Remove ad player adapter
		if (null != mAdPlayerAdapter)
			removeAdPlayerAdapter(passThrough);

		if (null != mSwitchVideoInfo) {
			Logger.i(LOG_TAG, "Switching to next video");

			final VideoInfo nextVideo = mSwitchVideoInfo.copy();
			// The remote adapter was removed above, so the relaunched launchPlayerScreen takes the
			// launch path instead of storing the video again.
			mSwitchVideoInfo = null;

			Activity activity = mAppStatusMonitor.getActiveActivity();

			if (null != activity) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// mSwitchVideoPosition is read when the runnable runs on the UI thread,
						// not when it is posted.
						launchPlayerScreen(nextVideo, mSwitchVideoPosition);
					}
				});
			}

		}
	}

	/**
	 * mCanMonitorContent stays true during an ad, so this still returns true while an ad plays.
	 */
	public boolean isPlayingVideo() {
		if (null != mPhysicalRemoteAdapter && mCanMonitorContent) {
			return true;
		}

		return false;
	}

	@Override
	public void onContentPause() {
		Logger.v(LOG_TAG, "In onContentPause");
		mContentPausedForAd = true;
	}

	@Override
	public void onContentResume() {
		Logger.v(LOG_TAG, "In onContentResume");
		mContentPausedForAd = false;
	}

	@Override
	public void onStart() {
		Logger.v(LOG_TAG, "In onStart");

		// Enable ad polling
		mCanMonitorAd = true;

		mAdMetricsTracked = false;

		// Ad must have just started
		mAdQuartile = 0;
	}

	@Override
	public void onFirstQuartile() {

		// Set the quartile status to 1
		mAdQuartile = 1;
	}

	@Override
	public void onMidPoint() {

		// Set the quartile status to 2
		mAdQuartile = 2;
	}

	@Override
	public void onThirdQuartile() {

		// Set the quartile status to 3
		mAdQuartile = 3;
	}

	@Override
	public void onComplete() {
		// After this, the next poll goes back to reading status from the content player.
		Logger.v(LOG_TAG, "In onComplete");

		// Quartile is complete
		mAdQuartile = -1;

		// Disable ad polling
		synchronized (lock){
			mCanMonitorAd = false;
		}
	}

	/**
	 * These three events are only logged; ad state changes come from onStart, the quartile
	 * callbacks and onComplete.
	 */
	@Override
	public void onLoadAd(String s) {
		Logger.v(LOG_TAG, "onLoadAd");
	}

	@Override
	public void onPlayAd() {
		Logger.v(LOG_TAG, "onPlayAd");
	}

	@Override
	public void onStopAd() {
		Logger.v(LOG_TAG, "onStopAd");
	}

	public void getStatus() {

	}

	/**
	 * Needs an active activity and an app adapter. If a remote adapter is set, it stores the video
	 * and calls stop, and removeAdapters launches it later. Otherwise it records the VideoInfo and
	 * restarts the app's launch activity with the video and position as extras.
	 */
	public void launchPlayerScreen(VideoInfo videoInfo, int position) {
	    Logger.v(LOG_TAG, "In launchPlayerScreen " + videoInfo);
	    Activity activity = mAppStatusMonitor.getActiveActivity();
	    if (null == activity) {
	    	Logger.e(LOG_TAG, "No active activity!");
	    	return;
		}

		if (null == mAppAdapter)
			return;
	    	    
	    // Check if we are already in the player.
	    // If yes, first kill the player and re-launch
	    // with new video
    	if (null != mPhysicalRemoteAdapter) {
    		
    		Logger.d(LOG_TAG, "Stopping current video before switching to a new one");
    		
    		mSwitchVideoInfo = videoInfo;
    		mSwitchVideoPosition = position;
    		
    		
    		stop();
    		
    		return;
    	}
    	    	
    	mVideoInfos.put(videoInfo.getGUID(), videoInfo);

		Intent intent = mApplicationContext.getPackageManager().getLaunchIntentForPackage(mApplicationContext.getPackageName());
		// setFlags replaces the launch intent's flags. With CLEAR_TOP, any activities above an
		// existing launch activity are finished and that activity receives the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tv.belsario.launcher.video_info", videoInfo);
		intent.putExtra("tv.belsario.launcher.video_position", position);

		Logger.d(LOG_TAG, "launcher activity = " + activity);

		activity.startActivity(intent);
    }


    /**
     * Uses the last status saved by the poll, which can be up to 500 ms old, and sends play to the
     * remote adapter before falling back to the player adapter.
     */
    public void play() {
    	
    	if (null == mVideoStatus) {
    		// Invalid call
    		return;
    	}
    	
    	if (mVideoStatus.mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER) {
    		if (mPhysicalRemoteAdapter != null) {
    			
    			mPhysicalRemoteAdapter.play();
    			
    		} else if (mVideoPlayerAdapter != null) {
    			
    			mVideoPlayerAdapter.play();
    		}
    	}
    	
    }
    
    /**
     * Acts only while the saved status is PLAYING or BUFFERING, with the same adapter preference
     * as play.
     */
    public void pause() {
    	
    	if (null == mVideoStatus) {
    		// Invalid call
    		return;
    	}
    	
    	if (mVideoStatus.mPlaybackStatus == PlaybackStatus.PLAYING ||
    			mVideoStatus.mPlaybackStatus == PlaybackStatus.BUFFERING) {
    		if (mPhysicalRemoteAdapter != null) {
    			
    			mPhysicalRemoteAdapter.pause();
    			
    		} else if (mVideoPlayerAdapter != null) {
    			
    			mVideoPlayerAdapter.pause();
    		}
    	}
    }
    
    /**
     * Stops by restarting the app's launch activity with CLEAR_TOP, which finishes the player
     * screen above it; no adapter stop method is called. Without a remote adapter, it only logs.
     */
    public void stop() {
    	
    	if (mPhysicalRemoteAdapter != null) {

    		Logger.v(LOG_TAG, "Calling stop");
    		
    	    Activity activity = mAppStatusMonitor.getActiveActivity();
    	    if (null == activity) {
    	    	Logger.e(LOG_TAG, "No active activity!");
    	    	return;
    		}

    		if (null == mAppAdapter)
    			return;

			Intent intent = mApplicationContext.getPackageManager().getLaunchIntentForPackage(mApplicationContext.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Logger.d(LOG_TAG, "launcher activity = " + activity);

			activity.startActivity(intent);

    	} else {
    		
    		Logger.w(LOG_TAG, "Got stop command when on wrong screen!");
    	}
    }

    /**
     * newPosition must lie in 0..mDuration inclusive, and only the video player adapter is asked
     * to seek.
     */
    public void seekTo(int newPosition) {
    	
    	// With no video there is no status and nothing to seek.
    	if (null == mVideoStatus || newPosition < 0 || newPosition > mVideoStatus.mDuration)
    		return;
    	
    	if (mVideoPlayerAdapter != null) {
    		
    		if (mVideoStatus.mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER ||
        			mVideoStatus.mPlaybackStatus == PlaybackStatus.BUFFERING ||
        			mVideoStatus.mPlaybackStatus == PlaybackStatus.PLAYING) {
    	
		    	// On Android versions before KitKat, a forward seek
		    	// is moved at least one minute ahead of the current position
		    	int position = newPosition;
		    	
		    	// Worked case: with the position at 100000, a request for 130000 differs by 30000,
		    	// which is at most 60000, so it seeks to 160000. A request for 200000 is
		    	// unchanged. Backward seeks, and any seek made while the position is 0, pass
		    	// through unchanged.
		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    		
			    	if (mVideoStatus.mPosition > 0 && newPosition > mVideoStatus.mPosition) {
			    		if (newPosition - mVideoStatus.mPosition <= ScreenController.ONE_MINUTE)
			    			position = mVideoStatus.mPosition + ScreenController.ONE_MINUTE;
			    		else
			    			position = newPosition;
					}
		    	}
		    	
		    	mVideoPlayerAdapter.seekTo(position);
    		
        	} else {
        		
        		Logger.v(LOG_TAG, "Ignoring seek due to wrong state!");
        	}
    	}
    }

    public void volUp() {
    	mVolumeController.adjustVolume(1);
    }
    
    public void volDown() {
    	mVolumeController.adjustVolume(-1);
    }
    
    public void setMute(boolean mute) {
    	mVolumeController.setMute(mute);
    }
    
	/**
	 * Disconnects sync and drops the singleton reference; it does not run uninit.
	 */
	public static void removeInstance() {
		if (null != sInstance && null != sInstance.mSync)
			sInstance.mSync.disconnect();

		sInstance = null;
	}

	/**
	 * The counter is compared with <, so a value of 0 or below stops processOFFEvent from
	 * reconnecting at all.
	 */
	public void setSyncMaxRetries(int mSyncMaxRetries) {
		this.mSyncMaxRetries = mSyncMaxRetries;
	}

	/**
	 * Each tick does nothing without a saved status. During an ad, it sends a PAUSED_BY_AD copy of
	 * the saved status with an ad status. Otherwise, while content is monitored, it asks the
	 * player. Any status it gets is given the volume, sanitized, saved and sent with card status.
	 */
	private final class StatusPollTask extends TimerTask {
		@Override
		public void run() {

			VideoStatus videoStatus = null;
			AdStatus adStatus = null;
			CardStatus cardStatus = null;

			// Sanity check
			if (null == mVideoStatus)
				return;

			// Check if we need to monitor ad
			if (mCanMonitorAd) {

				// Prepare video status
				videoStatus = new VideoStatus(mVideoStatus);

				// Playback status for ad
				videoStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;

				// Check ad player status
				if (null != mAdPlayerAdapter) {

					// Get ad status; an ad player with no status yet gives an empty one
					adStatus = mAdPlayerAdapter.getStatus();
					if (null == adStatus)
						adStatus = new AdStatus();
					
					// The flag is set before the null check, so a null status on this tick means
					// no start metric is sent for this ad.
					if (!mAdMetricsTracked){
						mAdMetricsTracked = true;
						if (null != mAdPlayerAdapter.getStatus()) {
							String durationStr = Integer.toString(mAdPlayerAdapter.getStatus().mDuration);
							String adIDStr = mAdPlayerAdapter.getStatus().mGUID;
							// Pairs the content GUID from the saved status with the ad's GUID and
							// duration, all as strings.
							MetricsReporter.trackAdStart(mVideoStatus.mGUID, adIDStr, durationStr);
						}
					}

				} else {

					// No ad player, use an empty ad status
					adStatus = new AdStatus();
				}
				
				// Quartile info
				adStatus.mQuartile = mAdQuartile;

			} else if (mCanMonitorContent) {

				if (mVideoPlayerAdapter != null) {
					// The player's own status object is used, then given the volume and sanitized
					// in place before it is saved.
					videoStatus = mVideoPlayerAdapter.getStatus();
				}
			}

			// Send the status
			if (null != videoStatus){
				videoStatus.mVolumeLevel = mVolumeController.getVolumeLevel();

				mSanitizer.sanitize(videoStatus, mCanMonitorAd, mContentPausedForAd);

				// Save for later use
				mVideoStatus = new VideoStatus(videoStatus);

				// Card status is looked up by the video GUID and the sanitized position.
				cardStatus = mCards.getCardStatus(videoStatus.mGUID, videoStatus.mPosition);

				VideoInfo videoInfo = mVideoInfos.get(videoStatus.mGUID);
				mSync.sendStatus(videoInfo, videoStatus, adStatus, cardStatus, new ICommandCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean aBoolean) {

					}

					@Override
					public void onFailure(Throwable throwable) {

					}
				});
			}
			
			// Send Metrics
			if (null != videoStatus && mPreviousTrackingPosition != ((videoStatus.mPosition / ONE_MINUTE))) {
				
				// Reports only when the minute bucket changes to a multiple of 4. For example,
				// 245000 gives bucket 4, which is reported, and the stored bucket becomes 4.
				// 300000 gives bucket 5, which is skipped, and 480000 gives bucket 8, which is
				// reported. Bucket 0 is skipped after a reset because the stored value already
				// equals 0.
				if (((videoStatus.mPosition / ONE_MINUTE)) % 4 == 0) {
					mPreviousTrackingPosition = videoStatus.mPosition / ONE_MINUTE;
					String minuteWatched = Integer.toString((videoStatus.mPosition / ONE_MINUTE));
					MetricsReporter.trackVideoProgress(videoStatus.mGUID, "",
							Integer.toString(videoStatus.mPosition),
							Integer.toString(videoStatus.mDuration), minuteWatched);
				}
			}
		}

	}

}
