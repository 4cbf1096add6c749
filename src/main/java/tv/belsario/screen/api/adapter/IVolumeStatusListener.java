package tv.belsario.screen.api.adapter;

/**
 * Volume changes that an adapter reports to the SDK.
 */
public interface IVolumeStatusListener {

    void onVolumeChanged(float volume);
}
