/*
 * Describes one applet extension: its type, an order number and a nested config holding an image
 * URL. The setters are package-private, so the parser fills instances. Every field starts
 * non-null, so getConfig().getImageUrl() yields an empty string when nothing was set.
 */
package tv.belsario.core.config.applet;

import android.support.annotation.NonNull;

/**
 * Class for applet extension
 */
public class AppletExtension {

    private String type = "";
    /**
     * Stored as read; the parser places extensions by list position, not by this value.
     */
    private int order = 0;
    private ExtensionConfig config = new ExtensionConfig();

    AppletExtension() {
    }

    void setType(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    public String getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    void setOrder(int order) {
        this.order = order;
    }

    void setConfig(@NonNull ExtensionConfig config) {
        this.config = config;
    }

    @NonNull
    public ExtensionConfig getConfig() {
        return config;
    }

    public static class ExtensionConfig {
        private String imageUrl = "";

        ExtensionConfig() {
        }

        void setImageUrl(@NonNull String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @NonNull
        public String getImageUrl() {
            return imageUrl;
        }
    }
}
