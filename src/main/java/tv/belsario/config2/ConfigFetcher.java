/*
 * Requests the config document, the external IP and the applet config from a config service,
 * stores results in ConfigDb and reports each outcome to a ResponseListener. The base address is a
 * system property with trailing slashes stripped and the lowercased environment name appended. It
 * is rebuilt on every call, so changing the property or environment affects later requests.
 * fetchConfig chains two requests: the document is requested only after the IP fetch succeeds, and
 * a failure at either step goes to the same listener. initDefaults sets an empty document without
 * any request.
 */
package tv.belsario.config2;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.ConfigManager;
import tv.belsario.config.Environment;
import tv.belsario.config.command.FetchAppletConfigCommand;
import tv.belsario.config.command.FetchConfigCommand;
import tv.belsario.config.command.FetchExternalIPAddressCommand;
import tv.belsario.core.config.applet.AppletConfig;
import tv.belsario.core.config.applet.AppletResponseParser;
import tv.belsario.util.BelsarioError;
import tv.belsario.util.Logger;
import tv.belsario.util.ResponseListener;

/**
 * Fetches the config of the app id from the config service into ConfigDb. The service address is
 * the system property belsario.config.url; the environment picks the path under it:
 * {url}/{environment}/config/{appId}, {url}/{environment}/ip and {url}/{environment}/applet/{id}.
 */
public class ConfigFetcher {

    private static final String TAG = ConfigFetcher.class.getSimpleName();

    public static final String SERVICE_URL_PROPERTY = "belsario.config.url";

    /**
     * Read afresh by every serviceUrl call; volatile so a change from another thread is seen.
     */
    public static volatile Environment environment = Environment.PRODUCTION;

    private static String serviceUrl() {
        String url = System.getProperty(SERVICE_URL_PROPERTY);
        if (null == url || url.isEmpty()) {
            return null;
        }
        // For example, a property of "svc/cfg//" with PRODUCTION gives "svc/cfg/production".
        return url.replaceAll("/+$", "") + "/" + environment.name().toLowerCase();
    }

    /**
     * Returns true after reporting BAD_ARGS to the listener when no address is set, so callers
     * only need to return.
     */
    private static boolean failWithoutService(ResponseListener<?> listener) {
        if (null != serviceUrl()) {
            return false;
        }
        Logger.error(TAG, "No config service address: set " + SERVICE_URL_PROPERTY);
        listener.onFailure(BelsarioError.create(BelsarioError.BAD_ARGS,
                "No config service address set"));
        return true;
    }

    /**
     * Fetches the external IP address, then the config document of the app id.
     */
    public static void fetchConfig(final ResponseListener<Boolean> listener) {
        fetchExternalIp(new ResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean response) {
                // No address check here: fetchExternalIp has already failed the listener when the
                // address was missing.
                String url = serviceUrl() + "/config/" + ConfigManager.getInstance().getAppId();
                new FetchConfigCommand(url).execute(new ResponseListener<String>() {
                    @Override
                    public void onSuccess(String document) {
                        try {
                            // The whole previous document is replaced only when the new one
                            // parses; a parse error keeps the old one and reports JSON_ERROR.
                            ConfigDb.setConfig(new JSONObject(document));
                        } catch (JSONException e) {
                            listener.onFailure(BelsarioError.create(BelsarioError.JSON_ERROR,
                                    e.getMessage()));
                            return;
                        }
                        // Success is reported only after the document is stored, so the listener
                        // can read it through ConfigDb.
                        listener.onSuccess(true);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        listener.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                listener.onFailure(error);
            }
        });
    }

    public static void fetchExternalIp(final ResponseListener<Boolean> listener) {
        if (failWithoutService(listener)) {
            return;
        }
        new FetchExternalIPAddressCommand(serviceUrl() + "/ip").execute(
                new ResponseListener<String>() {
                    @Override
                    public void onSuccess(String ip) {
                        // The IP is stored before the listener hears of success, so its callback
                        // can read it from ConfigDb.
                        ConfigDb.setExternalIpAddress(ip);
                        listener.onSuccess(true);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        listener.onFailure(error);
                    }
                });
    }

    /**
     * Fetches and parses the config of the applet whose id ConfigManager holds as app id.
     */
    public static void fetchAppletConfig(final ResponseListener<AppletConfig> listener) {
        if (failWithoutService(listener)) {
            return;
        }
        // The applet id in the path is whatever ConfigManager holds as the app id.
        String url = serviceUrl() + "/applet/" + ConfigManager.getInstance().getAppId();
        new FetchAppletConfigCommand(url).execute(new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                // The raw response is parsed in this callback, before the listener sees the
                // result.
                listener.onSuccess(new AppletResponseParser().parse(response));
            }

            @Override
            public void onFailure(BelsarioError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Demo mode: an empty config document, so every getter gives its defaults; no request.
     */
    public static void initDefaults() {
        // Also clears the external IP, so getExternalIpAddress returns null afterwards.
        ConfigDb.setConfig(new JSONObject());
        ConfigDb.setExternalIpAddress(null);
    }
}
