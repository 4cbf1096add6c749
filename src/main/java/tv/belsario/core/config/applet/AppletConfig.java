/*
 * Holds applet branding, ad settings and an ordered list of extensions, which callers read through
 * public getters. The constructor and setters are package-private, so only code in this package,
 * such as AppletResponseParser, can create and fill an instance. Every field starts as an empty
 * string, 0 or an empty array, and keeps that value until set.
 */
package tv.belsario.core.config.applet;

import android.support.annotation.NonNull;

/**
 * Class containing customization parameters for applet experience
 */
public class AppletConfig {
    private String appletName = "";

    private String splashScreenUrl = "";
    private String primaryColor = "";
    private String secondaryColor = "";
    private String tertiaryColor = "";

    private String adTagUrl = "";
    private String adTagUrlType = "";
    private String adSystemType = "";
    /**
     * Ad counts stay 0 when the response lacks them or holds a value that optInt cannot read.
     */
    private int prerollAdCount = 0;
    private int midrollAdCount = 0;
    private int postrollAdCount = 0;

    /**
     * Starts as a zero-length array so callers can loop over it without a null check.
     */
    @NonNull
    private AppletExtension[] extensions = new AppletExtension[0];

    AppletConfig() {
    }

    public String getAppletName() {
        return appletName;
    }

    void setAppletName(String appletName) {
        this.appletName = appletName;
    }

    public String getSplashScreenUrl() {
        return splashScreenUrl;
    }

    void setSplashScreenUrl(String splashScreenUrl) {
        this.splashScreenUrl = splashScreenUrl;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public String getTertiaryColor() {
        return tertiaryColor;
    }

    void setTertiaryColor(String tertiaryColor) {
        this.tertiaryColor = tertiaryColor;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String getAdTagUrlType() {
        return adTagUrlType;
    }

    void setAdTagUrlType(String adTagUrlType) {
        this.adTagUrlType = adTagUrlType;
    }

    public String getAdSystemType() {
        return adSystemType;
    }

    void setAdSystemType(String adSystemType) {
        this.adSystemType = adSystemType;
    }

    public int getPrerollAdCount() {
        return prerollAdCount;
    }

    void setPrerollAdCount(int prerollAdCount) {
        this.prerollAdCount = prerollAdCount;
    }

    public int getMidrollAdCount() {
        return midrollAdCount;
    }

    void setMidrollAdCount(int midrollAdCount) {
        this.midrollAdCount = midrollAdCount;
    }

    public int getPostrollAdCount() {
        return postrollAdCount;
    }

    void setPostrollAdCount(int postrollAdCount) {
        this.postrollAdCount = postrollAdCount;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its slots show in this config.
     */
    @NonNull
    public AppletExtension[] getExtensions() {
        return extensions;
    }

    /**
     * Replaces the whole array; the parser passes in an array built fresh from the response.
     */
    void setExtensions(@NonNull AppletExtension[] extensions) {
        this.extensions = extensions;
    }
}
