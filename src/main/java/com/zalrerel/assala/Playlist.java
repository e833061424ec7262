/*
 * Keeps an ordered list of tracks and a current index, and moves through them with next() and
 * previous(). The order they follow is either plain index order or a shuffled permutation kept in
 * order. PlaylistBuilder makes instances from resource string arrays, replacing each FEED entry
 * with the tracks parsed from its RSS feed. PlaylistLoader writes an instance to app-private JSON
 * and restores it with its current index and shuffle order. Builder and loader each keep a
 * volatile step that another thread may set to cancelled. They check it between stages and then
 * return without a result.
 */
package com.zalrerel.assala;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** A screen's list of tracks, with its current track, its shuffle and repeat modes and its feed metadata. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How feed entries are expanded: AUTOMATIC, by fetching them when the list is built. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL) or the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The asset folder of the list's asset files: the storage path up to its last '/'. */
    public String folder;
    /** The owning screen's class name. */
    public String id;
    /** The storage path, e.g. "Audio575162/playlist_1015795_869643_575162". */
    public String name;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // Channel metadata of the list's feeds.
    public String description;
    public String author;
    public String category;
    public String language;
    public String source;
    public String imageUrl;
    public String version;

    /**
     * The constructor keeps the caller's list itself, so later changes to that list show here.
     */
    private final List<AudioItem> items;
    /** The play order under SHUFFLE (indexes into items), made by shuffle(). */
    private int[] order;
    /**
     * Has no range check on setCurrentIndex or on JSON restore. A value outside items acts as no
     * current track: getItem gives null, and next() starts at the beginning of the order.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        int slash = name == null ? -1 : name.lastIndexOf('/');
        // For "Audio575162/playlist_1015795_869643_575162" this gives "Audio575162". A name
        // without '/' or a null name gives "".
        folder = slash < 0 ? "" : name.substring(0, slash);
        // An empty list starts with no current track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Whether the arrays hold a feed entry, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Looks only as far as the shorter array. A FEED type with an empty file entry does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so duplicate tracks resolve to the lowest index.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null uri find an item whose uri is null.
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A completed track plays again under ONE_TRACK;
     * past the last track the list wraps under ALL_TRACKS, else a manual move stays on the last
     * track and a completed one leaves no current track (-1).
     */
    public void next(AdvanceReason reason) {
        // Under ONE_TRACK only a completed track repeats. A MANUAL next still moves on. With no
        // current track, it also falls through and moves to the start.
        if (items.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))) {
            return;
        }
        int[] sequence = playOrder();
        int position = positionOf(sequence);
        // Trace with three tracks in order and the current track at index 2: position + 1 = 3 is
        // not below 3. ALL_TRACKS gives 0, a COMPLETED track under OFF gives -1, and MANUAL stays
        // on 2. With current -1, position -1 leads to sequence[0].
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else if (reason != AdvanceReason.MANUAL) {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track of the play order; before the first it wraps only under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] sequence = playOrder();
        int position = positionOf(sequence);
        if (position > 0) {
            currentIndex = sequence[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS || position < 0) {
            currentIndex = sequence[position < 0 ? 0 : sequence.length - 1];
        }
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and then put back at the front. The
            // playing track therefore stays at position 0, and next() continues through the rest
            // in random order. With no valid current track, every index is shuffled.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The same list: the same owner id. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares only ids, so two lists of the same screen match even when their tracks differ.
        // hasSameOrder compares the tracks.
        return other != null && Objects.equals(id, other.id);
    }

    /** The same items in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt when missing or when its length no longer matches items, for example after
            // tracks change or a restored order is stale. The stored array itself is returned.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL builds the identity order 0, 1, … fresh on each call.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Gives -1 when the current index is not in the order. next() and previous() treat that as
     * "start at the beginning".
     */
    private int positionOf(int[] sequence) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: a screen's from its four resource arrays, or a playlist manager's on its
     * worker thread, where build() fetches each feed entry (an RSS 2.0 podcast feed) and puts its
     * enclosures in its place as remote tracks. cancel() and the busy tests work from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * Starts PENDING. build() moves it to RUNNING and then DONE. Once CANCELLED it stays so,
         * and build() returns null from then on.
         */
        private enum Step { PENDING, RUNNING, DONE, CANCELLED }

        /** The storage path; its folder is the asset folder. */
        public String path;
        /** The owning screen's class name, the list's id. */
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String language;
        public String source;
        public String imageUrl;
        public String version;

        /**
         * Kept in the order added. build() puts each FEED entry's tracks in that entry's place.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile Step step = Step.PENDING;
        /**
         * Held only while a feed is being read, so cancel() on another thread can disconnect it
         * and break a blocked read.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder; the screen sets path, owner and modes. */
        public PlaylistBuilder(Context context) {
        }

        /** A playlist manager's builder for the list with this id and name (its storage path). */
        public PlaylistBuilder(String id, String name) {
            // These become the built playlist's id and its name.
            ownerClassName = id;
            path = name;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The number of tracks follows files, so titles, descriptions and types must be at
            // least that long. Artist, album and year start as "".
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(titles[i], "", "", "", descriptions[i], files[i],
                        AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        /** The list, or null when a feed could not be fetched or read, or when cancelled. */
        public Playlist build() {
            // A cancel before build() starts means no feed is ever fetched.
            if (step == Step.CANCELLED) {
                return null;
            }
            step = Step.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    if (entry.type == AudioItem.TrackType.FEED) {
                        items.addAll(fetchFeed(entry.uri));
                    } else {
                        items.add(entry);
                    }
                    // Checked after each entry. A cancel during a fetch ends the build when that
                    // fetch returns or fails.
                    if (step == Step.CANCELLED) {
                        return null;
                    }
                }
            } catch (IOException e) {
                // Keeps CANCELLED instead of DONE, so isCancelled() stays true when the cancel's
                // disconnect is what made the fetch throw.
                if (step != Step.CANCELLED) {
                    step = Step.DONE;
                }
                return null;
            }
            // The metadata may by now include values that fetchFeed filled in from a feed channel.
            Playlist playlist = new Playlist(ownerClassName, path, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.source = source;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            step = Step.DONE;
            return playlist;
        }

        public void cancel() {
            step = Step.CANCELLED;
            // Reads the volatile field once, so the null check and disconnect act on the same
            // connection even if fetchFeed clears the field meanwhile.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        /** The feed's items with an enclosure, as remote tracks; its channel fills the metadata not set yet. */
        private List<AudioItem> fetchFeed(String url) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            // Published before reading starts, so cancel() can reach this connection.
            connection = open;
            Element channel;
            try (InputStream in = open.getInputStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Turns on secure processing and turns off external entities, external DTD loading
                // and entity expansion. Features the platform parser rejects are skipped rather
                // than failing the fetch.
                setFeatureIfSupported(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                // The root element's name is not checked. Only its direct channel child matters.
                Element rss = factory.newDocumentBuilder().parse(in).getDocumentElement();
                channel = child(rss, "channel");
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException(e);
            } finally {
                // Runs on every path, so the connection is always released and cancel() never
                // disconnects a finished connection.
                open.disconnect();
                connection = null;
            }
            if (channel == null) {
                throw new IOException("not an RSS feed: " + url);
            }
            String album = text(channel, "title");
            // Matched by the literal qualified name "itunes:author", as child() compares node
            // names.
            String artist = text(channel, "itunes:author");
            // A value already set, by the screen or by an earlier feed, wins. With two feeds, the
            // first channel's description stays.
            description = description != null ? description : text(channel, "description");
            author = author != null ? author : artist;
            category = category != null ? category : text(channel, "category");
            language = language != null ? language : text(channel, "language");
            Element image = child(channel, "image");
            imageUrl = imageUrl != null ? imageUrl : image != null ? text(image, "url") : null;
            List<AudioItem> tracks = new ArrayList<>();
            // Finds item elements at any depth below channel, in document order.
            NodeList nodes = channel.getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                Element enclosure = child(item, "enclosure");
                // Items without an enclosure, or whose enclosure has an empty url, are left out.
                if (enclosure != null && !enclosure.getAttribute("url").isEmpty()) {
                    tracks.add(new AudioItem(text(item, "title"), artist, album, "", text(item, "description"),
                            enclosure.getAttribute("url"), AudioItem.TrackType.REMOTE));
                }
            }
            return tracks;
        }

        private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
            try {
                factory.setFeature(feature, value);
            } catch (ParserConfigurationException ignored) {
                // The platform parser does not know this feature.
            }
        }

        private static Element child(Element parent, String tag) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Looks only at direct children, skips text nodes, and returns the first element
                // with that name.
                if (node instanceof Element && tag.equals(node.getNodeName())) {
                    return (Element) node;
                }
            }
            return null;
        }

        private static String text(Element parent, String tag) {
            Element element = child(parent, tag);
            // A missing element gives "" rather than null.
            return element == null ? "" : element.getTextContent().trim();
        }
    }

    /**
     * Writes a playlist as JSON, with the time it was saved, to an app-private file, and reads it
     * back. A playlist manager may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a cancel is set from another thread and read by load() while it runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read or written was saved (System.currentTimeMillis()). */
        public long timestamp;
        /**
         * Set by the saving constructor, or by a successful load().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a cancel while reading leaves no playlist. */
        public void load(Context context, String filename) throws IOException {
            // Checked before opening the file and again after reading it all, so a cancel during
            // the read discards the bytes. Parsing itself is not interrupted.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // Decoded as UTF-8 to match how save() writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The savedAt key is required. A missing key throws JSONException, which ends in
                // FAILED.
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist that load read (or that this loader saves). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken just before writing. It is stored in the file as savedAt, which load()
                // reads back.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("uri", item.uri).put("type", item.type.name()));
            }
            JSONObject json = new JSONObject().put("savedAt", savedAt).put("id", playlist.id)
                    .put("name", playlist.name).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex).put("description", playlist.description)
                    .put("author", playlist.author).put("category", playlist.category)
                    .put("language", playlist.language).put("source", playlist.source)
                    .put("imageUrl", playlist.imageUrl).put("version", playlist.version).put("items", items);
            // The shuffle order is written only once one exists.
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Every item key must be present; getString() throws on a missing key, so the load
                // fails.
                items.add(new AudioItem(item.getString("title"), item.getString("artist"),
                        item.getString("album"), item.getString("year"), item.getString("description"),
                        item.getString("uri"), AudioItem.TrackType.valueOf(item.getString("type"))));
            }
            // optString with a null default makes a missing key restore as null.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            playlist.source = json.optString("source", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.version = json.optString("version", null);
            JSONArray order = json.optJSONArray("order");
            // Restored as saved. If its length no longer matches the items, playOrder() reshuffles
            // on first use.
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }
    }
}
