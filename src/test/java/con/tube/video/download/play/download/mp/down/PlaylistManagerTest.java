/*
 * Checks every playlist manager class from start to finish. A playlist titled "Saved" is written
 * to the manager's file, and the manager then handles its LOAD, EXPAND and SAVE intents in that
 * order. The test then reads back the broadcasts, the status preference and the saved file.
 * Action, broadcast and preference names all share one prefix built from the id, so each parameter
 * needs its own Radio<id>_PlaylistManager class.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each of the ten managers loads a saved playlist, expands it with a podcast feed, and saves it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "con.tube.video.download.play.download.mp.down.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * After expansion the feed's two items become the last two playlist entries. Their enclosure
     * URLs point at the local server, so the saved URIs can be compared exactly. Radio183797Test
     * serves this same feed.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"" + LocalServer.BASE + "/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"" + LocalServer.BASE + "/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Runs the single test once for each id in the list, and the name pattern shows which manager
     * failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> managers() {
        List<Object[]> ids = new ArrayList<>();
        for (String id : new String[] {"63378", "63379", "63380", "63381", "63382", "68226", "68227", "68592", "183797", "183798"}) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String id) {
        this.id = id;
    }

    /**
     * Every manager gets the Radio63378 arrays, so the feed it expands is always fetched from
     * /Radio63378/feed.xml, whatever the id.
     */
    static Intent expandIntent(String action) {
        return new Intent(action)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio63378_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio63378_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio63378_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio63378_track_types);
    }

    @Test
    public void loadsExpandsAndSaves() throws Exception {
        String prefix = P + "Radio" + id + ".PlaylistManager.";
        String file = "Radio" + id + "_playlist.json";
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Radio" + id + "/radio_playlist_357615_10265_" + id, "Saved");
        // The file has to exist before LOAD runs, since LOAD reads it and EXPAND works on what was
        // loaded.
        new Playlist.PlaylistFile(template.build()).save(app, file);

        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(P + "Radio" + id + "_PlaylistManager");
        IntentService manager = Robolectric.buildIntentService(type).create().get();
        // onHandleIntent is called through reflection rather than through startService, so each
        // action runs at once on the test thread in the order written. setAccessible is needed
        // because the method is not public on the manager class.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        // The server is open only for EXPAND, because LOAD and SAVE touch only the local file.
        try (LocalServer server = new LocalServer()) {
            server.serve("/Radio63378/feed.xml", "application/rss+xml", FEED);
            handle.invoke(manager, expandIntent(prefix + "action.EXPAND"));
        }
        handle.invoke(manager, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file));

        List<String> broadcasts = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Strips the shared prefix so the order of the three broadcasts can be compared as
            // bare names.
            broadcasts.add(broadcast.getAction().replace(prefix + "broadcast.", ""));
        }
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("SAVED", app.getSharedPreferences(P + "Radio" + id + ".PlaylistManager", 0).getString("STATUS", null));

        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app, file);
        Playlist playlist = saved.toPlaylist(app);
        assertEquals("Saved", playlist.title);
        // There are five entries, with the feed's episodes last, so Episode 2 sits at index 4 as a
        // FILE track with its enclosure URL. The title "Saved" from the loaded file survives the
        // expansion.
        assertEquals(5, playlist.size());
        assertEquals(LocalServer.BASE + "/ep2.mp3", playlist.getUri(4));
        assertEquals("Episode 2", playlist.getItem(4).title);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(4).type);
    }
}
