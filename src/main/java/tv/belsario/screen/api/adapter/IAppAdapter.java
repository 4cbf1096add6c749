/*
 * Declares a single start call that takes an activity, video info and a start position.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

import tv.belsario.screen.api.messages.VideoInfo;

public interface IAppAdapter {
    void start(Activity appActivity, VideoInfo videoInfo, int startPos);
}
