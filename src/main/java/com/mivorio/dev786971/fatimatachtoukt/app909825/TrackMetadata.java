/*
 * Holds the tags of one audio file, built only through TrackMetadataBuilder. The constructor turns
 * each null field into "", so no field is ever null. The builder's setters store values and return
 * the builder for chaining, and build() copies the values set so far into a new object that
 * nothing can change afterwards.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * The tags of one audio file. A missing tag is an empty string, as in AudioItem.
 */
public final class TrackMetadata {
    /**
     * Built with no setters called, so every field is "".
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Private, so the builder is the only way in.
     */
    private TrackMetadata(final TrackMetadataBuilder builder) {
        title = builder.title != null ? builder.title : "";
        artist = builder.artist != null ? builder.artist : "";
        album = builder.album != null ? builder.album : "";
        year = builder.year != null ? builder.year : "";
        duration = builder.duration != null ? builder.duration : "";
        genre = builder.genre != null ? builder.genre : "";
    }

    /**
     * One shared instance, for a file that could not be read.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Can be reused: each build() reads the current values, and calling a setter again replaces
     * the earlier value, null included.
     */
    public static final class TrackMetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public TrackMetadataBuilder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public TrackMetadataBuilder setArtist(final String artist) {
            this.artist = artist;
            return this;
        }

        public TrackMetadataBuilder setAlbum(final String album) {
            this.album = album;
            return this;
        }

        public TrackMetadataBuilder setYear(final String year) {
            this.year = year;
            return this;
        }

        public TrackMetadataBuilder setDuration(final String duration) {
            this.duration = duration;
            return this;
        }

        public TrackMetadataBuilder setGenre(final String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call gives a new object, so one built earlier does not change when setters are
         * called afterwards.
         */
        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
