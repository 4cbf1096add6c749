/*
 * Wraps the two UDP sockets used for SSDP. A unicast socket on a system-chosen port sends M-SEARCH
 * requests to the multicast group and receives the direct replies. A multicast socket bound to
 * port 1900 joins the group to hear NOTIFY announcements. Both receive paths decode a datagram to
 * text and parse its header lines into a ScreenDevice. They return null for searches, empty
 * packets and service types outside a fixed list. Sending and receiving call open first when it
 * has not yet succeeded.
 */
package tv.belsario.screen.ssdp;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.util.Logger;

/**
 * @class SsdpSocket
 *
 * @description Implements the socket-level encapsulation of sending and receiving a multicast search request for SSDP advertisements
 * 
 */
public class SsdpSocket {

    public static final String TAG = SsdpSocket.class.getSimpleName();
    private static final String LOG_TAG = "BelsarioSSDPSocket";

    /**
     * These are the standard SSDP multicast group and port. They serve both as the destination of
     * searches and as the multicast socket's bound port.
     */
    public final static String MULTICAST_ADDRESS = "239.255.255.250";
    public final static int SSDP_PORT = 1900;

    public final static int DEFAULT_TTL = 20;

    //-----------------------------------------
    // SSDP Service Types
    //-----------------------------------------
    // Search for all services
    public static final String SEARCH_ALL = "ssdp:all";

    // Search for all root devices
    public static final String SEARCH_ROOT_DEVICE = "upnp:rootdevice";

    public static final String SEARCH_LGE_WEBOS = "urn:lge-com:service:webos-second-screen:1";

    public static final String SEARCH_UDAP = "udap:rootservice";

    // DIAL Type Service
    public static final String SEARCH_DIAL = "urn:dial-multiscreen-org:service:dial:1";

    //----------------------------------------
    // Other device types
    //----------------------------------------

    // Roku device type
    public static final String SEARCH_ROKU = "roku:ecp";
    // Sony devices
    public static final String SEARCH_SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SEARCH_SONY_SCALAR = "urn:schemas-sony-com:service:ScalarWebAPI:1";

    //----------------------------------------
    // UPnP device types
    //----------------------------------------
    public static final String SEARCH_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String SEARCH_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public static final String SEARCH_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";

    public static final String SEARCH_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    //----------------------------------------
    // SSDP message header fields
    //----------------------------------------
    // First request lines for MSEARCH, NOTIFY and response messages
    public static final String NOTIFY_LINE   = "NOTIFY * HTTP/1.1";
    public static final String SEARCH_LINE   = "M-SEARCH * HTTP/1.1";
    public static final String RESPONSE_LINE = "HTTP/1.1 200 OK";

    /**
     * SSDP messages use HTTP-style CRLF line endings, and an empty CRLF line ends the headers.
     */
    public static final String CRLF = "\r\n";

    // Header field NTS
    public static final String NTS_ALIVE   = "ssdp:alive";
    public static final String NTS_BYEBYE  = "ssdp:byebye";
    public static final String NTS_UPDATE  = "ssdp:update";

    public static final String HEADER_ST   = "ST";
    public static final String HEADER_NT   = "NT";
    public static final String HEADER_NTS  = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN  = "USN";
    public static final String HEADER_APPLICATION_URL = "Application-URL";

    public static final String HEADER_CACHE_CONTROL = "CACHE-CONTROL";

    private DatagramSocket      unicastSocket;
    private MulticastSocket     multicastSocket;
    private InetAddress         multicastGroup;
    private boolean             opened = false;

    public SsdpSocket() {
    }

    public void open() throws IOException {
        try {
            // No port is given, so the system picks one, and replies to searches sent from this
            // socket come back to that port.
            unicastSocket = new DatagramSocket();
            unicastSocket.setReuseAddress(true);
            multicastGroup = InetAddress.getByName(MULTICAST_ADDRESS);
            // Binding to 1900 and joining the group lets this socket receive NOTIFY messages, and
            // also any M-SEARCH requests sent to the group.
            multicastSocket = new MulticastSocket(SSDP_PORT);
            multicastSocket.setReuseAddress(true);
            multicastSocket.joinGroup(multicastGroup);
            multicastSocket.setBroadcast(true);

            opened = true;
        } catch (SocketException e) {
            Logger.error(TAG, "Could not create SSDP client socket. " + e.toString());
            // The sockets made before the failure are closed; the next call opens new ones
            close();
            throw e;
        }
    }

