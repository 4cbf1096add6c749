/*
 * Ad player contract: reports ad status and registers a listener told to load an ad by URL, play
 * it or stop it.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;

public interface IAdPlayerAdapter {
	public interface IAdPlayerListener {
		void onPlayAd();
		
		void onLoadAd(String adUrl);
		
		void onStopAd();
	}
	
	AdStatus getStatus();

	void setAdPlayerListener(IAdPlayerListener listener);
}
