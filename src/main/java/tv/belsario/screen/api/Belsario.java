package tv.belsario.screen.api;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.util.Logger;

/**
 * Singleton that owns the adapter chain: currentAdapter is the outermost adapter, and each
 * VZBAdapter delegates to its base until baseAdapter is reached.
 */
public class Belsario {

    private static final String TAG = Belsario.class.getSimpleName();

    private static Belsario instance;

    /**
     * Returns the singleton instance of the Belsario class.
     */
    public static Belsario getInstance() {
        // Lazy creation is not synchronized, so getInstance is expected to be called from a single
        // thread.
        if (null == instance) {
            instance = new Belsario();
        }
        return instance;
    }

    private IAppAdapter appAdapter;
    private VZBBaseAdapter baseAdapter;
    private VZBBaseAdapter currentAdapter;
    private VZBAdapter videoAdapter;
    private VZBAdapter adAdapter;
    private PhysicalRemoteAdapter physicalRemoteAdapter;
    private Activity activity;

    // A flag to indicate that specific logging level has been set by the client app
    private boolean loggingLevelSet = false;

    /**
     * Constructor
     */
    private Belsario() {

        baseAdapter = new VZBBaseAdapter();
        currentAdapter = baseAdapter;

        // Puts the physical remote adapter on top of the base adapter from the start.
        resetPhysicalRemoteAdapter();

        Logger.i(TAG, "Initialized Belsario with adapters");
        logAdapterChain();
    }

    /**
     * Disables writing logs to logcat.
     */
    public void disableLogging() {
        loggingLevelSet = true;
        Logger.setLogLevel(Logger.LogLevel.NONE);
    }

    /**
     * Sets and INFO log level for logging to logcat.
     */
    public void setInfoLogLevel() {
        loggingLevelSet = true;
        Logger.setLogLevel(Logger.LogLevel.INFO);
    }

    /**
     * Sets and VERBOSE log level for logging to logcat.
     */
    public void setVerboseLogLevel() {
        loggingLevelSet = true;
        Logger.setLogLevel(Logger.LogLevel.VERBOSE);
    }

    /**
     * Initializes the Belsario SDK
     * @param application the application.
     * @param appId the app id for your account.
     * @param appAdapter the app adapter.
     */
    public void init(Application application, String appId, IAppAdapter appAdapter) {
        init(application, appId, appAdapter, true, false);
    }

    /**
     * Initializes the Belsario SDK
     * @param application the application.
     * @param appId the app id for your account.
     * @param appAdapter the app adapter.
     * @param isProduction whether the production server should be used.
     */
    public void init(Application application, String appId, IAppAdapter appAdapter,
                     boolean isProduction) {
        init(application, appId, appAdapter, isProduction, false);
    }

    /**
     * Initializes the Belsario SDK
     * @param application the application.
     * @param appId the app id for your account.
     * @param appAdapter the app adapter.
     * @param isProduction whether the production server should be used.
     * @param useDeviceIPSyncChannel whether to use the device ip sync channel.
     */
    public void init(Application application, String appId, IAppAdapter appAdapter,
                     boolean isProduction, boolean useDeviceIPSyncChannel) {
        init(application, appId, appAdapter,
                new BelsarioOptions.Builder()
                        .enableProduction(isProduction)
                        .setUseDeviceIPSyncChannel(useDeviceIPSyncChannel).build());
    }

    /**
     * Initializes the Belsario SDK
     * @param application the application.
     * @param appId the app id for your account.
     * @param appAdapter the app adapter.
     * @param options the options.
     */
    public void init(Application application, String appId, IAppAdapter appAdapter,
                     BelsarioOptions options) {
        if (!validateInitArgs(application, appId, appAdapter, options)) {
            return;
        }

        // An app-chosen log level, set before or after init, is never overridden here.
        if (!loggingLevelSet) {
            disableLogging();
        }

        this.appAdapter = appAdapter;
        ScreenController.getInstance().init(application, appId, options);
    }

