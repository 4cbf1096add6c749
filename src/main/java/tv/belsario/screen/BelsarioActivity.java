/*
 * Chooses which screen to start each time this activity resumes, based on the extras of its
 * current intent. onNewIntent swaps in the new intent and raises a flag. onResume then tries five
 * cases in order: a duplicate marker, DIAL parameters, a parcelled VideoInfo, a PLAY action with a
 * guid, and finally any other extras. After acting on an intent it writes EXTRA_DUPLICATE into it,
 * so resuming later with the same intent falls through to launchDefault. The playerLaunched and
 * homeLaunched flags record the last screen started, so a default launch can reopen home or
 * finish.
 */
package tv.belsario.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.control.ScreenController;
import tv.belsario.screen.controller.ScreenInitializer;
import tv.belsario.util.Logger;

public class BelsarioActivity extends Activity {

	private static final String TAG = BelsarioActivity.class.getSimpleName();

	/**
	 * launchPlayer and launchHome set these two as a pair, one true and the other false;
	 * launchDefault reads them to decide between relaunching home and finishing.
	 */
	private boolean playerLaunched = false;
	private boolean homeLaunched = false;
	/**
	 * Set only by onNewIntent and cleared in onResume's branch for a new intent that carries no
	 * extras.
	 */
	private boolean newIntentReceived = false;

	public static final String EXTRA_VIDEO_INFO = "tv.belsario.launcher.video_info";
	public static final String EXTRA_VIDEO_POSITION = "tv.belsario.launcher.video_position";
	/**
	 * Any non-null string under this key marks an intent that has already been acted on.
	 */
	public static final String EXTRA_DUPLICATE = "tv.belsario.launcher.duplicate";

	public static final String EXTRA_RECEIVER_APP_ID = "vzb_receiver_app_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v(TAG, "In OnCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.v(TAG, "OnNewIntent");
		newIntentReceived = true;
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.v(TAG, "OnResume");

		// Called on every resume, before the intent is examined.
		ScreenInitializer.initialize(getApplicationContext());

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		if (null != extras) {

			// Print the extras for debugging
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				Logger.d(TAG, String.format("Intent extras: %s %s (%s)", key,
						String.valueOf(value),
						null == value ? "null" : value.getClass().getName()));
			}

			// Check if this is a duplicate intent
			String duplicate = extras.getString(EXTRA_DUPLICATE);
			// Checked first because every other branch writes this marker into the stored intent,
			// so a later resume with that same intent object takes the default path instead of
			// repeating the launch.
			if (null != duplicate) {
				Logger.d(TAG,
						"Performing default launch (saw duplicate intent though)");
				launchDefault();
				return;
			}

			String dialParams = extras.getString("com.amazon.extra.DIAL_PARAM");
			if (null != dialParams) {
				Logger.d(TAG, "Performing DIAL launch");
				// Add the receiver app id from the DIAL params to the launch
				// parameters
				Bundle launchParams = parseDialParams(dialParams, extras);
				// The marker is written to the intent held by the activity, which getIntent()
				// returns again on the next resume.
				getIntent().putExtra(EXTRA_DUPLICATE, "true");
				launchHome(launchParams);
				return;
			}

			VideoInfo videoInfo = extras.getParcelable(EXTRA_VIDEO_INFO);
			if (null != videoInfo) {
				Logger.d(TAG, "Performing video launch");
				// Defaults to 0 when no position extra is present.
				int videoPosition = getIntent().getIntExtra(EXTRA_VIDEO_POSITION, 0);
				getIntent().putExtra(EXTRA_DUPLICATE, "true");
				launchPlayer(videoInfo, videoPosition);
				return;
			}

			if (null != action && action.equals("tv.belsario.screen.PLAY")) {
				String guid = extras.getString("guid");
				if (null != guid) {
					Logger.d(TAG, "Performing Amazon deeplink launch");
					getIntent().putExtra(EXTRA_DUPLICATE, "true");
					// The guid alone builds the VideoInfo, which starts at position 0; neither
					// launch flag is changed here, so they keep their earlier values.
					VideoInfo launchVideo = new VideoInfo(guid);
					ScreenController.getInstance().startVideo(
							launchVideo, 0);
					return;
				}
			}

			Logger.d(TAG, "Performing external launch with unknown params");
			getIntent().putExtra(EXTRA_DUPLICATE, "true");
			launchHome(extras);
		} else if (newIntentReceived) {
			Logger.d(TAG, "Resumed with intent action = " + intent.getAction());
			newIntentReceived = false;
			launchHome(extras);
		} else {
			launchDefault();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.v(TAG, "In OnDestroy");
	}

	/**
	 * Keeps only the text before the first "&&", splits it on "=", and stores the value in
	 * launchParams only when the name equals EXTRA_RECEIVER_APP_ID. For
	 * "vzb_receiver_app_id=abc&&x=1" it puts "abc". A first part with no "=" throws on params[1],
	 * is logged, and leaves the bundle unchanged. The passed bundle itself is modified and
	 * returned.
	 */
	private Bundle parseDialParams(String dialParams, Bundle launchParams) {
		try {
			// Split the string for other, subsequent params
			String[] params = dialParams.split("&&");
			String primaryParams = params[0];
			params = primaryParams.split("=");
			String paramName = params[0];
			String paramValue = params[1];
			if (paramName.equals(EXTRA_RECEIVER_APP_ID)) {
				launchParams.putString(paramName, paramValue);
			}
		} catch (Exception e) {
			Logger.e(TAG, "Unable to parse dial params");
		}
		return launchParams;
	}

	/**
	 * Home is started after the player or on a first plain launch; after home, a plain resume
	 * finishes this activity.
	 */
	private void launchDefault() {
		Logger.v(TAG, "Performing default launch");
		if (playerLaunched) {
			Logger.v(TAG, "Return from player screen");
			launchHome(null);
		} else if (homeLaunched) {
			Logger.v(TAG, "Return from home screen");
			finish();
		} else {
			launchHome(null);
		}
	}

	private void launchPlayer(VideoInfo videoInfo, int videoPosition) {
		Logger.v(TAG, "Launching player screen");
		playerLaunched = true;
		homeLaunched = false;
		Belsario.getInstance().getAppAdapter().start(this,
				videoInfo, videoPosition);
	}

	private void launchHome(Bundle launchParams) {
		Logger.v(TAG, "Launching home screen");
		homeLaunched = true;
		playerLaunched = false;

		// The home class is resolved by name at run time; a null or unknown name makes
		// Class.forName throw, the exception is swallowed and nothing starts, though the flags
		// above are already set.
		String homeScreenActivityName = ScreenController.getInstance().mHomeScreenActivity;
		try {
			Intent homeIntent = new Intent(this, Class.forName(homeScreenActivityName));
			if (null != launchParams) {
				homeIntent.putExtras(launchParams);
			}
			startActivity(homeIntent);
		} catch (Exception e) {
			// quit silently
		}
	}
}
