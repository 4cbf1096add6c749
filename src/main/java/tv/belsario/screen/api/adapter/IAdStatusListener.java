package tv.belsario.screen.api.adapter;

/**
 * Ad events that an adapter reports to the SDK.
 */
public interface IAdStatusListener {

    void onAdPodStart();

    void onAdPodEnd();

    void onAdStart(String adId);

    void onAdFirstQuartile();

    void onAdMidPoint();

    void onAdThirdQuartile();

    void onAdCompleted();
}