    /**
     * Logs through android Log rather than Logger, so usage errors are shown even when SDK logging
     * is disabled. Returns false at the first missing argument.
     */
    private boolean validateInitArgs(Application application, String appId,
                                     IAppAdapter appAdapter, BelsarioOptions options) {
        String logTag = "VZBSDK";

        if (null == application) {
            Log.e(logTag,
                    "API USAGE ERROR - Init API cannot be called with a null Application reference.");
            return false;
        }

        if (TextUtils.isEmpty(appId)) {
            Log.e(logTag,
                    "API USAGE ERROR - Init API cannot be called with an empty app Id.");
            return false;
        }

        if (null == appAdapter) {
            Log.e(logTag,
                    "API USAGE ERROR - Init API cannot be called with a null ISmartPlayAdapter reference.");
            return false;
        }

        if (null == options) {
            Log.e(logTag,
                    "API USAGE ERROR - Init API cannot be called with a null BelsarioOptions reference.");
            return false;
        }

        return true;
    }

    /**
     * Release the Belsario SDK. Currently does nothing.
     */
    public void release() {
    }

    /**
     * Gets the outermost adapter of the adapter chain.
     */
    public VZBBaseAdapter getBaseAdapter() {
        // Returns the outermost adapter, not baseAdapter, despite the method name.
        return currentAdapter;
    }

    /**
     * Gets the app adapter.
     */
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

    /**
     * Adds an extension adapter on top of the adapter chain.
     * @param vzbAdapter the adapter to add
     */
    public void addAdapter(VZBAdapter vzbAdapter) {
        // The new adapter wraps the whole current chain; adapters added later sit outside it.
        vzbAdapter.setBase(currentAdapter);
        currentAdapter = vzbAdapter;

        Logger.v(TAG, "After addAdapter");
        logAdapterChain();
    }

    /**
     * Removes an extension adapter from the adapter chain.
     * @param vzbAdapter the adapter to remove
     */
    public void removeAdapter(VZBAdapter vzbAdapter) {
        // Walks from the outermost adapter inward; the loop stops at the first non-VZBAdapter, so
        // the base adapter itself can never be removed. An adapter not in the chain leaves it
        // unchanged.
        VZBAdapter lastAdapter = null;
        VZBBaseAdapter currentAdapter = this.currentAdapter;
        while (currentAdapter instanceof VZBAdapter) {
            Logger.v(TAG, " current = " +
                    ((null != currentAdapter) ? currentAdapter.getClass().getSimpleName() : "NULL"));
            logAdapterChain();
            VZBAdapter current = (VZBAdapter) currentAdapter;
            if (current == vzbAdapter) {
                // Inner match: the outer neighbour is relinked past the removed adapter. Outer
                // match: the chain's head moves inward.
                if (null != lastAdapter) {
                    lastAdapter.setBase(current.getBase());
                    current.setBase(null);
                } else {
                    this.currentAdapter = current.getBase();
                    current.setBase(null);
                }
                return;
            }
            lastAdapter = current;
            Logger.v(TAG, " current adapter's base = " +
                    ((null != current && null != current.getBase()) ? current.getBase().getClass().getSimpleName() : "NULL"));
            currentAdapter = current.getBase();
        }
    }

    /**
     * Reset Physical Remote Adapter
     */
    public void resetPhysicalRemoteAdapter() {
        // Removal comes first so at most one physical remote adapter is in the chain; the new one
        // is added outermost and inherits the current activity.
        removePhysicalRemoteAdapter();
        this.physicalRemoteAdapter = new PhysicalRemoteAdapter();
        if (activity != null) {
            this.physicalRemoteAdapter.setActivity(activity);
        }
        addAdapter(this.physicalRemoteAdapter);
    }

    /**
     * Remove Physical Remote Adapter
     */
    public void removePhysicalRemoteAdapter() {
        if (null != this.physicalRemoteAdapter) {
            removeAdapter(this.physicalRemoteAdapter);
            this.physicalRemoteAdapter.removeActivity();
            this.physicalRemoteAdapter = null;
        }

        Logger.v(TAG, "After removePhysicalRemoteAdapter");
        logAdapterChain();
    }

