package tv.belsario.example;

import android.app.Application;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;

/**
 * The example TV app: shows the SDK's logs and initializes it with the example's app adapter.
 * The sync channel is named from the DIAL device id, or from the device IPs when the system
 * property belsario.example.deviceIpChannel is true.
 */
public class ExampleApp extends Application {

    public static final String APP_ID = "belsario-demo";

    @Override
    public void onCreate() {
        super.onCreate();
        Belsario.getInstance().setVerboseLogLevel();
        Belsario.getInstance().init(this, APP_ID, new ExampleAppAdapter(this),
                new BelsarioOptions.Builder()
                        .enableProduction(true)
                        .setUseDeviceIPSyncChannel(Boolean.getBoolean("belsario.example.deviceIpChannel"))
                        .build());
    }
}
