/*
 * Holds one track's metadata as an immutable value whose fields are never null. The constructor
 * turns each null string into "" and a null type into ON_DEMAND, so equals, hashCode and the url
 * checks can call methods on the fields without guards. The url decides how the player opens a
 * track. A non-empty url with no scheme is an asset, and an http or https url is remote and is the
 * only kind counted as downloadable. equals compares all seven fields, while isSame also accepts
 * two items whose urls match after normalizeUrl, ignoring case. The Parcelable form writes the
 * fields in order and rebuilds the item through the constructor.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is either a file name under the playlist's asset folder (no
 * scheme) or an http(s) address.
 */
public final class AudioItem implements Parcelable {
    /**
     * The kinds named in R.array.Audio479255_track_types.
     */
    public enum TrackType {
        ON_DEMAND, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or missing text is a plain on-demand track.
         */
        public static TrackType parse(final String text) {
            for (TrackType type : values()) {
                // equalsIgnoreCase(null) is false, so null text ends at ON_DEMAND; " live_stream "
                // is trimmed and matches LIVE_STREAM.
                if (type.name().equalsIgnoreCase(text != null ? text.trim() : null))
                    return type;
            }
            return ON_DEMAND;
        }
    }

    /**
     * All fields are final and immutable, so one instance serves every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ON_DEMAND);

    public final String url;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    public AudioItem(final String url, final String title, final String description, final String album,
                     final String artist, final String year, final TrackType type) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.year = year != null ? year : "";
        this.type = type != null ? type : TrackType.ON_DEMAND;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return url.length() > 0 && Uri.parse(url).getScheme() == null;
    }

    public boolean isRemote() {
        final String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Drops surrounding blanks and trailing slashes, so "http://a/b/" and "http://a/b" match.
     */
    public static String normalizeUrl(final String url) {
        String normalized = url != null ? url.trim() : "";
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    public static boolean isSame(final AudioItem a, final AudioItem b) {
        // Two nulls count as the same; a null and an item never do.
        if (a == null || b == null)
            return a == b;
        return a.equals(b) || normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        final AudioItem other = (AudioItem) o;
        return url.equals(other.url) && title.equals(other.title) && description.equals(other.description)
                && album.equals(other.album) && artist.equals(other.artist) && year.equals(other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + album.hashCode();
        result = 31 * result + artist.hashCode();
        result = 31 * result + year.hashCode();
        // Combines the same seven fields that equals compares, so equal items hash alike.
        return 31 * result + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Written by name and read back through parse, so an unknown name comes back as ON_DEMAND.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the order writeToParcel
            // used.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.parse(in.readString()));
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
