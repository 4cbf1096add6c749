/*
 * Holds the webOS version used for 8-digit code pairing. It starts from a built-in default and
 * replaces it only when the supplied JSON carries the version key.
 */
package tv.belsario.config;

import org.json.JSONObject;

/**
 * Class containing configuration parameter for LG webOS 8-digit code pairing
 */
public class LgPairingConfig {

    private static final String LG_WEBOS_VERSION_KEY = "lgWebosVersionFor8DigitPairing";

    // Default configs
    private String webosVersion = "4.1.0";

    private LgPairingConfig(){
    }

    public LgPairingConfig(JSONObject pairingConfig) {
        this();
        readConfig(pairingConfig);
    }

    /**
     * A null object or a missing key leaves the default 4.1.0 in place.
     */
    private void readConfig(JSONObject pairingConfig){
        if(null != pairingConfig){
            if(pairingConfig.has(LG_WEBOS_VERSION_KEY)){
                this.webosVersion = pairingConfig.optString(LG_WEBOS_VERSION_KEY);
            }
        }
    }

    public String getWebosVersion() {
        return webosVersion;
    }
}
