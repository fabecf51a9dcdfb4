package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.content.res.Resources;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and the player state.
 * Built by {@link PlaylistExpander} from the screens' resource arrays, saved and loaded as JSON by
 * {@link PlaylistLoader}, and shared by reference between the screens, the playlist managers and
 * AudioService.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Why the player moves on: MANUAL is the user's "next", COMPLETED the end of a track.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Track order of a built list. AUTOMATIC keeps the order of the source arrays (a feed's
     * episodes in feed order); the play order then follows shuffleMode.
     */
    public enum Order {AUTOMATIC}

    public String id;
    public String name;
    /** Asset sub-folder of the asset tracks; null or empty means the assets root. */
    public String folder;
    public AudioService.State state = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    // Descriptive properties. Each playlist manager carries its own set of them over when it
    // expands a list; they are kept, copied and saved, but nothing else reads them.
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String genre;
    public String artwork;
    public String entries;
    public String groups;
    public String defaults;
    public String options;
    public String path;
    public String type;
    public String url;
    public String directory;
    public String lastUpdated;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; made when first needed in SHUFFLE mode. */
    private int[] shuffleOrder;

    private static final Random random = new Random();

    // See prepareComparison().
    private static int comparisonRound;
    private int keyRound = -1;
    private String comparisonKey;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
    }

    public int size() {
        return items.size();
    }

    /** Returns the item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the uri of the item at index (the key AudioCacheService stores positions under). */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Accepts a valid index or -1 (no current track); other values are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** True when both lists come from the same source, i.e. have the same id. */
    public boolean hasSameSource(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when both lists hold tracks with the same uris in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            String otherUri = other.items.get(i).uri;
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a comparison round. isEqualTo compares lists by a key made of id, current index and
     * track uris; each list makes its key once per round, so call this before comparing lists
     * that may have changed (the current index changes all the time).
     */
    public static synchronized void prepareComparison() {
        comparisonRound++;
    }

    /**
     * True for the same list, or a list with the same id, the same current index and the same
     * tracks, so a player holding either one plays the same thing.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        return other instanceof Playlist && getComparisonKey().equals(((Playlist) other).getComparisonKey());
    }

    private String getComparisonKey() {
        synchronized (Playlist.class) {
            if (comparisonKey == null || keyRound != comparisonRound) {
                StringBuilder key = new StringBuilder();
                key.append(id).append('\n').append(currentIndex);
                for (AudioItem item : items) {
                    key.append('\n').append(item.uri);
                }
                comparisonKey = key.toString();
                keyRound = comparisonRound;
            }
            return comparisonKey;
        }
    }

    /**
     * Makes a new random play order. The current track stays current and comes first in the new
     * order, so all the other tracks follow it.
     */
    public void shuffle() {
        int count = items.size();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < count; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        shuffleOrder = order;
    }

    // Track index at a position of the play order.
    private int trackAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureShuffleOrder();
            return shuffleOrder[position];
        }
        return position;
    }

    // Position of the current track in the play order (-1 when there is none).
    private int currentPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE && isValidIndex(currentIndex)) {
            ensureShuffleOrder();
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == currentIndex) {
                    return i;
                }
            }
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    // The mode can be switched by assigning shuffleMode, so the order is made on first use.
    private void ensureShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
    }

    /**
     * Moves to the track to play next. Returns true when there is one. With no current track the
     * first track of the play order becomes current. COMPLETED with repeat ONE_TRACK stays on the
     * track; past the end, ALL_TRACKS wraps to the first track, otherwise the index is unchanged
     * and false is returned.
     */
    public boolean moveToNext(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = currentPosition();
        if (position == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        position++;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order. Before the first, ALL_TRACKS wraps to the
     * last track; otherwise the index is unchanged and false is returned. With no current track
     * the first track of the play order becomes current.
     */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = currentPosition();
        if (position == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        position--;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * True when the track arrays hold a podcast feed entry, so the list must be expanded by the
     * screen's playlist manager instead of being built directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromKey(types[i]) == AudioItem.Type.FEED
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /*
     * JSON form used by PlaylistLoader. The play state is not saved: a loaded list is not playing
     * until a screen hands it to the player.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        json.put("genre", genre);
        json.put("artwork", artwork);
        json.put("entries", entries);
        json.put("groups", groups);
        json.put("defaults", defaults);
        json.put("options", options);
        json.put("path", path);
        json.put("type", type);
        json.put("url", url);
        json.put("directory", directory);
        json.put("lastUpdated", lastUpdated);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("duration", item.duration);
            track.put("type", item.type.key);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.fromKey(track.optString("type", null)));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            item.duration = track.optString("duration", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.genre = json.optString("genre", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.entries = json.optString("entries", null);
        playlist.groups = json.optString("groups", null);
        playlist.defaults = json.optString("defaults", null);
        playlist.options = json.optString("options", null);
        playlist.path = json.optString("path", null);
        playlist.type = json.optString("type", null);
        playlist.url = json.optString("url", null);
        playlist.directory = json.optString("directory", null);
        playlist.lastUpdated = json.optString("lastUpdated", null);
        return playlist;
    }

    /**
     * Loads a playlist file (ctor without arguments) or saves one (ctor with the playlist). The
     * managers cancel a load from the main thread by setting state to CANCELLED; the load checks
     * the state while it reads and leaves it CANCELLED. A running save is not interrupted.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        // Written by the worker thread and (CANCELLED) by the main thread.
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch (System.currentTimeMillis()). */
        public volatile long timestamp;

        private final Playlist source;
        private volatile Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            source = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // A cancel that arrives in between is not overwritten.
        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        /**
         * Reads the playlist file from the app's files dir. A missing file throws
         * FileNotFoundException and other read errors IOException; a file that is not a saved
         * playlist leaves the loader FAILED and throws IOException too, so the managers report
         * ERROR_LOADING instead of keeping the LOADING status.
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            if (text == null) {
                return; // cancelled while reading
            }
            try {
                JSONObject json = new JSONObject(text);
                long savedAt = json.getLong("timestamp");
                Playlist playlist = fromJson(json.getJSONObject("playlist"));
                if (!isCancelled()) {
                    loaded = playlist;
                    timestamp = savedAt;
                    finish(LoaderState.DONE);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: an unknown mode name.
                finish(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        // Returns null when cancelled part way.
        private String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", source.toJson());
                byte[] bytes = json.toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load(), or null when nothing was loaded. The saved list is
         * complete, so the context is not needed to rebuild it.
         */
        public Playlist getPlaylist(Context context) {
            return loaded;
        }
    }

    /**
     * Builds a Playlist. Screens use it as a builder: new PlaylistExpander(context), name,
     * fromResources(...), modes, build(). Playlist managers use it to expand a list:
     * new PlaylistExpander(id, name), the list's properties, expand(...), build(); expanding
     * fetches each podcast feed entry and puts the feed's episodes in its place. The managers
     * may cancel() from the main thread while expand() runs on their worker thread.
     */
    public static class PlaylistExpander {

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int TIMEOUT_MILLIS = 15000;
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        public String name;
        public String folder;
        public String ownerClassName;
        public Order order = Order.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String genre;
        public String artwork;
        public String entries;
        public String groups;
        public String defaults;
        public String options;
        public String path;
        public String type;
        public String url;
        public String directory;
        public String lastUpdated;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** Builder role: the screens fill it with fromResources and their settings. */
        public PlaylistExpander(Context context) {
        }

        /** Expander role, for the list with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four string arrays, as they are (a feed entry stays a
         * feed item; only expand() fetches feeds).
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromKey(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries of the arrays, each feed entry replaced by one remote item per episode
         * of the feed. Runs on the caller's thread and does network I/O; a feed that cannot be
         * fetched or parsed makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type itemType = AudioItem.Type.fromKey(at(trackTypes, i));
                    if (itemType == AudioItem.Type.FEED) {
                        try {
                            addEpisodes(files[i], at(titles, i));
                        } catch (IOException | XmlPullParserException e) {
                            if (!cancelled) {
                                e.printStackTrace();
                            }
                            failed = true;
                        } catch (RuntimeException e) {
                            // The JDK's HttpURLConnection can throw this when cancel() disconnects
                            // it part way through a request.
                            if (!cancelled) {
                                throw e;
                            }
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), itemType));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        private void addEpisodes(String feedUrl, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    return;
                }
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = conn.getInputStream();
                try {
                    parseFeed(in, feedTitle);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        // RSS 2.0: one remote item per <item> with an <enclosure url>; the feed's title from the
        // arrays becomes the album.
        private void parseFeed(InputStream in, String feedTitle) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                String tag = parser.getName();
                String namespace = parser.getNamespace();
                boolean plain = namespace == null || namespace.length() == 0;
                if (event == XmlPullParser.START_TAG) {
                    if (plain && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                        episode.album = feedTitle;
                    } else if (episode != null && plain) {
                        if ("title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("pubDate".equals(tag)) {
                            Matcher year = YEAR.matcher(parser.nextText());
                            if (year.find()) {
                                episode.year = year.group(1);
                            }
                        }
                    } else if (episode != null && ITUNES_NAMESPACE.equals(namespace)) {
                        if ("author".equals(tag)) {
                            episode.artist = parser.nextText().trim();
                        } else if ("duration".equals(tag)) {
                            episode.duration = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(tag)) {
                    if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                        episodes.add(episode);
                    }
                    episode = null;
                }
                event = parser.next();
            }
            items.addAll(episodes);
        }

        /** Stops a running expand(); build() then returns null. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                // Unblocks a fetch waiting on the network.
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True until expand() starts (and unless cancelled). */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The built list, or null when expanding was cancelled or a feed failed. A builder without
         * an id gets its name as id, so lists built from the same name share one identity.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.entries = entries;
            playlist.groups = groups;
            playlist.defaults = defaults;
            playlist.options = options;
            playlist.path = path;
            playlist.type = type;
            playlist.url = url;
            playlist.directory = directory;
            playlist.lastUpdated = lastUpdated;
            return playlist;
        }
    }
}
