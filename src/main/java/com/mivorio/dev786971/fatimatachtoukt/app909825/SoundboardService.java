/*
 * Specialises AudioService for short sound clips. It supplies its own action strings, takes
 * transient focus that lets other apps duck, restarts a clip from the beginning when play arrives
 * while it is already playing, and pauses when audio output becomes noisy. Intents arrive through
 * onStartCommand, which maps each action string to a handler, and the noisy receiver sends its
 * pause through the same path. Focus is requested and released through focusHelper. On Android O
 * and later this uses a cached AudioFocusRequest, and on older versions it uses the stream-based
 * call. focusState guards both so that repeated calls do nothing while already in that state.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
//soundboardservice heritebe de audioservice
	protected AudioFocusRequest focusRequest=null;

	//noisyReceiver heritage de broadcastreceiver
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) { //ACTION_AUDIO_BECOMING_NOISY : broadcast envoye quand la sortie audio repasse sur le haut parleur (ecouteurs debranches)
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev786971.fatimatachtoukt.app909825.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// The pause intent is handed straight to onStartCommand, so it reaches the PAUSE
				// branch of this class without going through the system.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override //soundboard
	public final String getPlayAction() {
		return "com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.REWIND";
	}

	@Override
	protected final void setTrackInfo(String path, long duration) {
		//EMPTY
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// The request is built once and reused, so abandonFocusRequest receives the same object
		// that was used to request focus. Delayed focus gain is accepted, so requestFocusRequest
		// also reports success when the result is DELAYED.
		if (focusRequest == null) {
			focusRequest =
					new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
							.setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(focusHelper)
							.build();
		}
		return focusRequest;
	}

	@Override
	final int getPrimaryKind() {
		return 1;
	}

	@Override
	final int getSecondaryKind() {
		return 2;
	}

	@Override
	protected final void onSourceChanged(final String source) {
		//EMPTY
	}

	@Override
	protected final void onEnterIdle() {
		//EMPTY
	}

	@Override
	protected final void onEnterPaused() {
		//EMPTY
	}

	@Override
	protected final void onEnterPrepared() {
		//EMPTY
	}

	@Override
	protected final void onEnterStopped() {
		//EMPTY
	}

	@Override
	final void handlePlay(final Intent intent) {
		// When a clip is already playing and the controls can seek, the clip is rewound to
		// position 0 before normal play handling, so pressing play again restarts it.
		if (state == PlaybackState.Playing &&
				controls != null &&
				controls.supports(MediaControls.Command.SEEK_TO)) {
			controls.seek(0);
		}
		super.handlePlay(intent);
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes NoFocus only if abandoning succeeds. On failure it stays Focused,
			// so a later call tries again.
			if (focusState == FocusState.Focused &&
					focusHelper != null &&
					focusHelper.abandonFocusRequest(getAudioFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		} else {
			if (focusState == FocusState.Focused &&
					focusHelper != null &&
					focusHelper.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Skipped when focus is already held. On O and later, a delayed grant also counts as
			// success and sets Focused.
			if (focusState != FocusState.Focused && focusHelper != null &&
					focusHelper.requestFocusRequest(getAudioFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if (focusState != FocusState.Focused &&
					focusHelper != null &&
					focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The receiver is registered on the application context, so onDestroy must unregister
			// it from that same context, which it does.
			getApplicationContext().registerReceiver(noisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
			//EMPTY
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}catch (Exception e){
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) { //Appelle quand le media player est pret à jouer la musique
		setState(PlaybackState.Playing);
		// The text takes the form "title (playing)", using the localised string resource for the
		// word in parentheses.
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackReady();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or an action that matches none of the branches does nothing.
		if (intent!=null) {
			String action=intent.getAction();
			if (getPlayAction().equals(action)) {
				handlePlay(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev786971.fatimatachtoukt.app909825.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service until a new start request arrives.
		return START_NOT_STICKY;
	}
}