    public void sendSearch(String type) throws IOException {
        // Opening here lets a socket that was created but never opened still send.
        if(!opened) {
            open();
        }

        try {
            String search = buildSearchMessage(type);
            Logger.debug(TAG, "Sending search message =" + search);
            byte [] ssdpSearchBytes = search.getBytes();
            DatagramPacket ssdpSearch = new DatagramPacket(ssdpSearchBytes, ssdpSearchBytes.length,
                    multicastGroup, SSDP_PORT);

            // Send from the unicast socket so that search responses arrive on it
            unicastSocket.send(ssdpSearch);
        } catch (IOException e) {
            Logger.error(TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }
    }

    //---------------------------------------------
    // SSDP Unicast response receiving API
    //---------------------------------------------
    public ScreenDevice receiveUnicast() throws IOException {
        if(!opened) {
            open();
        }

        // Receive a packet
        byte[] recvBuf = new byte[4096];
        // A datagram longer than the 4096-byte buffer is cut to fit, and only the received length
        // is decoded into the string.
        DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
        Logger.debug(LOG_TAG, "Waiting for unicast SSDP response");
        unicastSocket.receive(packet);
        Logger.debug(LOG_TAG, "Received unicast SSDP response");

        // See if the packet holds the data we're looking for
        String packetData = new String(packet.getData(), 0, packet.getLength());
        return parseResponse(packetData);
    }

    public ScreenDevice receiveMulticast() throws IOException {
        if(!opened) {
            open();
        }

        // Receive a packet
        byte[] recvBuf = new byte[4096];
        DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
        Logger.debug(LOG_TAG, "Waiting for multicast SSDP response");
        // This blocks until a packet arrives on the group. After close, receive throws, which the
        // scanner's receiver treats as the end of its loop.
        multicastSocket.receive(packet);
        Logger.debug(LOG_TAG, "Received multicast SSDP response");

        // See if the packet holds the data we're looking for
        String packetData = new String(packet.getData(), 0, packet.getLength());
        return parseResponse(packetData);
    }

    private ScreenDevice parseResponse(String packetData) {
        boolean multicast = false;
        // Instantiate scanner with packet data
        Scanner scanner = new Scanner(packetData.trim());

        // An empty packet has no message
        if (!scanner.hasNextLine()) {
            // The data is trimmed first, so a packet of only whitespace has no line either and
            // yields null.
            return null;
        }

        // Check first line for any message type
        String firstLine = scanner.nextLine();
        // Search requests seen on the group are not device replies, so they are dropped. Unlike
        // the NOTIFY check, startsWith ignores whatever follows on the line.
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.debug(TAG, "Received M-SEARCH message - ignoring.");
            return null;
        } else if (firstLine.equalsIgnoreCase(NOTIFY_LINE)) {
            Logger.debug(TAG, "Received multicast NOTIFY");
            multicast = true;
        }

        // Any header missing from the message stays "NONE", and a repeated header overwrites the
        // earlier value.
        String type     = "NONE";
        String location = "NONE";
        String usn      = "NONE";
        String server   = "NONE";
        String nts      = "NONE";

        // Parse rest of lines out for parameters
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            int colonIndex = line.indexOf(':');
            // A line that is no header is skipped
            if (colonIndex < 0) {
                continue;
            }
            String param = line.substring(0, colonIndex);
            String arg = line.substring(colonIndex + 1).trim();
            if (param.equalsIgnoreCase(HEADER_LOCATION)) {
                location = arg;
            } else if (param.equalsIgnoreCase(HEADER_USN)) {
                usn = arg;
            } else if (param.equalsIgnoreCase(HEADER_SERVER)) {
                server = arg;
            } else if (param.equalsIgnoreCase(HEADER_NTS)) {
                nts = arg;
            } else if (param.equalsIgnoreCase(HEADER_ST) || param.equalsIgnoreCase(HEADER_NT)) {
                type = arg;
            }
        }

        // Extract IP address from location URL
        Uri uri = Uri.parse(location);
        String ip = uri.getHost();

        Logger.debug(TAG, "==========SSDP multicast message========");
        Logger.debug(TAG, "firstLine:" + firstLine);
        Logger.debug(TAG, "location:" + location);
        Logger.debug(TAG, "st:" + type);
        Logger.debug(TAG, "nts:" + nts);
        Logger.debug(TAG, "usn:" + usn);
        Logger.debug(TAG, "server:" + server);
        Logger.debug(TAG, "ip:" + (null == ip ? "null" : ip));
        Logger.debug(TAG, "=======================================");

        // Check type against list of supported types
        if (!isSupportedType(type)) {
            return null;
        }

        return new ScreenDevice(type, ip, server, usn, location);
    }

    public void close() {
        // Without a unicast socket nothing was opened, so there is nothing to release.
        if(null == unicastSocket) {
            return;
        }

        unicastSocket.close();

        if(null == multicastSocket) {
            return;
        }
        // A failure to leave the group is only logged, and the multicast socket is closed anyway.
        try {
            multicastSocket.leaveGroup(multicastGroup);
        } catch (IOException e) {
            Logger.error(TAG, "IOException " + e.toString());
        }
        multicastSocket.close();
    }

    /**
     * Builds the M-SEARCH request for one search target. MX gives the longest time in seconds that
     * responders may wait before replying, and the final blank line ends the message.
     */
    public static String buildSearchMessage(String searchType) {
        String requestBuffer =
                SEARCH_LINE + CRLF
                + "HOST: " + MULTICAST_ADDRESS + ":" + SSDP_PORT + CRLF
                + "MAN: \"ssdp:discover\"" + CRLF
                + "MX: 3" + CRLF
                + "ST: " + searchType + CRLF
                + CRLF;
        return requestBuffer;
    }

    private boolean isSupportedType(String type) {
        // The checks are exact and case-sensitive against five values. A type missing from the
        // message stays "NONE" and fails, as does a DIAL type written in different case.
        if (type.equals(SEARCH_DIAL)
             || type.equals(SEARCH_ROKU)
             || type.equals(SEARCH_LGE_WEBOS)
             || type.equals(SEARCH_MEDIA_RENDERER)
             || type.equals(SEARCH_SONY_SCALAR)
             ) {
            return true;
        }
        return false;
    }
}
