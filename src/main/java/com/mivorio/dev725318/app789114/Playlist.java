package com.mivorio.dev725318.app789114;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that decide how the
 * player moves through it, and the screen that shows it. A playlist is identified by its id; its
 * items do not change once built.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the player moves on: the user asked (MANUAL), or the current track played to its end
     * (COMPLETED), which repeats it in ONE_TRACK mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";

    public String id;
    public String url;
    public String name;
    /** Assets folder of the bundled tracks; an asset's path is folder + "/" + uri when set. */
    public String folder;
    public String path;
    public String cacheDir;
    /** Class name of the screen that shows this playlist; the player's notification opens it. */
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: order[p] is the index of the p-th item to play. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Logs that a screen is about to reconcile its playlist with the player's; a debugging aid.
     */
    public static void trace() {
        Log.v(TAG, "syncing a screen's playlist with the player's");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of the current item, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current item.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The index of the first item that is the same track (AudioItem.isSameAs), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same content: a playlist with the same id and folder and the same tracks in the same
     * places.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && (folder == null ? playlist.folder == null : folder.equals(playlist.folder))
                && hasSameItems(playlist);
    }

    /**
     * The same tracks in the same places, played in the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && hasSameItems(other) && Arrays.equals(order, other.order);
    }

    private boolean hasSameItems(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE mode; the current item, if any, comes first in it.
     */
    public void shuffle() {
        final Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int p = 1; currentIndex != -1 && p < order.length; p++) {
            if (order[p] == currentIndex) {
                order[p] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next item in play order (the shuffled one in SHUFFLE mode). A COMPLETED track
     * stays current in ONE_TRACK mode; past the last item only ALL_TRACKS wraps to the first.
     * Returns false, leaving the current index as it was, when there is no item to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex != -1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous item in play order; before the first item only ALL_TRACKS wraps to
     * the last. Returns false when there is no item to move to.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, track
     * types) and copies its own fields onto it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String url;
        public String name;
        public String folder;
        public String path;
        public String cacheDir;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String url) {
            this.id = id;
            this.url = url;
        }

        /**
         * Adds one track per file; a missing title or description is left empty, and each type is
         * read by AudioItem.TrackType.of.
         */
        public PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * A playlist in SHUFFLE mode gets a shuffled play order at once.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.url = url;
            playlist.name = name;
            playlist.folder = folder;
            playlist.path = path;
            playlist.cacheDir = cacheDir;
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
