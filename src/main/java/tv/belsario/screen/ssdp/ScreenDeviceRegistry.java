package tv.belsario.screen.ssdp;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.util.Logger;
import tv.belsario.util.NetworkUtils;
import tv.belsario.screen.control.ScreenController;

public class ScreenDeviceRegistry {

	private static final String TAG = "SSDPIDManager";
	private static final String PREFS_NAME = "belsario_ssdp_id_manager";
	private static final String KEY_DEVICE_ID = "belsario_device_id";

	private static volatile ScreenDeviceRegistry sInstance;

	private SsdpScanner mSsdpScanner;
	private CopyOnWriteArraySet<DeviceListener> mPendingListeners;

	private volatile String mUdn;
	private volatile ScreenDevice mOwnDevice;

	private long mStartTimestamp;

	public static ScreenDeviceRegistry getInstance() {
		if (null == sInstance) {
			synchronized(ScreenDeviceRegistry.class) {
				if (null == sInstance) {
					sInstance = new ScreenDeviceRegistry();
				}
			}
		}
		return sInstance;
	}

	public void init() {
		mPendingListeners = new CopyOnWriteArraySet<>();

		mStartTimestamp = System.currentTimeMillis();

		// try to load udn from SharedPrefs;
		mUdn = loadDeviceId();
		Logger.info(TAG, String.format("Reading initial device id from storage: %s in %dms", mUdn, elapsedMs()));

		mSsdpScanner = new SsdpScanner();
		mSsdpScanner.addListener(mScanListener);
		mSsdpScanner.addSearchTarget();
		mSsdpScanner.startScan();
	}

	public void requestDevice(DeviceListener l) {
		if (null != mOwnDevice) {
			// this device's service was already discovered
			Logger.info(TAG, "Device available! " + mOwnDevice.toString());
			if (null != l) {
				l.onDeviceAvailable(mOwnDevice);
			}
		} else {
			// device not discovered yet, have to wait for SSDP discovery
			Logger.info(TAG, "DeviceId not available, waiting for update...");
			if (null != l) {
				mPendingListeners.add(l);
				// The device may have been found, and the waiting listeners called, meanwhile
				if (null != mOwnDevice && mPendingListeners.remove(l)) {
					l.onDeviceAvailable(mOwnDevice);
				}
			}
		}
	}

	private SsdpScanner.ScanListener mScanListener = new SsdpScanner.ScanListener() {
		@Override
		public void onDeviceFound(ScreenDevice device) {
			Logger.info(TAG, "Service detected: " + device.ip);
			InetAddress addr = NetworkUtils.getLocalIpAddress();
			if (addr.getHostAddress().equals(device.ip)) {
				mUdn = device.getUuid();
				mOwnDevice = device;
				Logger.info(
						TAG,
						String.format(
								Locale.US,
								"This device's service found!\n\tIP = %s\n\tID = %s\n\tDiscovered in: %dms",
								device.ip,
								mUdn,
								elapsedMs()
						)
				);

				// Cache the Belsario UUID
				saveDeviceId(mUdn);

				// Stop future scanning
				mSsdpScanner.stopScan();
				mSsdpScanner.removeListener(this);

				if (null != mPendingListeners) {
					// Handle listeners that are currently awaiting UUID
					// Each listener is taken out as it is called, so one that requestDevice adds
					// meanwhile is called exactly once, here or there
					for (DeviceListener l : mPendingListeners) {
						if (mPendingListeners.remove(l)) {
							l.onDeviceAvailable(device);
						}
					}
				}
			}
		}
	};

	private String loadDeviceId() {
		SharedPreferences prefs = ScreenController.getInstance().context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		return prefs.getString(KEY_DEVICE_ID, null);
	}

	private void saveDeviceId(String deviceId) {
		SharedPreferences prefs = ScreenController.getInstance().context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// commit to disk
		prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
	}

	private long elapsedMs() {
		return System.currentTimeMillis() - mStartTimestamp;
	}

	public interface DeviceListener {
		void onDeviceAvailable(ScreenDevice device);
	}
}
