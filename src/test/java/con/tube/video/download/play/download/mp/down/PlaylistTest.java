/*
 * Exercises Playlist on its own, outside the screens. It round-trips a PlaylistFile through app
 * storage, including a malformed file and a missing one, and checks the feed-based expandability
 * test. It also checks how advance and previous move the current index under each repeat and
 * shuffle mode. Last, it writes an AudioItem to a Parcel and reads it back. Most tests start from
 * the three Radio63379 tracks built by threeTracks.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The three tracks of Radio63379: an asset, a remote file and a live stream. */
    private Playlist threeTracks() {
        // Index 0 is the asset, 1 the remote file and 2 the live stream, and the tests below rely
        // on that order.
        return new Playlist.PlaylistExpander("Radio63379/list", "Three").withResources(app, R.array.Radio63379_track_files,
                R.array.Radio63379_track_titles, R.array.Radio63379_track_descriptions, R.array.Radio63379_track_types).build();
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        // These fields are set directly on the expander before build, so they reach the built
        // playlist and then the saved file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Radio63379/list";
        expander.author = "Author";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.withResources(app, R.array.Radio63379_track_files, R.array.Radio63379_track_titles,
                R.array.Radio63379_track_descriptions, R.array.Radio63379_track_types).build();
        // This is changed after build, to show that edits made to an item, not only what the
        // arrays supply, are written out.
        playlist.getItem(1).artist = "Artist";
        // Taken before the save so the timestamp read back can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(app, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        Playlist loaded = file.toPlaylist(app);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        // The folder comes out as the part of the id before the slash: "Radio63379" from
        // "Radio63379/list".
        assertEquals("Radio63379", loaded.folder);
        assertEquals("Author", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(AudioItem.TrackType.LIVE, loaded.getItem(2).type);

        // A lone brace is not valid JSON. load reports it through hasError instead of throwing,
        // while a file that does not exist throws FileNotFoundException.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{".getBytes());
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(app, "bad.json");
        assertTrue(bad.hasError());
        try {
            new Playlist.PlaylistFile().load(app, "absent.json");
            throw new AssertionError("absent file loaded");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void onlyAFeedMakesAPlaylistExpandable() {
        // Radio63378's arrays include a feed track and Radio63379's three tracks do not, which is
        // what separates true from false.
        assertTrue(Playlist.isExpandable(app, R.array.Radio63378_track_types, R.array.Radio63378_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio63379_track_types, R.array.Radio63379_track_files));
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = threeTracks();
        // A new playlist starts on track 0 with repeat OFF.
        assertEquals(0, playlist.getCurrentIndex());
        // OFF: stops at either end.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        // At the last track with OFF, advance returns false and leaves the index at 2. Likewise,
        // previous returns false at index 0.
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK: an automatic advance replays the track, a manual one moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // This returns true yet keeps index 0, so the same track plays again.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // ALL_TRACKS: wraps round both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting on the last track makes both wraps visible, from 2 forward to 0 and from 0 back
        // to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleAdvancesToAnotherTrack() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Runs twenty rounds over three tracks. Each shuffled advance must land on a different
        // valid index, and it returns true even though repeat is still OFF.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void audioItemThroughAParcel() {
        AudioItem item = threeTracks().getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(item.title, copy.title);
        assertEquals(item.description, copy.description);
        assertEquals("Album", copy.album);
        assertEquals("1999", copy.year);
        assertEquals(AudioItem.TrackType.FILE, copy.type);
        // A parcelled copy counts as the same item, but two empty items never match each other.
        assertTrue(AudioItem.areSame(copy, item));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
