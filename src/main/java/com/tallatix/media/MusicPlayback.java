package com.tallatix.media;

import android.graphics.Bitmap;
import android.media.session.PlaybackState;

import com.tallatix.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static class that holds the state of the actual music playback.
 */
public class MusicPlayback {

    // Metadata of the current track - null when nothing is playing
    private static TrackMetadata metadata = null;

    // Playback state - starts as STATE_NONE
    private static PlayerState playbackState = new PlayerState(0, true, true);

    // Listeners notified about metadata and playback state changes
    private static List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();

    /**
     * Updates the current metadata.
     *
     * @param newMetadata The new metadata object
     */
    public static void updateMetadata(final TrackMetadata newMetadata) {
        // Listeners hear only about metadata whose title or artist differs, since equals ignores
        // the artwork.
        if (newMetadata != null && !newMetadata.equals(metadata)) {
            Logger.info("MusicPlayback", "New metadata : " + newMetadata);
            metadata = newMetadata;
            for (PlaybackListener listener: listeners) {
                listener.onMetadataChanged(newMetadata);
            }
        }
        // Metadata is dropped when the update is null or playback is already stopped or absent, so
        // a track arriving after a stop is cleared straight away.
        if (newMetadata == null || (playbackState != null
                && (playbackState.getState() == PlaybackState.STATE_STOPPED
                || playbackState.getState() == PlaybackState.STATE_NONE))) {
            Logger.info("MusicPlayback", "Metadata cleared");
            metadata = null;
            for (PlaybackListener listener: listeners) {
                // Listeners are told of the cleared metadata, so they show what is stored.
                listener.onMetadataChanged(null);
            }
        }
    }

    /**
     * Takes a raw PlaybackState constant; the state counts as changed when the state, the
     * previous-available flag or the next-available flag differs.
     */
    public static void updatePlaybackState(int state, boolean previousAvailable, boolean nextAvailable) {
        PlayerState newState = new PlayerState(state, previousAvailable, nextAvailable);

        // Log
        Logger.info("MusicPlayback", "New playback state : " + state);

        // Check if the state has really changed
        if (!newState.equals(playbackState)) {
            playbackState = newState;
            for (PlaybackListener listener: listeners) {
                listener.onPlaybackStateChanged(playbackState);
            }
        }

        // If the playback state is in really "stopped" mode, clear the metadata
        if (state == PlaybackState.STATE_STOPPED || state == PlaybackState.STATE_NONE) {
            metadata = null;
            playbackState = newState;
            for (PlaybackListener listener: listeners) {
                listener.onMetadataChanged(null);
            }
        }
    }

    // Returns true if there is currently a playback running.
    public static boolean isActive() {
        // Paused, buffering and other non-terminal states all count as active; only stopped, error
        // and none do not.
        return (playbackState.getState() != PlaybackState.STATE_STOPPED
                && playbackState.getState() != PlaybackState.STATE_ERROR
                && playbackState.getState() != PlaybackState.STATE_NONE);
    }

    // Returns true if the playback is playing or buffering.
    public static boolean isPlaying() {
        return (playbackState.getState() == PlaybackState.STATE_PLAYING
                || playbackState.getState() == PlaybackState.STATE_BUFFERING);
    }

    // Getter methods
    public static TrackMetadata getMetadata() {
        return metadata;
    }

    public static PlayerState getPlaybackState() {
        return playbackState;
    }

    /**
     * Listeners are held statically until removed, and the same listener can be added twice.
     */
    public static void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    /**
     * Set of metadata values of a playback update.
     * This class contains a set of commonly used metadata fields.
     */
    public static class TrackMetadata {
        private Bitmap artwork = null;
        private String artist = "";
        private String title = "";

        /**
         * Creates a new metadata object with the specified fields.
         */
        public TrackMetadata(String title, String artist, Bitmap artwork) {
            this.title = title;
            this.artist = artist;
            this.artwork = artwork;
        }

        /**
         * Gets the track's title.
         *
         * @return The track's title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Gets the track's artist.
         *
         * @return The track's artist.
         */
        public String getArtist() {
            return artist;
        }

        /**
         * Returns the album art bitmap.
         *
         * @return The album art bitmap.
         */
        public Bitmap getArtwork() {
            return artwork;
        }

        @Override
        public String toString() {
            return title + " - " + artist;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof TrackMetadata) {
                TrackMetadata other = (TrackMetadata) o;
                return other.title != null && other.title.equals(title)
                        && other.artist != null && other.artist.equals(artist);
            }
            return false;
        }
    }

    public static class PlayerState {
        private int state;
        private boolean previousAvailable = true;
        private boolean nextAvailable = true;

        public PlayerState(int state, boolean previousAvailable, boolean nextAvailable) {
            this.state = state;
            this.previousAvailable = previousAvailable;
            this.nextAvailable = nextAvailable;
        }

        public int getState(){
            return state;
        }

        public boolean isPreviousAvailable() {
            return previousAvailable;
        }

        public boolean isNextAvailable() {
            return nextAvailable;
        }

        @Override
        public boolean equals(Object o) {
            if ((o == null && this != null) || (o != null && this == null)) {
                return false;
            }
            if (o != null && this != null) {
                if (!(o instanceof PlayerState)) {
                    return false;
                }
                PlayerState other = (PlayerState) o;
                return (other.nextAvailable == nextAvailable
                        && other.previousAvailable == previousAvailable
                        && other.state == state);
            }
            return true;
        }
    }

    /**
     * Interface to react to a playback update.
     */
    public static interface PlaybackListener {
        public void onPlaybackStateChanged(PlayerState state);
        public void onMetadataChanged(TrackMetadata metadata);
    }

}
