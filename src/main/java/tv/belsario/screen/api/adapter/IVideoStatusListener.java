package tv.belsario.screen.api.adapter;

/**
 * Video player events that an adapter reports to the SDK.
 */
public interface IVideoStatusListener {

    void onLoadEvent();

    void onBufferingEvent();

    void onPausedEvent();

    void onFinishedEvent();

    void onFailedEvent();
}
