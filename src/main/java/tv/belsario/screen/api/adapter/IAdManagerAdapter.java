/*
 * Ad-progress callback contract: a registered listener receives start, quartile, completion and
 * content pause/resume events.
 */
package tv.belsario.screen.api.adapter;

public interface IAdManagerAdapter {
	
	public interface IAdManagerListener {
		void onStart();
		
		void onFirstQuartile();
		
		void onMidPoint();
		
		void onThirdQuartile();
		
		void onComplete();
		
		void onContentPause();
		
		void onContentResume();
	}
	
	void setAdManagerListener(IAdManagerListener listener);
}
