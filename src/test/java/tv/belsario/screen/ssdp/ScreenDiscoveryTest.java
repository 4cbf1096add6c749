/*
 * Checks SSDP discovery of the DIAL device the SDK itself runs on. The first test runs DialDevice
 * instances on the network, one on another address, one on this address with another service type,
 * and one matching both. It expects ScreenDeviceRegistry to hand only the last to a listener that
 * asked earlier, with name, model, manufacturer, UDN and application URL filled in, to store its
 * id in shared preferences, and to give the same device to a later request. The second test sends
 * raw datagrams to the SSDP multicast group and checks which ones SsdpSocket.receiveMulticast
 * turns into a ScreenDevice.
 */
package tv.belsario.screen.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkTestSupport;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.stubs.DialDevice;
import tv.belsario.util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class ScreenDiscoveryTest {

    /**
     * A fixed UDN, so the found device's udn can be compared with it and the second test can reuse
     * it in its USN.
     */
    private static final String OWN_UDN = "uuid:2fd4c9a0-1c3b-4c7e-9d6e-5f3a1c2b7d10";

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        // The reset clears the controller, so the application context is given to it again before
        // the registry runs.
        ScreenController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void findsItsOwnDialDeviceKeepsItsIdAndCallsTheListenersThatWaited() throws Exception {
        String ownIp = NetworkUtils.getLocalIpAddress().getHostAddress();
        // One device has the DIAL type on the wrong address, the other the right address with a
        // non-DIAL type; neither may be taken as this device.
        DialDevice elsewhere = new DialDevice("127.0.0.1", DialDevice.DIAL_TYPE,
                "uuid:11111111-2222-3333-4444-555555555555", "Kitchen TV");
        DialDevice otherService = new DialDevice(ownIp, "upnp:rootdevice",
                "uuid:66666666-7777-8888-9999-000000000000", "Media server");
        AtomicReference<ScreenDevice> found = new AtomicReference<>();
        try {
            ScreenDeviceRegistry.getInstance().init();
            // No device is known yet, so the listener is held and called once the own device turns
            // up.
            ScreenDeviceRegistry.getInstance().requestDevice(found::set);
            // The pause gives the two non-matching devices time to be seen and rejected before the
            // matching one exists.
            Thread.sleep(1500);
            assertNull("neither another address nor another service is this device", found.get());

            // The ampersand in the friendly name checks that it comes through the device
            // description intact.
            DialDevice own = new DialDevice(ownIp, DialDevice.DIAL_TYPE, OWN_UDN, "Living Room & Den TV");
            try {
                SdkTestSupport.waitFor("own device", 10000, () -> null != found.get());
            } finally {
                // Stopping in finally shuts the device down even when the wait times out.
                own.stop();
            }
        } finally {
            elsewhere.stop();
            otherService.stop();
        }

        ScreenDevice device = found.get();
        assertEquals(ownIp, device.ip);
        assertEquals("Living Room & Den TV", device.friendlyName);
        assertEquals("BTV-1", device.modelName);
        assertEquals("Belsario Labs", device.manufacturer);
        assertEquals(OWN_UDN, device.udn);
        // The application URL is built from this device's address with some port and the /apps/
        // path.
        assertTrue(device.applicationUrl.startsWith("http://" + ownIp + ":"));
        assertTrue(device.applicationUrl.endsWith("/apps/"));
        // The device's uuid must be kept under this preferences file and key.
        String kept = RuntimeEnvironment.getApplication()
                .getSharedPreferences("belsario_ssdp_id_manager", Context.MODE_PRIVATE)
                .getString("belsario_device_id", null);
        assertEquals(device.getUuid(), kept);

        AtomicReference<ScreenDevice> later = new AtomicReference<>();
        // With the device already found, the listener is called during requestDevice itself, so
        // later is read without waiting.
        ScreenDeviceRegistry.getInstance().requestDevice(later::set);
        assertEquals(device, later.get());
    }

    /**
     * Sends one UDP datagram to the SSDP multicast address and port from an unbound socket that
     * try-with-resources closes.
     */
    private static void multicast(String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(SsdpSocket.MULTICAST_ADDRESS), SsdpSocket.SSDP_PORT));
        }
    }

    @Test
    public void parsesNotifyMessagesAndDropsSearchesEmptyPacketsAndUnsupportedTypes() throws Exception {
        SsdpSocket socket = new SsdpSocket();
        socket.open();
        try {
            // The socket's own kind of search message and an empty packet both come back as null.
            multicast(SsdpSocket.buildSearchMessage(SsdpSocket.SEARCH_DIAL));
            assertNull(socket.receiveMulticast());
            multicast("");
            assertNull(socket.receiveMulticast());

            // A NOTIFY for upnp:rootdevice is dropped because its type is not DIAL.
            multicast("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "NT: upnp:rootdevice\r\nNTS: ssdp:alive\r\n"
                    + "LOCATION: http://10.77.0.9:8008/dd.xml\r\nUSN: uuid:abc::upnp:rootdevice\r\n\r\n");
            assertNull(socket.receiveMulticast());

            // A full DIAL NOTIFY; the header line without a colon is skipped without stopping the
            // parse, the address comes from LOCATION's host, and the service type from NT.
            multicast("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "LOCATION: http://10.77.0.9:8008/dd.xml\r\n"
                    + "NT: urn:dial-multiscreen-org:service:dial:1\r\nNTS: ssdp:alive\r\n"
                    + "SERVER: Linux UPnP/1.0 Test/1\r\nX-NO-COLON\r\n"
                    + "USN: uuid:2fd4c9a0-1c3b-4c7e-9d6e-5f3a1c2b7d10::urn:dial-multiscreen-org:service:dial:1\r\n\r\n");
            ScreenDevice device = socket.receiveMulticast();
            assertEquals("10.77.0.9", device.ip);
            assertEquals("http://10.77.0.9:8008/dd.xml", device.location);
            assertEquals(SsdpSocket.SEARCH_DIAL, device.serviceType);
            assertEquals("Linux UPnP/1.0 Test/1", device.server);
            assertTrue(device.isDial);
        } finally {
            socket.close();
        }
    }
}
