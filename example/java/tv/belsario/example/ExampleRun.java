package tv.belsario.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.belsario.config.ConfigManager;
import tv.belsario.config2.ConfigFetcher;
import tv.belsario.config2.DeviceInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.ssdp.ScreenDevice;
import tv.belsario.stubs.DialDevice;
import tv.belsario.stubs.Phone;

/**
 * The example TV app running under Robolectric, with a phone that sends the commands read from
 * standard input. A line "wait N" waits N seconds; the run ends at the end of the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    private static final String EOF = "\u0000eof";

    @Test
    public void run() throws Exception {
        AndroidSystem system = new AndroidSystem(RuntimeEnvironment.getApplication());
        system.launch(HomeActivity.class, null);
        if (!system.pumpUntil(20000, () -> ScreenController.getInstance().isSdkActive())) {
            throw new IllegalStateException("the SDK did not become active");
        }

        ConfigManager config = ConfigManager.getInstance();
        String rendezvous = Boolean.getBoolean("belsario.example.deviceIpChannel")
                ? Phone.externalIp(System.getProperty(ConfigFetcher.SERVICE_URL_PROPERTY)) + ":" + DeviceInfo.getIpv4Address()
                : new ScreenDevice(DialDevice.DIAL_TYPE, null, null, System.getProperty("belsario.example.dialUsn"), null).getUuid();
        Phone phone = new Phone(config.getChannelConfig().pubKey, config.getChannelConfig().subKey,
                Phone.channelFor(ExampleApp.APP_ID, DeviceInfo.getDeviceType(), rendezvous),
                "phone-1", System.out);
        System.out.println("[example] ready: type phone commands (start_video <id> <url> [pos] "
                + "[title], play, pause, seek <ms>, stop, vol_up, vol_down, mute, status, hello)");

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (null != (line = in.readLine())) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("[example] input: " + e);
            }
            lines.add(EOF);
        }, "phone-input");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            system.pump();
            String line = lines.poll();
            if (null == line) {
                Thread.sleep(50);
            } else if (EOF.equals(line)) {
                break;
            } else if (line.trim().startsWith("wait")) {
                String[] words = line.trim().split("\\s+");
                long ms = (long) (1000 * Double.parseDouble(words.length > 1 ? words[1] : "1"));
                long end = System.currentTimeMillis() + ms;
                system.pumpUntil(ms + 1000, () -> System.currentTimeMillis() > end);
            } else if (!line.trim().isEmpty()) {
                phone.send(line);
            }
        }
        long end = System.currentTimeMillis() + 1500;
        system.pumpUntil(3000, () -> System.currentTimeMillis() > end);
        phone.leave();
        system.closeAll();
        System.out.println("[example] end of input");
    }
}
