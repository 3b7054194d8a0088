package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Wraps AudioManager focus calls and turns focus-change codes into AudioFocusListener calls with a
 * canDuck flag.
 */
public final class AudioFocusHelper
		implements AudioManager.OnAudioFocusChangeListener {
	AudioFocusListener listener;
	AudioManager audioManager;

	public AudioFocusHelper(final Context context, final AudioFocusListener listener) {
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * Abandons audio focus.
	 * @return whether audio focus was abandoned successfully.
	 */
	public final boolean abandonFocus() {
		// Any result other than AUDIOFOCUS_REQUEST_GRANTED counts as failure.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
	}

	/**
	 * Requests audio focus on the music stream.
	 * @return whether audio focus was granted.
	 */
	public final boolean requestFocus(final int durationHint) {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
	}

	/**
	 * Requests audio focus with the given request.
	 * @return whether audio focus was granted or delayed.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public final boolean requestFocusRequest(final AudioFocusRequest request) {
		boolean successfulOperation = false;

		if (request != null) {
			final int result = audioManager.requestAudioFocus(request);

			// DELAYED counts as success, and the real gain arrives later as AUDIOFOCUS_GAIN
			// through onAudioFocusChange.
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
					result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) { //Audio Focus was requested successfully
				successfulOperation = true;
			}
		}

		return successfulOperation;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public final boolean abandonFocusRequest(final AudioFocusRequest request) {
		// A null request returns false without calling AudioManager.
		return request != null && (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request));
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		// Focus changes are dropped when there is no listener.
		if (listener == null) {
			return;
		}

		// Only a duck-able loss reports canDuck true. Other codes are ignored.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onFocusLost(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onFocusGained();
				break;
		}
	}
}
