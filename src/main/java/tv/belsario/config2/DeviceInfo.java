package tv.belsario.config2;

import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import tv.belsario.util.AppContext;
import tv.belsario.util.NetworkUtils;

/**
 * Facts about this screen device that config, sync and metrics share.
 */
public class DeviceInfo {

    public static final String TYPE_FIRETV = "firetv";
    public static final String TYPE_ANDROID = "android";

    /**
     * Fire TV models are made by Amazon and named AFT...; every other device is plain Android.
     */
    public static String getDeviceType() {
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER) && null != Build.MODEL
                && Build.MODEL.startsWith("AFT")) {
            return TYPE_FIRETV;
        }
        return TYPE_ANDROID;
    }

    /**
     * "<device type>:<Android id>": the id this screen uses as sender on the sync channel.
     */
    public static String getDeviceKey() {
        String androidId = null;
        if (null != AppContext.getContext()) {
            androidId = Settings.Secure.getString(AppContext.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return getDeviceType() + ":" + (null != androidId ? androidId : Build.MODEL);
    }

    public static boolean isNetworkConnected() {
        if (null == AppContext.getContext()) {
            return false;
        }
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }

    /**
     * A new id for each sync session, so receivers start a new txid sequence for it.
     */
    public static String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The IPv4 address of eth0 or wlan0, or "" when there is none.
     */
    public static String getIpv4Address() {
        InetAddress address = NetworkUtils.getLocalIpAddress();
        return null != address ? address.getHostAddress() : "";
    }

    /**
     * The sync channel name: the SHA-256 hex of "appId:deviceType:rendezvous", the same rule on
     * the screen and the phone.
     */
    public static String buildChannelHash(String appId, String deviceType, String rendezvous) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (appId + ":" + deviceType + ":" + rendezvous).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
