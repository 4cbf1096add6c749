/*
 * Picks the sanitizer for a video: live videos get live-stream rules, all others on-demand rules.
 */
package tv.belsario.screen.sanitizer;

import tv.belsario.screen.api.messages.VideoInfo;

public class SanitizerFactory {

    public static StatusSanitizer create(VideoInfo videoInfo) {
        if (videoInfo.isLive()) {
            return new LiveStatusSanitizer();
        }
        return new VodStatusSanitizer();
    }
}
