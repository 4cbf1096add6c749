package tv.belsario.screen.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A class that holds options for the initialization of Belsario SDK.
 */
public final class BelsarioOptions {

    private boolean production = true;
    private boolean deviceIpSyncChannel = true;
    @Nullable private JSONObject customMetricsAttributes;

    /**
     * Private so options are only obtained through the Builder.
     */
    private BelsarioOptions() {}

    /**
     * Indicates whether to use the production environment.
     *
     * @return the production environment flag
     */
    public boolean isProduction() {
        return production;
    }

    /**
     * Enables the production environment.
     *
     * @param production the production environment flag
     */
    public void enableProduction(boolean production) {
        this.production = production;
    }

    /**
     * Indicates whether to use the Device IP Sync Channel.
     *
     * @return the Device IP Sync Channel flag
     */
    public boolean useDeviceIPSyncChannel() {
        return deviceIpSyncChannel;
    }

    /**
     * Sets whether to use the Device IP Sync Channel.
     *
     * @param useDeviceIPSyncChannel the Device IP Sync Channel flag
     */
    public void setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
        this.deviceIpSyncChannel = useDeviceIPSyncChannel;
    }

    /**
     * The custom metrics attributes to use.
     *
     * @return the JSONObject
     */
    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    /**
     * Sets the metrics attributes.
     *
     * @param customMetricsAttributes the custom metrics attributes
     */
    public void setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        this.customMetricsAttributes = customMetricsAttributes;
    }

    /**
     * Builder class for initializing the BelsarioOptions.
     */
    public static class Builder {
        private BelsarioOptions options;

        /**
         * Constructor
         */
        public Builder() {
            this.options = new BelsarioOptions();
        }

        /**
         * Whether to use the production environment.
         */
        @NonNull
        public BelsarioOptions.Builder enableProduction(boolean production) {
            options.production = production;
            return this;
        }

        /**
         * Whether to use the Device IP Sync Channel.
         */
        @NonNull
        public BelsarioOptions.Builder setUseDeviceIPSyncChannel(boolean useDeviceIPSyncChannel) {
            options.deviceIpSyncChannel = useDeviceIPSyncChannel;
            return this;
        }

        /**
         * Sets custom attributes to be reported with the metrics.
         */
        @NonNull
        public BelsarioOptions.Builder setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
            options.customMetricsAttributes = customMetricsAttributes;
            return this;
        }

        /**
         * Builds the BelsarioOptions.
         */
        @NonNull
        public BelsarioOptions build() {
            // Returns a new object on every call, so later Builder calls leave options already
            // built unchanged.
            BelsarioOptions built = new BelsarioOptions();
            built.production = options.production;
            built.deviceIpSyncChannel = options.deviceIpSyncChannel;
            built.customMetricsAttributes = options.customMetricsAttributes;
            return built;
        }
    }
}
