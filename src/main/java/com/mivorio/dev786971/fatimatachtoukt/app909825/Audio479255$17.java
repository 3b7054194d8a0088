package com.mivorio.dev786971.fatimatachtoukt.app909825;

// listener for when the track metadata arrives
final class Audio479255$17 implements MetadataListener {
    final Audio479255 activity;
    final AudioItem item;

    Audio479255$17(Audio479255 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackInfo) {
        // Runs whether or not metadata came back. A null trackInfo still opens the info dialog.
        activity.removeDialog(3);
        activity.hideProgress();
        activity.infoTitle = item.title;
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            // Blanked so fields from a previously shown track do not carry over.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        // Set before updateControls so the controls are refreshed with the info already marked as
        // shown.
        activity.trackInfoShown = true;
        activity.updateControls();
        activity.showDialog(2);
    }
}
