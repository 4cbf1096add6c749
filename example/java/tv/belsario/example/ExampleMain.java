package tv.belsario.example;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import tv.belsario.config2.ConfigFetcher;
import tv.belsario.stubs.ConfigService;
import tv.belsario.stubs.DialDevice;

/**
 * Starts the stand-ins (config service, DIAL device; the pub/sub broker and the phone live in
 * ExampleRun) and runs the example TV app under Robolectric. Argument --device-ip uses the
 * device-IP sync channel instead of the DIAL device id.
 */
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        boolean deviceIp = args.length > 0 && args[0].equals("--device-ip");
        System.setProperty("belsario.example.deviceIpChannel", String.valueOf(deviceIp));

        ConfigService service = new ConfigService(Paths.get("stubs/config"), System.out);
        System.setProperty(ConfigFetcher.SERVICE_URL_PROPERTY, service.url());
        // Outside Robolectric, so the address is read without the SDK (which logs through Android).
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        InetAddress tvAddress = null == eth0 ? null : eth0.inetAddresses()
                .filter(a -> a instanceof Inet4Address).findFirst().orElse(null);
        if (null == tvAddress) {
            System.err.println("[example] no eth0 address: run inside stubs/isolated-net");
            service.stop();
            System.exit(2);
        }
        DialDevice dial = new DialDevice(tvAddress.getHostAddress(), DialDevice.DIAL_TYPE,
                "uuid:2fd4c9a0-1c3b-4c7e-9d6e-5f3a1c2b7d10", "Living Room TV");
        System.out.println("[example] config service " + service.url() + ", DIAL device "
                + dial.location());
        // ExampleRun runs in Robolectric's class loader, so it reads what it needs from properties.
        System.setProperty("belsario.example.dialUsn", dial.usn());

        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[example] failed: " + failure.getTrace());
        }
        dial.stop();
        service.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
