package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.widget.Toast;

final class Audio479255$19 implements Runnable {
    final Audio479255 activity;

    Audio479255$19(Audio479255 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // give up on the track info
        activity.removeDialog(3);
        // trackInfoShown and the info fields are left untouched, so nothing of this track is
        // displayed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
