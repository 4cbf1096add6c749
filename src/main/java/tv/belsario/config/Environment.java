package tv.belsario.config;

/**
 * Enum to represent different environments
 */
public enum Environment {

    /**
     * Values are only the four listed environments.
     */
    PRODUCTION,
    PRODUCTION_TEST,
    STAGING,
    STAGING_TEST

}
