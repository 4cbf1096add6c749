/*
 * Tests ConfigManager against the local config service: each test resets the SDK, starts the
 * service, then waits on the main looper for a listener's answer. The cases cover getters before
 * and after a successful fetch, a failed fetch for an unknown app id with a retry started from its
 * own failure callback, demo mode, the applet path, and a stored value outliving reset. The
 * service's request log shows which path each fetch used.
 */
package tv.belsario.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkTestSupport;
import tv.belsario.config2.ConfigFetcher;
import tv.belsario.core.config.applet.AppletConfig;
import tv.belsario.stubs.ConfigService;
import tv.belsario.util.BelsarioError;
import tv.belsario.util.ResponseListener;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private ConfigService service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the service starts so a ConfigManager left by an earlier test cannot
        // carry its config or environment into this one.
        SdkTestSupport.resetSdk();
        service = SdkTestSupport.startConfigService();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopConfigService(service);
    }

    /** Initializes for appId and waits for the answer: the status, or the error. */
    private Object initialize(String appId, boolean demo) {
        // Holds the SdkStatus on success or the BelsarioError on failure; the first non-null value
        // ends the wait.
        AtomicReference<Object> result = new AtomicReference<>();
        ConfigManager.getInstance().initializeWithUrlMode(context, appId, demo, false,
                new ResponseListener<SdkStatus>() {
                    @Override public void onSuccess(SdkStatus status) { result.set(status); }
                    @Override public void onFailure(BelsarioError error) { result.set(error); }
                }, Environment.STAGING);
        SdkTestSupport.waitFor("config answer", 10000, () -> null != result.get());
        return result.get();
    }

    @Test
    public void gettersThrowBeforeAFetchAndGiveTheFetchedConfigAfterIt() throws Exception {
        // Initializing without a listener does not make config readable: getChannelConfig is
        // expected to throw ConfigException until a fetch completes.
        ConfigManager.getInstance().initializeWithMode(context, "belsario-demo", false, false,
                Environment.STAGING);
        try {
            ConfigManager.getInstance().getChannelConfig();
            fail("no config before the fetch");
        } catch (ConfigException expected) {
        }

        // The config fetched for belsario-demo allows firetv and android only, which is why the
        // roku lookup below returns null.
        assertEquals(SdkStatus.ACTIVE, initialize("belsario-demo", false));
        ConfigManager config = ConfigManager.getInstance();
        assertEquals("pub-belsario-demo", config.getChannelConfig().pubKey);
        assertEquals("sub-belsario-demo", config.getChannelConfig().subKey);
        assertEquals(Set.of("firetv", "android"), config.getAllowedDevices());
        ScreenDeviceConfig firetv = config.getScreenDeviceConfig("firetv");
        assertEquals("belsario-demo", firetv.dialName);
        assertEquals("pubsub", firetv.getSyncMethod());
        // A filter is added locally and round-tripped through toJson and fromJson to check that
        // the filters map survives serialization with its entry.
        firetv.filters.put("model", "AFT.*");
        assertEquals(firetv.filters,
                ScreenDeviceConfig.fromJson(ScreenDeviceConfig.toJson(firetv).toString()).filters);
        assertNull(config.getScreenDeviceConfig("roku"));
        // The metrics URL points back at the service's own address, so the expected value is built
        // from service.url() rather than a fixed host.
        assertEquals(service.url() + "/metrics/belsario", config.getMetricsConfig().getBelsarioUrl());
        assertEquals("demo-token", config.getMetricsConfig().getMixpanelToken());
        assertEquals("5.0.0", config.getSystemConfig().getWebosVersion());
        assertEquals(3, config.getUiConfig().getSmartPlayCardFrequency());
        assertEquals("127.0.0.1", config.getExternalIpAddress());
        // With STAGING the environment name is the first path segment, giving
        // /staging/config/belsario-demo.
        assertTrue(service.requests.contains("/staging/config/belsario-demo"));
    }

    @Test
    public void anUnknownAppIdLeavesTheSdkInactiveAndARetryFromTheFailureIsAnswered() {
        AtomicReference<Object> retry = new AtomicReference<>();
        ResponseListener<SdkStatus> retryListener = new ResponseListener<SdkStatus>() {
            @Override public void onSuccess(SdkStatus status) { retry.set(status); }
            @Override public void onFailure(BelsarioError error) { retry.set(error); }
        };
        ConfigManager.getInstance().initializeWithMode(context, "no-such-app", false, false,
                Environment.STAGING);
        // The retry is started from inside the first fetch's failure callback, so the test checks
        // that a new fetch is accepted and answered from there.
        ConfigManager.getInstance().fetchConfigInfo(new ResponseListener<SdkStatus>() {
            @Override public void onSuccess(SdkStatus status) { }
            @Override public void onFailure(BelsarioError error) {
                ConfigManager.getInstance().fetchConfigInfo(retryListener);
            }
        });
        SdkTestSupport.waitFor("the retry's answer", 10000, () -> null != retry.get());
        assertTrue(retry.get() instanceof BelsarioError);
        // After both failures the status stays INACTIVE and no config part can be read.
        assertEquals(SdkStatus.INACTIVE, ConfigManager.getInstance().getSdkStatus());
        try {
            ConfigManager.getInstance().getMetricsConfig();
            fail("no config after a failed fetch");
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void demoModeUsesDefaultsWithoutARequest() throws Exception {
        // Demo mode answers ACTIVE with a default config that allows no devices, and the empty
        // request log shows nothing was fetched.
        assertEquals(SdkStatus.ACTIVE, initialize("belsario-demo", true));
        assertTrue(ConfigManager.getInstance().getAllowedDevices().isEmpty());
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void initializeForAppletReturnsTheParsedAppletConfig() {
        AtomicReference<AppletConfig> applet = new AtomicReference<>();
        // initializeForApplet takes no environment argument, so the static
        // ConfigFetcher.environment is set directly; PRODUCTION gives the /production path checked
        // below.
        ConfigFetcher.environment = Environment.PRODUCTION;
        ConfigManager.getInstance().initializeForApplet(context, "belsario-applet",
                new ResponseListener<AppletConfig>() {
                    @Override public void onSuccess(AppletConfig response) { applet.set(response); }
                    @Override public void onFailure(BelsarioError error) { fail(error.getMessage()); }
                });
        SdkTestSupport.waitFor("applet config", 10000, () -> null != applet.get());
        assertEquals("Belsario Applet", applet.get().getAppletName());
        assertEquals(2, applet.get().getMidrollAdCount());
        assertEquals("banner", applet.get().getExtensions()[0].getType());
        // The parsed applet config also becomes the stored channel config, so the same object
        // comes back from getStoredChannelConfig.
        assertEquals(applet.get(), ConfigManager.getInstance().getStoredChannelConfig());
        assertTrue(service.requests.contains("/production/applet/belsario-applet"));
    }

    @Test
    public void setValueKeepsAValue() {
        ConfigManager.getInstance().initializeWithMode(context, "belsario-demo", false, false,
                Environment.PRODUCTION);
        ConfigManager.getInstance().setValue("last_video", "v42");
        ConfigManager.reset();
        // The value is read only after ConfigManager.reset, so it must be kept outside the
        // instance that reset drops.
        assertEquals("v42", ConfigManager.getInstance().getValue("last_video"));
    }
}
