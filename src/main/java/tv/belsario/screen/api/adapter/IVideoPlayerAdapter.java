package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.VideoStatus;

/**
 * This interface needs to be implemented by the client application. Belsario uses
 * this interface to get and set the status on the video player.
 */
public interface IVideoPlayerAdapter {
	
	/**
	 * Plays the video.
	 */
	void play();

	/**
	 * Pauses the video and retains its position.
	 */
	void pause();

	/**
	 * Seeks the video to a given position.
	 * 
	 * @param time
	 *            Position to seek to
	 */
	void seekTo(int time);

	/**
	 * Returns the video status. If the video is loaded or the video is playing
	 * then this object must contain valid status values.
	 * 
	 * @return VideoStatus instance
	 */
	VideoStatus getStatus();

}
