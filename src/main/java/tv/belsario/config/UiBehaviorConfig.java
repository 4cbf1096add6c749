/*
 * Holds UI behaviour flags and one frequency count, each starting at a built-in default. The
 * public constructor passes the JSON to applyConfig, which stores it and, for each key the JSON
 * contains, replaces the matching default with the JSON value. Each has method reports whether the
 * stored JSON carries its key, and each get method returns the resolved value. Together they let
 * callers tell a configured value from a default.
 */
package tv.belsario.config;

import org.json.JSONObject;

/**
 * Class containing configuration flags for UI components behavior
 */
public class UiBehaviorConfig {

    // Config keys
    private static final String KEY_SHOW_FIRST_TIME_USER_HELP_CARD = "shouldShowFirstTimeUserHelpCard";
    private static final String KEY_SHOW_TROUBLESHOOTING_CARDS = "shouldShowTroubleshootingCards";
    private static final String KEY_SHOW_DEVICE_SELECTION_CARD_ON_DEEP_LINK = "shouldShowDeviceSelectionCardOnDeepLink";
    private static final String KEY_SHOW_DEVICE_SELECTION_CARD_ON_SMART_NOTIFICATION = "shouldShowDeviceSelectionCardOnSmartNotification";
    private static final String KEY_SHOW_SWITCH_VIDEO_CARD = "shouldShowSwitchVideoCard";
    private static final String KEY_PLAY_ON_PHONE_ON_DISCONNECT = "shouldPlayOnPhoneOnDisconnect";
    private static final String KEY_SMART_PLAY_CARD_FREQUENCY = "smartPlayCardFrequency";
    private static final String KEY_PERSIST_SMART_PLAY_ACROSS_SESSIONS = "shouldPersistSmartPlayAcrossSessions";
    private static final String KEY_REPEAT_SMART_PLAY_UNTIL_USER_SELECTS_DEVICE = "shouldRepeatSmartPlayUntilUserSelectsDevice";
    private static final String KEY_SMART_PLAY_INVOKE_PLAY_ON_LOCAL_DEVICE = "shouldSmartPlayInvokePlayOnLocalDevice";
    private static final String KEY_SYNC_RECONNECT = "shouldSyncReconnect";

    // Default behavior flags
    private boolean firstTimeUserHelpCard = false;

    private boolean troubleshootingCards = false;
    private boolean deviceSelectionCardOnDeepLink = true;
    private boolean deviceSelectionCardOnSmartNotification = true;
    private boolean switchVideoCard = false;

    private boolean playOnPhoneOnDisconnect = true;

    /**
     * Stays 0 unless configured. A present value that optInt cannot read as a number also gives 0.
     */
    private int smartPlayCardFrequency = 0;
    private boolean persistSmartPlayAcrossSessions =  true;
    private boolean repeatSmartPlayUntilUserSelectsDevice = false;
    private boolean smartPlayInvokePlayOnLocalDevice = false;

    private boolean syncReconnect = true;

    /**
     * Starts as an empty object, so when the constructor receives null every has method returns
     * false and all defaults stay.
     */
    private JSONObject config = new JSONObject();

    private UiBehaviorConfig() {
    }

    public UiBehaviorConfig(JSONObject behaviorConfig) {
        this();
        applyConfig(behaviorConfig);
    }

    /**
     * Keeps the passed object itself rather than a copy. Later edits to that object change what
     * the has methods report, while the get values stay as read here. optBoolean gives false for a
     * present value it cannot read as a boolean, so shouldSyncReconnect set to yes turns the true
     * default off.
     */
    private void applyConfig(JSONObject uiBehaviorConfig) {
        if (null != uiBehaviorConfig) {
            config = uiBehaviorConfig;
            // Each key is checked with has first, so an absent key keeps its default instead of
            // taking optBoolean's false fallback.
            if (hasFirstTimeUserHelpCard()) {
                firstTimeUserHelpCard = config.optBoolean(KEY_SHOW_FIRST_TIME_USER_HELP_CARD);
            }
            if (hasTroubleshootingCards()) {
                troubleshootingCards = config.optBoolean(KEY_SHOW_TROUBLESHOOTING_CARDS);
            }
            if (hasDeviceSelectionCardOnDeepLink()) {
                deviceSelectionCardOnDeepLink = config.optBoolean(KEY_SHOW_DEVICE_SELECTION_CARD_ON_DEEP_LINK);
            }
            if (hasDeviceSelectionCardOnSmartNotification()) {
                deviceSelectionCardOnSmartNotification = config.optBoolean(KEY_SHOW_DEVICE_SELECTION_CARD_ON_SMART_NOTIFICATION);
            }
            if (hasSwitchVideoCard()) {
                switchVideoCard = config.optBoolean(KEY_SHOW_SWITCH_VIDEO_CARD);
            }
            if (hasPlayOnPhoneOnDisconnect()) {
                playOnPhoneOnDisconnect = config.optBoolean(KEY_PLAY_ON_PHONE_ON_DISCONNECT);
            }
            if (hasSmartPlayCardFrequency()) {
                smartPlayCardFrequency = config.optInt(KEY_SMART_PLAY_CARD_FREQUENCY);
            }
            if (hasPersistSmartPlayAcrossSessions()) {
                persistSmartPlayAcrossSessions = config.optBoolean(KEY_PERSIST_SMART_PLAY_ACROSS_SESSIONS);
            }
            if (hasRepeatSmartPlayUntilUserSelectsDevice()) {
                repeatSmartPlayUntilUserSelectsDevice = config.optBoolean(KEY_REPEAT_SMART_PLAY_UNTIL_USER_SELECTS_DEVICE);
            }
            if (hasSmartPlayInvokePlayOnLocalDevice()) {
                smartPlayInvokePlayOnLocalDevice = config.optBoolean(KEY_SMART_PLAY_INVOKE_PLAY_ON_LOCAL_DEVICE);
            }
            if (hasSyncReconnect()) {
                syncReconnect = config.optBoolean(KEY_SYNC_RECONNECT);
            }
        }
    }

