/*
 * STAND-IN for the TV's DIAL service: answers SSDP searches for the DIAL service type (or
 * ssdp:all) with a LOCATION on its own address, and serves its device description over HTTP with
 * an Application-URL header. The address it announces and the service type it answers with can
 * be set, to play another device on the LAN.
 */
package tv.belsario.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

public class DialDevice {

    public static final String DIAL_TYPE = "urn:dial-multiscreen-org:service:dial:1";

    private final String serviceType;
    private final String udn;
    private final String friendlyName;
    private final HttpServer http;
    private final String location;
    private final MulticastSocket ssdp;
    private final Thread responder;

    /**
     * @param host the address the device listens and announces on
     * @param serviceType the service type it answers searches with
     * @param udn its unique device name, "uuid:..."
     */
    public DialDevice(String host, String serviceType, String udn, String friendlyName)
            throws IOException {
        this.serviceType = serviceType;
        this.udn = udn;
        this.friendlyName = friendlyName;

        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        final String base = "http://" + host + ":" + http.getAddress().getPort();
        location = base + "/dd.xml";
        // Only /dd.xml has a handler, so the /apps/ address named in Application-URL gets a 404
        // from the server, unlike a DIAL device, which serves its applications there.
        http.createContext("/dd.xml", exchange -> {
            byte[] body = description().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Application-URL", base + "/apps/");
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();

        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        responder = new Thread(this::answerSearches, "dial-device");
        responder.setDaemon(true);
        responder.start();
    }

    public String location() {
        return location;
    }

    /** The USN it answers searches with. */
    public String usn() {
        return udn + "::" + serviceType;
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                + "    <friendlyName>" + friendlyName.replace("&", "&amp;") + "</friendlyName>\n"
                + "    <manufacturer>Belsario Labs</manufacturer>\n"
                + "    <modelName>BTV-1</modelName>\n"
                + "    <UDN>" + udn + "</UDN>\n"
                + "    <serialNumber>SN-" + udn.substring(udn.length() - 6) + "</serialNumber>\n"
                + "    <serviceList><service>\n"
                + "      <serviceType>urn:dial-multiscreen-org:service:dial:1</serviceType>\n"
                + "      <serviceId>urn:dial-multiscreen-org:serviceId:dial</serviceId>\n"
                + "    </service></serviceList>\n"
                + "  </device>\n"
                + "</root>\n";
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                if (!message.contains("ST: " + DIAL_TYPE) && !message.contains("ST: ssdp:all")) {
                    continue;
                }
                // The reply goes out at once, without the random delay up to the search's MX that
                // UPnP devices use, and this device never multicasts NOTIFY announcements of its
                // own.
                String response = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location + "\r\n"
                        + "SERVER: Linux/4.9 UPnP/1.0 BelsarioDial/1.0\r\n"
                        + "ST: " + serviceType + "\r\n"
                        + "USN: " + usn() + "\r\n"
                        + "\r\n";
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    System.err.println("dial-device: " + e);
                }
            }
        }
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }
}
