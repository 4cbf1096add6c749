/*
 * Reports the device's network state through Android's ConnectivityManager and WifiManager,
 * reached through the static Context in AppContext. isWifiConnected checks whether the active
 * network is Wi-Fi, the SSID and BSSID getters query the Wi-Fi network directly and fall back to
 * an empty string, and getLocalIpAddress scans network interfaces for an IPv4 address. The last
 * active NetworkInfo looked up is cached in a static field that isWifiConnected and
 * getActiveNetworkInfo share.
 */
package tv.belsario.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Overwritten on every call to getActiveNetworkInfo, so it holds only the latest lookup, which
     * may be null.
     */
    private static NetworkInfo mActiveNetwork;

    public static boolean isWifiConnected() {

        mActiveNetwork = getActiveNetworkInfo();

        // A null result, meaning no active network, yields false; otherwise the network must be
        // connected and of Wi-Fi type, so an active Ethernet or mobile link returns false.
        if((null != mActiveNetwork)
                && mActiveNetwork.isConnected()
                && mActiveNetwork.isConnectedOrConnecting()) {

            return (mActiveNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string if the context, either system service, the Wi-Fi NetworkInfo or the
     * connection info is missing, or if Wi-Fi is not connected.
     */
    public static String getWifiSsid() {
        String ssid = "";
        if (null != AppContext.getContext()) {
            ConnectivityManager connMgr = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connMgr) {
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (null != networkInfo) {
                    if (networkInfo.isConnected()) {
                        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                        if (null != wifiManager) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                ssid = wifiInfo.getSSID();
                            }
                        }
                    }
                }
            }
        }
        return ssid;
    }

    /**
     * Same null-guarded chain as getWifiSsid, yielding the access point's BSSID or an empty
     * string.
     */
    public static String getWifiBssid() {
        String bssid = "";
        if (null != AppContext.getContext()) {
            ConnectivityManager connMgr = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connMgr) {
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (null != networkInfo) {
                    if (networkInfo.isConnected()) {
                        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                        if (null != wifiManager) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (null != wifiInfo) {
                                bssid = wifiInfo.getBSSID();
                            }
                        }
                    }
                }
            }
        }
        return bssid;
    }

    public static NetworkInfo getActiveNetworkInfo() {

        // Needs AppContext.init to have run, since the context is used here without a null check.
        ConnectivityManager con = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mActiveNetwork = con.getActiveNetworkInfo();

        return mActiveNetwork;
    }

    /**
     * Get the first IPv4 address of an eth0 or wlan0 interface that is up
     * @return  address or null
     */
    public static InetAddress getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                // Interface names match case-insensitively; if both eth0 and wlan0 qualify, the
                // one enumerated first wins.
                if (intf.getName().equalsIgnoreCase("eth0") || intf.getName().equalsIgnoreCase("wlan0")) {
                    if (intf.isUp() && intf.getInetAddresses().hasMoreElements()) {
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                                Logger.d(TAG, "IP = " + inetAddress.getHostAddress() + "| intf=" + intf.getName());
                                return inetAddress;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Reached when no interface qualifies, or when an exception such as a SocketException was
        // swallowed above.
        return null;
    }


}