    /**
     * Every has method reads the stored JSON at call time, not a flag captured by applyConfig.
     */
    public boolean hasFirstTimeUserHelpCard() {
        return null != config && config.has(KEY_SHOW_FIRST_TIME_USER_HELP_CARD);
    }

    /**
     * Every get method returns the value resolved in applyConfig, or the default when the key was
     * absent.
     */
    public boolean getFirstTimeUserHelpCard() {
        return firstTimeUserHelpCard;
    }

    public boolean hasTroubleshootingCards() {
        return null != config && config.has(KEY_SHOW_TROUBLESHOOTING_CARDS);
    }

    public boolean getTroubleshootingCards() {
        return troubleshootingCards;
    }

    public boolean hasDeviceSelectionCardOnDeepLink() {
        return null != config && config.has(KEY_SHOW_DEVICE_SELECTION_CARD_ON_DEEP_LINK);
    }

    public boolean getDeviceSelectionCardOnDeepLink() {
        return deviceSelectionCardOnDeepLink;
    }

    public boolean hasDeviceSelectionCardOnSmartNotification() {
        return null != config && config.has(KEY_SHOW_DEVICE_SELECTION_CARD_ON_SMART_NOTIFICATION);
    }

    public boolean getDeviceSelectionCardOnSmartNotification() {
        return deviceSelectionCardOnSmartNotification;
    }

    public boolean hasSwitchVideoCard() {
        return null != config && config.has(KEY_SHOW_SWITCH_VIDEO_CARD);
    }

    public boolean getSwitchVideoCard() {
        return switchVideoCard;
    }

    public boolean hasPlayOnPhoneOnDisconnect() {
        return null != config && config.has(KEY_PLAY_ON_PHONE_ON_DISCONNECT);
    }

    public boolean getPlayOnPhoneOnDisconnect() {
        return playOnPhoneOnDisconnect;
    }

    /**
     * True even when the value is not numeric, in which case getSmartPlayCardFrequency returns 0.
     */
    public boolean hasSmartPlayCardFrequency() {
        return null != config && config.has(KEY_SMART_PLAY_CARD_FREQUENCY);
    }

    public int getSmartPlayCardFrequency() {
        return smartPlayCardFrequency;
    }

    public boolean hasPersistSmartPlayAcrossSessions() {
        return null != config && config.has(KEY_PERSIST_SMART_PLAY_ACROSS_SESSIONS);
    }

    public boolean getPersistSmartPlayAcrossSessions() {
        return persistSmartPlayAcrossSessions;
    }

    public boolean hasRepeatSmartPlayUntilUserSelectsDevice() {
        return null != config && config.has(KEY_REPEAT_SMART_PLAY_UNTIL_USER_SELECTS_DEVICE);
    }

    public boolean getRepeatSmartPlayUntilUserSelectsDevice() {
        return repeatSmartPlayUntilUserSelectsDevice;
    }

    public boolean hasSmartPlayInvokePlayOnLocalDevice() {
        return null != config && config.has(KEY_SMART_PLAY_INVOKE_PLAY_ON_LOCAL_DEVICE);
    }

    public boolean getSmartPlayInvokePlayOnLocalDevice() {
        return smartPlayInvokePlayOnLocalDevice;
    }

    /**
     * Like the other has methods, this returns true for a key present with a JSON null value, for
     * which applyConfig stored false.
     */
    public boolean hasSyncReconnect() {
        return null != config && config.has(KEY_SYNC_RECONNECT);
    }

    public boolean getSyncReconnect() {
        return syncReconnect;
    }
}
