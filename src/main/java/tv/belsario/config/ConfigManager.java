/*
 * Process-wide SDK configuration state: an initialize method stores the app id and context in a
 * ConfigDb, then fetchConfigInfo loads config, either demo defaults or a ConfigFetcher request,
 * and sets sdkStatus and configMode. The channel, device, metrics, system and UI getters answer
 * only while the status is ACTIVE and no fetch is running, and throw ConfigException otherwise.
 * queueConfigFetch separately coalesces external IP refreshes into one request. Listeners wait in
 * copy-on-write lists and are removed as they are answered. Device and network queries pass
 * straight through to DeviceInfo.
 */
package tv.belsario.config;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

import tv.belsario.core.config.applet.AppletConfig;
import tv.belsario.config2.ConfigDb;
import tv.belsario.config2.ConfigFetcher;
import tv.belsario.config2.ConfigPrefs;
import tv.belsario.config2.DeviceInfo;
import tv.belsario.util.AppContext;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;
import tv.belsario.util.BelsarioError;

/**
 * Process-wide singleton; fetch state and callback lists are guarded by the class lock only inside
 * fetchConfigInfo and queueConfigFetch, and each callback leaves its list as it is answered, so one
 * added while answers go out waits for the next answer.
 */
public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * Listeners waiting on the fetchConfigInfo request; emptied by onConfigFetchSuccess or by the
     * fetch failure handler.
     */
    private CopyOnWriteArrayList<ResponseListener<SdkStatus>> configCallbacks = new CopyOnWriteArrayList<ResponseListener<SdkStatus>>();
    /**
     * Listeners waiting on the external IP request started by queueConfigFetch.
     */
    private CopyOnWriteArrayList<ResponseListener<SdkStatus>> fetchCallbacks = new CopyOnWriteArrayList<ResponseListener<SdkStatus>>();
    /**
     * Becomes true only after a successful fetch and false again after a failed one; while true,
     * initializeWithCallback answers at once and initializeWithMode returns early.
     */
    private volatile boolean initialized = false;
    /**
     * True from the start of a config fetch until its success or failure; while set, the getters
     * throw and further fetchConfigInfo calls only queue their listener.
     */
    private volatile boolean fetching = false;
    /**
     * Same role as fetching, but for the external IP request, so concurrent queueConfigFetch calls
     * share one request.
     */
    private volatile boolean pendingQueue = false;
    public boolean debugMode;
    public boolean demoMode;
    /**
     * Set by the service fetch handlers; the demo path leaves it unchanged.
     */
    private volatile ConfigMode configMode;
    private volatile SdkStatus sdkStatus = SdkStatus.INACTIVE;
    // Private instance variables for ConfigManager
    private ConfigDb configDb = null;
    // Private Constructors
    private ConfigManager() {

    }

    /**
     * Double-checked locking; instance is volatile, so no thread sees it before construction
     * completes.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }

        return instance;
    }

    public void initialize(final Context context, final String appId, final ResponseListener<SdkStatus> callback) {
        initializeWithCallback(context, appId, false, false, callback);
    }

    /**
     * A call made while a fetch is still in flight finds initialized false, overwrites app id and
     * context, and has its callback queued on that fetch.
     */
    public void initializeWithCallback(final Context context, final String appId, final boolean demo,
                                       final boolean debug, final ResponseListener<SdkStatus> callback)

    {

        Logger.info(TAG, "Initializing Config Manager");
        // Once initialized, the context and app id arguments are ignored and the callback gets the
        // current status without a new fetch.
        if (this.initialized) {
            if (callback != null)
                callback.onSuccess(this.sdkStatus);
        } else {

            AppContext.init(context);
            // An existing ConfigDb is reused; only its app id and context are replaced.
            if (configDb == null) {
                configDb = new ConfigDb();
            }
            configDb.setAppId(appId);
            configDb.setContext(context);
            debugMode = debug;
            demoMode = demo;
            this.fetchConfigInfo(callback);
        }
    }

    public void initializeWithUrlMode(final Context context, final String appId, final boolean demo,
                                      final boolean debug, final ResponseListener<SdkStatus> callback, final Environment urlMode)

    {
        Logger.info(TAG, "Initializing Config Manager in URLMode " + urlMode);
        // The environment is a static ConfigFetcher setting, so it is set before delegating for
        // the fetch started below, and it also applies to every later fetch.
        ConfigFetcher.environment = urlMode;
        initializeWithCallback( context,  appId,  demo, debug,  callback);

    }

    /**
     * Stores settings only; no fetch starts, so the getters keep throwing until fetchConfigInfo
     * succeeds.
     */
    public void initializeForProduction(final Context context, final String appId, final boolean demo, final boolean debug) {
        this.initializeWithMode(context, appId, demo, debug, Environment.PRODUCTION);
    }

    public void initializeWithMode(final Context context, final String appId, final boolean demo,
                                   final boolean debug, final Environment environment) {
        Logger.debug(TAG, "Initializing config manager in mode = " + environment.toString());
        // The environment changes even when already initialized, before the early return.
        ConfigFetcher.environment = environment;

        if (this.initialized)
            return;

        AppContext.init(context);
        if (configDb == null) {
            configDb = new ConfigDb();
        }
        configDb.setAppId(appId);
        configDb.setContext(context);
        debugMode = debug;
        demoMode = demo;
    }

    /**
     * Runs apart from fetchConfigInfo and never changes sdkStatus; the listener must be non-null
     * because both handlers call it.
     */
    public void initializeForApplet(final Context context, final String appletId, final ResponseListener<AppletConfig> listener) {
        Logger.debug(TAG, "Initializing config manager for applet id = " + appletId);
        AppContext.init(context);
        if (configDb == null) {
            configDb = new ConfigDb();
        }
        configDb.setAppId(appletId);
        configDb.setContext(context);
        // Cleared first, so getStoredChannelConfig returns null until this applet fetch succeeds.
        configDb.setAppletConfig(null);
        ConfigFetcher.fetchAppletConfig(new ResponseListener<AppletConfig>() {
            @Override
            public void onSuccess(AppletConfig response) {
                configDb.setAppletConfig((response));
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(BelsarioError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Put the manager into a reset state.
     */

    public static void reset() {
        // The next getInstance builds a fresh manager with empty listener lists and no ConfigDb;
        // fetch handlers still running update the old instance.
        instance = null;
    }


    private static volatile ConfigManager instance = null;

    public void setValue(String key, String value) {
        // A new ConfigPrefs per call; these values do not depend on initialization or sdkStatus.
        ConfigPrefs configPrefs = new ConfigPrefs();
        configPrefs.putString(key, value);
    }

    public String getValue(String key) {
        String value = null;
        ConfigPrefs configPrefs = new ConfigPrefs();
        value = configPrefs.getString(key);
        return value;
    }

    public SdkStatus getSdkStatus() {
        return sdkStatus;
    }

    public ConfigMode getConfigMode() {
        return configMode;
    }

    public Context getContext() {
        return configDb.getContext();
    }

    public String getAppId() {
        return getAppIdWithoutVersion();
    }

    private String getAppIdWithoutVersion() {
        String ret = configDb.getAppId();
        try {
            // Removes everything from the first dot onward, so "player.3" becomes "player" and
            // "a.b.c" becomes "a".
            ret = ret.replaceAll("\\..*$", "");
        } catch (PatternSyntaxException e) {
            Logger.error(TAG, "Error returning appID without version suffix: "
                    + e.getLocalizedMessage());
        }
        return ret;
    }

    public String getDeviceKey() {
        return DeviceInfo.getDeviceKey();
    }

    public String getPlatform() {
        return DeviceInfo.getDeviceType();
    }

    public boolean isNotAndroid() {
        // Exact, case-sensitive comparison with "android".
        return !DeviceInfo.getDeviceType().equals("android");
    }

    public String generateSessionId() {
        return DeviceInfo.generateSessionId();
    }

    public AppletConfig getStoredChannelConfig() {
        return configDb.getAppletConfig();
    }

    public boolean isNetworkConnected() {
        return DeviceInfo.isNetworkConnected();
    }

    public String getIpv4Address() {
        return DeviceInfo.getIpv4Address();
    }

    public String getExternalIpAddress() throws ConfigException {
        // Refuses only during a config fetch and does not require ACTIVE status; an external IP
        // refresh in progress does not block it.
        if (fetching) {
            throw new ConfigException();
        }

        return configDb.getExternalIpAddress();
    }

    public String buildKey(String appId, String deviceType, String rendezvous) {
        return DeviceInfo.buildChannelHash(appId, deviceType, rendezvous);
    }

    private boolean isActiveMode() {
        // SdkStatus has two values, so this means ACTIVE.
        if ((sdkStatus != SdkStatus.INACTIVE) && !fetching) {
            return true;
        }

        logConfigState("isActiveMode failed! isInitialising=" + fetching);

        return false;
    }

    /**
     * Retrieves the Channel Config params from the config DB
     *
     * @return configParams retrieved from the config DB
     */

    public ChannelConfig getChannelConfig() throws ConfigException {

        if (isActiveMode()) {
            return configDb.getChannelConfig();
        } else {
            Logger.debug(TAG, "getChannelConfig failed");
            throw new ConfigException();
        }
    }

    /**
     * Returns the set of allowed screen device IDs from the ConfigDB
     */
    public Set<String> getAllowedDevices() throws ConfigException {
        if (isActiveMode()) {
            return configDb.getAllowedScreenDeviceIds();
        } else {
            Logger.debug(TAG, "getAllowedDeviceSet failed");
            throw new ConfigException();
        }
    }

    /**
     * Returns the screen device configuration for the given id from the ConfigDB
     */
    public ScreenDeviceConfig getScreenDeviceConfig(String id) throws ConfigException {
        if (isActiveMode()) {
            return configDb.getAllowedScreenDevice(id);

        } else {

            Logger.debug(TAG, "ScreenDeviceConfig failed");
            throw new ConfigException();
        }
    }

    /**
     * Returns the metrics configuration built from the metrics params in the ConfigDB
     */
    public MetricsConfig getMetricsConfig() throws ConfigException {
        if (isActiveMode()) {
            return new MetricsConfig(configDb.getMetricsParams());

        } else {
            Logger.debug(TAG, "GetMetricsConfig failed");
            throw new ConfigException();
        }
    }

    /**
     * Returns the LgPairing configuration from the ConfigDB
     */
    public LgPairingConfig getSystemConfig() throws ConfigException {
        if (isActiveMode()) {
            return configDb.getSystemConfig();
        } else {
            Logger.debug(TAG, "GetSystemConfig failed");
            throw new ConfigException();
        }
    }

    public UiBehaviorConfig getUiConfig() throws ConfigException {
        if (isActiveMode()) {
            return configDb.getUiConfig();
        } else {
            Logger.debug(TAG, "GetUIConfig failed");
            throw new ConfigException();
        }
    }

    public void fetchConfigInfo(final ResponseListener<SdkStatus> callback) {
        Logger.debug(TAG, "In fetchConfigInfo");
        // The listener is added before fetching is checked, so a caller arriving mid-fetch joins
        // the running request instead of starting another.
        synchronized (ConfigManager.class) {
            if (null != callback) {
                configCallbacks.add(callback);
            }

            if (!fetching) {
                fetching = true;

                // Demo mode completes synchronously with defaults and is ACTIVE, so the getters
                // give those defaults.
                if (demoMode) {
                    Logger.debug(TAG, "Sending demo config");
                    ConfigFetcher.initDefaults();
                    sdkStatus = SdkStatus.ACTIVE;
                    onConfigFetchSuccess();
                } else {
                    ConfigFetcher.fetchConfig(
                            new ResponseListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean response) {
                                    configMode = ConfigMode.CONFIG_SERVICE_MODE;
                                    sdkStatus = SdkStatus.ACTIVE;
                                    logConfigState("Finished fetching config data from config service");
                                    onConfigFetchSuccess();
                                }

                                @Override
                                public void onFailure(BelsarioError error) {
                                    // Clearing initialized and fetching lets a later
                                    // initializeWithCallback or fetchConfigInfo start a fresh
                                    // attempt, including one made from inside a listener's
                                    // onFailure.
                                    initialized = false;
                                    fetching = false;
                                    configMode = ConfigMode.NO_CONFIG_MODE;
                                    sdkStatus = SdkStatus.INACTIVE;
                                    // The copy-on-write iterator walks a snapshot, so removing
                                    // during the loop does not throw.
                                    for (ResponseListener<SdkStatus> callback : configCallbacks) {
                                        configCallbacks.remove(callback);
                                        callback.onFailure(error);
                                    }
                                    logConfigState("Failed fetching config data from config service");
                                }
                            });
                }
            }
        }
    }

    private void onConfigFetchSuccess() {
        Logger.debug(TAG, "In onConfigFetchSuccess");
        // Flags are cleared before listeners run, so a listener calling a getter inside onSuccess
        // sees active mode.
        initialized = true;
        fetching = false;
        for (ResponseListener<SdkStatus> responseListener : configCallbacks) {
            configCallbacks.remove(responseListener);
            responseListener.onSuccess(this.sdkStatus);
        }
    }

    /**
     * Does not touch fetching, so the getters keep working during the refresh; listeners receive
     * the current sdkStatus, not the fetch's Boolean result.
     */
    public void queueConfigFetch(final ResponseListener<SdkStatus> callback) {
        synchronized (ConfigManager.class) {
            if (pendingQueue) {
                if (callback != null)
                    fetchCallbacks.add(callback);
            } else {
                pendingQueue = true;
                if (callback != null) {
                    fetchCallbacks.add(callback);
                }
                ConfigFetcher.fetchExternalIp(new ResponseListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response) {
                        pendingQueue = false;
                        for (ResponseListener<SdkStatus> callback : fetchCallbacks) {
                            fetchCallbacks.remove(callback);
                            // Each listener is removed before being called, so it is answered at
                            // most once per request.
                            callback.onSuccess(sdkStatus);
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        pendingQueue = false;
                        for (ResponseListener<SdkStatus> callback : fetchCallbacks) {
                            fetchCallbacks.remove(callback);
                            callback.onFailure(error);
                        }
                    }
                });
            }
        }
    }

    private void logConfigState(String message) {
        Logger.info(TAG, "----------------------------------------------------");
        Logger.info(TAG, message);
        Logger.info(TAG, "Config API Mode : " + configMode);
        Logger.info(TAG, "SDK Mode : " + sdkStatus);
        Logger.info(TAG, "Config DB : " + new ConfigDb());
        Logger.info(TAG, "----------------------------------------------------");
    }

}
