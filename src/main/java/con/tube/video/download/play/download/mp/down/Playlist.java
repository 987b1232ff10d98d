/*
 * Holds an ordered track list with a current index and the rules that move that index under the
 * shuffle and repeat modes. PlaylistExpander gathers tracks, either from resource string arrays or
 * by fetching RSS-style feeds, and build() copies them into a new Playlist; PlaylistFile writes a
 * Playlist to app storage as JSON and reads it back into a new instance. Both helpers keep
 * volatile cancel state so another thread can stop their work, and callers poll isRunning,
 * isPending and isCancelled to learn where a run stands.
 */
package con.tube.video.download.play.download.mp.down;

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

/**
 * An ordered list of audio tracks with a current index, built by a {@link PlaylistExpander} and
 * kept on disk by a {@link PlaylistFile}. Screens, managers and the AudioService share instances.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC }

    /**
     * Identity compared by isSamePlaylist and saved by PlaylistFile; the constructor calls indexOf
     * on it, so it must not be null.
     */
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    /** Asset sub-folder of the relative asset uris: the part of the id before the first '/'. */
    public String folder;
    /**
     * Copied in by build or load; advance and previous read them on every move.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The service's state, copied in by the screens so the current row shows playing/paused. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; build and load each hand the constructor a fresh list, so no other
     * object shares it.
     */
    private final List<AudioItem> items;
    /**
     * -1 only for an empty list; advance and previous keep it in range, but setCurrentIndex
     * accepts any value.
     */
    private int currentIndex;
    private final Random random = new Random();

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // "news/daily" gives folder "news"; an id with no '/' gives an empty folder.
        int slash = id.indexOf('/');
        this.folder = (slash < 0 ? "" : id.substring(0, slash));
        this.items = items;
        this.currentIndex = (items.isEmpty() ? -1 : 0);
    }

    /** True when one of the tracks is a feed that {@link PlaylistExpander#expand} must fetch. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // types must have at least files.length entries, and valueOf throws
            // IllegalArgumentException for a name that is not a TrackType.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Does nothing; the screens call it before comparing their playlist with the service's. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** Null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        // Unlike getItem, an out-of-range i throws IndexOutOfBoundsException.
        return items.get(i).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // No range check: an out-of-range value makes getCurrentItem return null.
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int i) {
        return i == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Matches with AudioItem.equals, the first match winning; -1 when absent.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with an equal uri wins, so later duplicates are never found.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list (same id), though perhaps another instance. */
    public boolean isSamePlaylist(Playlist o) {
        return o != null && id.equals(o.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Playlist o) {
        return this == o;
    }

    /**
     * Moves to the next track. An AUTOMATIC advance stays on the track under ONE_TRACK; SHUFFLE
     * picks another track at random. Returns false, leaving the index, at the end of the list
     * unless ALL_TRACKS repeats it.
     */
    public boolean advance(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Checked before shuffle, so ONE_TRACK replays the same track even in SHUFFLE; a MANUAL
        // advance skips this and moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // Redraws until the pick differs from the current index, except with a single track, which
        // is picked again; SHUFFLE never reaches an end, so it always returns true.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int next;
            do {
                next = random.nextInt(size);
            } while (size > 1 && next == currentIndex);
            currentIndex = next;
            return true;
        }
        // Sequential: with 5 tracks at index 4 the list has ended, so it wraps to 0 under
        // ALL_TRACKS and otherwise returns false with the index still 4.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves back one track; from the first to the last only under ALL_TRACKS. */
    public boolean previous() {
        // previous ignores shuffle and ONE_TRACK and always steps back by position.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // From index 0 under ALL_TRACKS it wraps to the last track; the empty check keeps it from
        // setting size - 1 = -1 and reporting a move.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a Playlist. Screens fill it from the four string arrays with withResources on the
     * main thread; managers fill it with expand on their worker thread, which fetches each FEED
     * entry and adds the enclosures of its items as FILE tracks.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        /** Set by the screens; nothing reads them, so the built Playlist does not keep them. */
        public String className;
        public LoadMode loadMode;
        /**
         * Defaults that build copies when a screen sets nothing; PlaylistFile.save calls name() on
         * both, so they must not be null.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by withResources and expand; build copies it, so tracks added to this builder
         * later never reach a Playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel and the status getters run on other threads than expand.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set on a fetch or parse error and never cleared, so every later build returns null.
         */
        private boolean failed;

        /**
         * Leaves id null, so id must be set before build, whose Playlist constructor reads it.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = c.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The four arrays are matched by index; each must have at least as many entries as
            // files, and each type must name a TrackType.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** A failed fetch or parse makes build() return null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // isPending turns false here and never turns back.
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry; tracks already added stay, and failed is
                // not set, so build still returns what was gathered.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        // One feed entry may add any number of FILE tracks, or none; its own title
                        // and description are not used.
                        expandFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
            running = false;
            return this;
        }

        private void expandFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the charset from the document itself.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String enclosure = null;
                // Also checks cancelled at every parse event, so a cancel stops a long feed
                // part-way through.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // getName is null for text events; every comparison puts the constant first so
                    // a null name is never dereferenced.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            // Each item starts with cleared fields, so a title seen outside any
                            // item, such as the channel's own, is dropped at the next item and
                            // never lands on a track.
                            title = description = enclosure = null;
                        } else if ("title".equals(name)) {
                            // nextText reads through the matching end tag, so the loop's next
                            // event comes after it.
                            title = parser.nextText();
                        } else if ("description".equals(name)) {
                            description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && enclosure != null) {
                        // Reached only at the end of an item that had an enclosure url; an item
                        // without one adds nothing, and title or description may be null.
                        items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // Null after any failed expand, even when some tracks were gathered first.
            if (failed) {
                return null;
            }
            // The copy keeps later calls on this builder from changing the built list.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** May be called from another thread; expand stops before its next entry. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /**
     * A playlist saved as JSON in the app's file storage, with the time it was saved. Setting
     * mode to CANCELLED from another thread stops a load or a save before it takes effect.
     */
    public static class PlaylistFile {
        public enum LoadMode { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED set on another thread is seen by load and save at their
         * checkpoints.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor or by a successful load; save needs it non-null.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a bad file sets hasError. */
        public void load(Context c, String fileName) throws IOException {
            mode = LoadMode.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Cancel is honoured only here, after the whole file is read and before anything is
            // parsed or assigned, so a cancelled load leaves playlist and timestamp untouched.
            if (mode == LoadMode.CANCELLED) {
                return;
            }
            try {
                // timestamp, id, both mode names and each item's uri and type are required:
                // getLong and getString throw JSONException when they are missing, while the other
                // fields fall back to null.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.getString("id"), items);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.link = json.optString("link", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                // valueOf throws IllegalArgumentException for an unknown name; it is caught below
                // with JSONException, so the file counts as bad and hasError turns true.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                mode = LoadMode.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                mode = LoadMode.FAILED;
            }
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context c) {
            // The Context is not used; null when made with the no-argument constructor and no load
            // has succeeded.
            return playlist;
        }

        /** Writes a temporary file and renames it over fileName. */
        public void save(Context c, String fileName) throws IOException {
            mode = LoadMode.SAVING;
            // The saved time is taken when the save starts, not when the file is written.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray array = new JSONArray();
                // Only the track list and the fields below are written, so the current index and
                // playerState are not kept; a loaded playlist starts at index 0, or -1 when empty.
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the name, so null fields are left
                    // out of the file and load's optString fallbacks read them back as null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("link", playlist.link).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", array).toString();
            } catch (JSONException e) {
                // Wrapped so callers handle every failure of save as an IOException.
                throw new IOException(e);
            }
            // Writing under a temporary name first means a write that fails leaves the existing
            // fileName as it was.
            String tempName = fileName + ".tmp";
            try (OutputStream out = c.openFileOutput(tempName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            // A cancel seen here also leaves fileName as it was.
            if (mode == LoadMode.CANCELLED) {
                return;
            }
            // renameTo returns false instead of throwing, so its failure is turned into an
            // IOException here.
            if (!c.getFileStreamPath(tempName).renameTo(c.getFileStreamPath(fileName))) {
                throw new IOException("Cannot rename " + tempName + " to " + fileName);
            }
            mode = LoadMode.FINISHED;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasError() {
            return mode == LoadMode.FAILED;
        }

        public boolean isRunning() {
            return mode == LoadMode.LOADING || mode == LoadMode.SAVING;
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }
    }
}
