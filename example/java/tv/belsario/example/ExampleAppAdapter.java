/*
 * Turns the SDK's start request into an Intent that opens PlayerActivity, carrying the VideoInfo
 * and start position as extras that PlayerActivity.onCreate reads back.
 */
package tv.belsario.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Opens the player screen for the video the SDK asks for.
 */
public class ExampleAppAdapter implements IAppAdapter {

    private final Context context;

    public ExampleAppAdapter(Context context) {
        // Keeps the application context so that start can still open a screen when the SDK passes
        // no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void start(Activity appActivity, VideoInfo videoInfo, int startPos) {
        System.out.println("[app] start " + videoInfo.getGUID() + " at " + startPos);
        Context from = null != appActivity ? appActivity : context;
        // FLAG_ACTIVITY_NEW_TASK lets the application context start an activity.
        from.startActivity(new Intent(from, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PlayerActivity.EXTRA_VIDEO, videoInfo)
                .putExtra(PlayerActivity.EXTRA_POSITION, startPos));
    }
}
