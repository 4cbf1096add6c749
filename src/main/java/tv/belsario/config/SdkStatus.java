/*
 * Whether config getters answer; ConfigManager serves them only when ACTIVE.
 */
package tv.belsario.config;

public enum SdkStatus {
    ACTIVE,
    INACTIVE
}
