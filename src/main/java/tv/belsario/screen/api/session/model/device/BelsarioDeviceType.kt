package tv.belsario.screen.api.session.model.device

/**
 * UNKNOWN covers platforms not listed; deviceType in BelsarioDevice may also be null.
 */
enum class BelsarioDeviceType {
    ANDROID_MOBILE,
    IOS,
    ANDROID_TV,
    FIRE_TV,
    ROKU,
    SAMSUNG_TIZEN,
    LG_WEB_OS,
    VIZIO_SMARTCAST,
    UNKNOWN
}
