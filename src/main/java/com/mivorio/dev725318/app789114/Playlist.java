package com.mivorio.dev725318.app789114;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that decide how the
 * player moves through it, and the screen that shows it. A playlist is identified by its id; its
 * items do not change once built.
 */
public class Playlist {

    /**
     * In SHUFFLE mode next() and previous() walk the order array; in SEQUENTIAL mode they walk
     * item indexes directly, and order is kept but not used.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end. ONE_TRACK repeats only a COMPLETED track, so manual moves still
     * step on. ALL_TRACKS wraps at both ends.
     */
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
    /**
     * PlaylistLoader does not save this, so a loaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Held as given. PlaylistBuilder.build and fromJson each pass a list of their own.
     */
    private final List<AudioItem> items;
    /** Play order in SHUFFLE mode: order[p] is the index of the p-th item to play. */
    private int[] order;
    /**
     * -1 means there is no current item.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, so a playlist set to SHUFFLE without shuffle() plays in
        // item order. Example: 3 items give order [0, 1, 2].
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

    /**
     * True when the track arrays (types first, then files) hold an entry whose type expands, a
     * podcast feed; such a playlist is expanded by a PlaylistManager instead of built directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter of the two arrays. An entry with an empty file is skipped whatever
        // its type.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (files[i].length() > 0 && AudioItem.TrackType.of(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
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
        // The -1 test keeps index -1 from matching when there is no current item.
        return index != -1 && index == currentIndex;
    }

    /**
     * The index of the first item that is the same track (AudioItem.isSameAs), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks a later copy is never found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing. An item whose uri is null never matches.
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
        // Two playlists with null ids count as the same.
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
        // Order is compared even in SEQUENTIAL mode, where it has no effect on play.
        return other != null && hasSameItems(other) && Arrays.equals(order, other.order);
    }

    private boolean hasSameItems(Playlist other) {
        // Items are compared position by position with AudioItem.areSame, so the same tracks in
        // another order differ.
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
        // Fisher-Yates: each position swaps with a random one at or below it, giving every
        // permutation an equal chance.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current item to position 0 by swapping it with whatever was there. Example:
        // order [2, 0, 1] with current index 1 becomes [1, 0, 2], so next() goes on to item 0.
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
        // An empty playlist has nowhere to go in any mode.
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended is repeated; a MANUAL skip in ONE_TRACK mode still moves on.
        if (currentIndex != -1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With no current item, the first item in play order is chosen: order[0] in SHUFFLE mode.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        // Example: 3 items in SEQUENTIAL mode with current index 2. Position 3 is past the end, so
        // ALL_TRACKS plays item 0 and the other modes return false.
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
        // With no current item, previous() also starts at position 0, not at the last item.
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
        // position must lie in 0..size-1; callers have already wrapped or rejected it.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Linear search. It returns -1 only when index is absent from order.
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, track
     * types) and copies its own fields onto it. The screens add their arrays as they are
     * (addTracks); the managers expand them on a worker thread (addEntries), where each podcast
     * feed is fetched over HTTP and its episodes take its place. cancel() may come from another
     * thread.
     */
    public static class PlaylistBuilder {
        /**
         * Used for both the connect and the read timeout of each feed fetch.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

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
        /**
         * These flags are volatile because other threads read them, or call cancel(), while
         * addEntries runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * Published for cancel(), which may run on another thread. It is null when no fetch is
         * waiting.
         */
        private volatile Future<List<AudioItem>> fetch;

        /**
         * For the screens, which set the id and the other fields themselves.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * For the managers: the id and url of the playlist being expanded.
         */
        public PlaylistBuilder(String id, String url) {
            this.id = id;
            this.url = url;
        }

