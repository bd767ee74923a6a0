package com.mivorio.dev725318.app789114;

/**
 * What the track-info dialog shows beside the playlist item: a live stream's server status
 * (listener counts, bitrate, the song playing) or a file's own tags (song title, artist, album,
 * year). Fields that were not read stay 0 or null.
 */
public class TrackInfo {

    /**
     * Built with null, so its song title is "".
     */
    private static final TrackInfo NONE = new TrackInfo(null);

    /** Stream status from the server: 0 when the source is down, else up. */
    public int status;
    /**
     * Left at 0 unless the stream's status was read.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist;
    public String album;
    public String year;
    private final String songTitle;

    public TrackInfo(String songTitle) {
        // null is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The song playing on a stream, or the title tag of a file; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared "nothing known" marker; callers compare it with ==.
     */
    public static TrackInfo none() {
        return NONE;
    }
}
