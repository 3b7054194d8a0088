package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * Receives focus changes from AudioFocusHelper. canDuck is true only for a transient, duck-able
 * loss.
 */
public interface AudioFocusListener {

	/**
	 * When the service gains focus, this will be called.
	 */
	void onFocusGained();

	/**
	 * When audio focus is lost, this will be called.
	 * canDuck tells whether playback may go on at a lower volume.
	 */
	void onFocusLost(boolean canDuck);
}
