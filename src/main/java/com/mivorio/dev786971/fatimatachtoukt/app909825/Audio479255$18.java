package com.mivorio.dev786971.fatimatachtoukt.app909825;

// shows the track info without metadata
final class Audio479255$18 implements Runnable {
    final Audio479255 activity;
    final AudioItem item;

    Audio479255$18(Audio479255 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as the metadata listener's null case, except updateControls runs before
        // trackInfoShown is set.
        activity.removeDialog(3);
        activity.hideProgress();
        activity.updateControls();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