        /**
         * Adds the entries of the four array resources as they are, podcast feeds included.
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // titles and descriptions may be shorter than files; entry() gives "" for the missing
            // ones.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, replacing each podcast feed by its episodes (RSS 2.0 items with an
         * enclosure) as FILE tracks. Blocks while it fetches; a feed that cannot be read fails the
         * expansion, and a cancel stops it. Either way build() then gives null.
         */
        public PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                // Checked before each entry, so a cancel between feeds adds nothing more.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (!type.isExpandable()) {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                        continue;
                    }
                    // running brackets only the feed fetch; started brackets the whole call.
                    running = true;
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A cancel also arrives here as an IOException. Only a real read error is
                        // logged and sets failed.
                        if (!cancelled) {
                            Log.w(TAG, "could not read the feed " + files[i], e);
                            failed = true;
                        }
                        // The first feed that fails ends the expansion, and no later entries are
                        // added.
                        break;
                    } finally {
                        running = false;
                    }
                }
            } finally {
                started = false;
            }
            return this;
        }

        /**
         * Fetches the feed on a thread of its own, so that cancel() ends the wait at once; the
         * abandoned fetch ends by itself when its read fails or times out.
         */
        private List<AudioItem> readFeed(final String feedUrl) throws IOException, XmlPullParserException {
            final FutureTask<List<AudioItem>> task = new FutureTask<>(() -> fetchFeed(feedUrl));
            // Published before the cancel check below, so a cancel() on either side of that check
            // is seen: before it by the check, after it through fetch.
            fetch = task;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                final Thread thread = new Thread(task, "feed " + feedUrl);
                // A daemon thread does not keep the VM from exiting while an abandoned fetch is
                // still running.
                thread.setDaemon(true);
                thread.start();
                // Blocks until the fetch ends, or until cancel() cancels the task, which makes
                // get() throw CancellationException.
                return task.get();
            } catch (CancellationException | InterruptedException e) {
                // Both ways of cancelling are reported as IOException, so addEntries handles them
                // in one place.
                throw new IOException("cancelled", e);
            } catch (ExecutionException e) {
                // Unwraps the fetch thread's exception so the caller sees its original type.
                if (e.getCause() instanceof XmlPullParserException) {
                    throw (XmlPullParserException) e.getCause();
                }
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } finally {
                // Cleared so that a later cancel() does not target a task that has already
                // finished.
                fetch = null;
            }
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // Any status other than 200 counts as an unreadable feed and fails the whole
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The items of an RSS 2.0 channel that have an enclosure: title, description and the
         * enclosure's url. Elements of other namespaces (itunes:title and the like) are skipped.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            final List<AudioItem> episodes = new ArrayList<>();
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the charset from the document itself.
            parser.setInput(in, null);
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                final boolean plain = parser.getNamespace() == null || parser.getNamespace().isEmpty();
                if (event == XmlPullParser.START_TAG && plain) {
                    final String tag = parser.getName();
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                    } else if (episode != null && "title".equals(tag)) {
                        // nextText() consumes the text and stops on the closing tag, so the loop
                        // resumes after it.
                        episode.title = parser.nextText().trim();
                    } else if (episode != null && "description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if (episode != null && "enclosure".equals(tag)) {
                        // With several enclosures the last url wins. A missing attribute leaves
                        // uri null.
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(parser.getName())) {
                    // Items with no enclosure url are dropped.
                    if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            return episodes;
        }

        private static String entry(String[] values, int i) {
            // A null or too-short array gives "" for the missing entries.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * True while addEntries is under way.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * True while a feed is being fetched.
         */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops the expansion: the wait for the feed being read ends and no further entry is added.
         */
        public void cancel() {
            // Set before the fetch is cancelled, so addEntries treats the ended fetch as a cancel
            // and not as a failure.
            cancelled = true;
            // Read once into a local, because readFeed may clear the field at any moment.
            final Future<List<AudioItem>> fetch = this.fetch;
            if (fetch != null) {
                // true also interrupts the fetch thread; the get() in readFeed returns at once.
                fetch.cancel(true);
            }
        }

        /**
         * The playlist, null when a feed could not be read or the expansion was cancelled. A
         * playlist in SHUFFLE mode gets a shuffled play order at once.
         */
        public Playlist build() {
            // Items from a cancelled or failed expansion are never turned into a playlist.
            if (cancelled || failed) {
                return null;
            }
            // A copy, so later changes to the builder's list do not reach the playlist.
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
            // Only SHUFFLE gets a drawn order; the other modes keep the identity order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or loads one back: what the playlist needs to
     * come back the same (its fields, modes, current index, play order and items). A load can be
     * cancelled from another thread through cancelMode.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Polled between buffer reads and between items, so a cancel takes effect at the next
         * check.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded file was last written, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        /**
         * Volatile so that other threads can poll these flags during a load or a save.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * To load a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * To save the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the app's file; FileNotFoundException when there is none. A
         * file that is not a playlist leaves isFailed() true, a cancel isCancelled().
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            // A load that fails or is cancelled does not leave an earlier playlist behind.
            playlist = null;
            // FileNotFoundException from openFileInput is not caught and reaches the caller;
            // loading is still reset.
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Stops reading as soon as CANCEL is seen; the partial text is then never parsed.
                for (int n; (n = in.read(buffer)) != -1 && cancelMode != CancelMode.CANCEL; ) {
                    text.write(buffer, 0, n);
                }
                if (cancelMode != CancelMode.CANCEL) {
                    playlist = fromJson(new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8)));
                }
                // Set only when the read and the parse finished without an exception.
                cancelled = cancelMode == CancelMode.CANCEL;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "not a playlist: " + filename, e);
                failed = true;
            } finally {
                loading = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /**
         * The loaded playlist; null when none was loaded.
         */
        public Playlist createPlaylist(Context context) {
            // A cancelled or failed load gives null even if a playlist was built.
            return cancelled || failed ? null : playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }

        /**
         * True when no playlist, or one without tracks, was loaded.
         */
        public boolean isEmpty() {
            return playlist == null || playlist.size() == 0;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // putOpt leaves null values out, so they read back as null through optString(name,
                // null).
                items.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year)
                        .putOpt("trackType", item.trackType != null ? item.trackType.name() : null));
            }
            final JSONArray order = new JSONArray();
            // Saved as it is, so a SHUFFLE playlist comes back with the same play order.
            for (int index : playlist.order) {
                order.put(index);
            }
            // The modes use put, not putOpt, because fromJson requires them.
            return new JSONObject().putOpt("id", playlist.id).putOpt("url", playlist.url)
                    .putOpt("name", playlist.name).putOpt("folder", playlist.folder)
                    .putOpt("path", playlist.path).putOpt("cacheDir", playlist.cacheDir)
                    .putOpt("activityClassName", playlist.activityClassName)
                    .put("expandMode", playlist.expandMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("order", order).put("items", items);
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            // A cancel stops adding items; load() then discards the result.
            for (int i = 0; i < array.length() && cancelMode != CancelMode.CANCEL; i++) {
                final JSONObject object = array.getJSONObject(i);
                final AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                        object.optString("description", null),
                        object.has("trackType") ? AudioItem.TrackType.of(object.getString("trackType")) : null);
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
            }
            final Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.url = json.optString("url", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.path = json.optString("path", null);
            playlist.cacheDir = json.optString("cacheDir", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            // getString throws JSONException when a mode is missing, and valueOf throws
            // IllegalArgumentException for an unknown name. load() catches both.
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray order = json.getJSONArray("order");
            // The saved order is used only when its length equals the item count. Otherwise the
            // identity order from the constructor stays.
            for (int p = 0; p < order.length() && order.length() == items.size(); p++) {
                playlist.order[p] = order.getInt(p);
            }
            // Goes through setCurrentIndex, so an out-of-range saved index becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
