/*
 * Source of the active config; ConfigManager sets service or no-config mode.
 */
package tv.belsario.config;

public enum ConfigMode {
    CONFIG_SERVICE_MODE,
    CONFIG_RECOVERY_MODE,
    NO_CONFIG_MODE,
    CONFIG_DISABLED_MODE
}