    /**
     * Public API to set the video adapter
     * @param appActivity the activity playing the video
     * @param video the selected video
     * @param vzbAdapter the video adapter
     */
    public void setVideoAdapter(Activity appActivity, VideoInfo video, VZBAdapter vzbAdapter) {

        Logger.i(TAG, "starting setVideoAdapter with video: " + video);
        // Passing false keeps the selected video, which is replaced below anyway; it also clears
        // the stored activity before it is set again.
        clearVideoAdapter(false);
        this.videoAdapter = vzbAdapter;

        // Ensure video adapter's base is set to the default base
        this.videoAdapter.setBase(baseAdapter);

        // The adapter whose base is baseAdapter gets the video adapter inserted beneath it; with
        // no such adapter, the video adapter becomes the outermost.
        VZBAdapter parentAdapter = findParentAdapter(baseAdapter);
        if (null != parentAdapter) {
            parentAdapter.setBase(this.videoAdapter);
        } else {
            currentAdapter = this.videoAdapter;
        }

        Logger.v(TAG, "After setVideoAdapter");
        logAdapterChain();

        // Set Physical Remote Adapter's activity to appActivity
        this.activity = appActivity;
        if (null != physicalRemoteAdapter) {
            physicalRemoteAdapter.setActivity(appActivity);
        } else {
            Logger.w(TAG, "Trying to set activity on a null physicalRemoteAdapter!");
        }

        // Pass the selected video on to the screen controller
        Logger.v(TAG, "Invoking setSelectedVideo() video = " + video);
        ScreenController.getInstance().setSelectedVideo(video);
    }

    /**
     * Public API to remove the adapter that was set
     */
    public void removeVideoAdapter() {
        clearVideoAdapter(true);
    }

    /**
     * Removes the video adapter and, if clearVideo is set, the selected video
     */
    private void clearVideoAdapter(boolean clearVideo) {
        Logger.i(TAG, "removing video adapter. Video = ");

        if (null != videoAdapter) {
            removeAdapter(videoAdapter);
            videoAdapter = null;
        }

        Logger.v(TAG, "After removeVideoAdapter");
        logAdapterChain();

        // The physical remote adapter stays in the chain but loses its activity.
        activity = null;
        if (null != physicalRemoteAdapter) {
            physicalRemoteAdapter.removeActivity();
        }

        if (clearVideo) {
            ScreenController.getInstance().clearSelectedVideo();
        }
    }

    /**
     * Set the ad adapter
     * @param adAdapter the ad adapter
     */
    public void setAdAdapter(VZBAdapter adAdapter) {
        removeAdAdapter();

        VZBBaseAdapter baseAdapter;

        // The ad adapter sits directly above the video adapter if there is one, otherwise above
        // baseAdapter.
        if (null == videoAdapter) {
            baseAdapter = this.baseAdapter;
        } else {
            baseAdapter = videoAdapter;
        }

        this.adAdapter = adAdapter;
        this.adAdapter.setBase(baseAdapter);

        VZBAdapter parentAdapter = findParentAdapter(baseAdapter);
        if (null != parentAdapter) {
            parentAdapter.setBase(this.adAdapter);
        } else {
            currentAdapter = this.adAdapter;
        }

        Logger.v(TAG, "After setAdAdapter");
        logAdapterChain();
    }

    /**
     * Remove the ad adapter
     */
    public void removeAdAdapter() {
        if (null != adAdapter) {
            removeAdapter(adAdapter);
            adAdapter = null;
        }

        Logger.v(TAG, "After removeAdAdapter");
        logAdapterChain();
    }

    /********************************
     * PRIVATE METHODS
     ********************************/

    private VZBAdapter findParentAdapter(VZBBaseAdapter base) {
        VZBAdapter lastAdapter = null;
        VZBBaseAdapter currentAdapter = this.currentAdapter;
        while (null != currentAdapter) {
            if (currentAdapter == base) {
                return lastAdapter;
            } else if (!(currentAdapter instanceof VZBAdapter)) {
                return null;
            } else {
                VZBAdapter current = (VZBAdapter) currentAdapter;
                lastAdapter = current;
                currentAdapter = current.getBase();
            }
        }
        return null;
    }

    private void logAdapterChain() {
        VZBBaseAdapter adapter = currentAdapter;
        while (adapter instanceof VZBAdapter) {
            Logger.v(TAG, "[EXT-] " + adapter.getClass().getName());
            adapter = ((VZBAdapter) adapter).getBase();
        }
        Logger.v(TAG, "[BASE] " + ((null != adapter) ? adapter.getClass().getName() : "NULL"));
    }
}
