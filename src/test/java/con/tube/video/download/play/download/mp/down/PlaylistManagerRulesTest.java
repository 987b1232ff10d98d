/*
 * Tests loading, status and cancelling on Radio63378_PlaylistManager by calling onHandleIntent
 * directly. They read the last broadcast the shadow application recorded. One test saves a
 * playlist file and loads it with an age limit, then loads a file that does not exist. The other
 * serves a feed from a local server whose handler sends a cancel while the manager waits for the
 * reply, then checks the error status and that the loaded playlist is unchanged.
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.PlaylistManagerTest.EXTRA;
import static con.tube.video.download.play.download.mp.down.PlaylistManagerTest.FEED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers share, shown on one of them: file age, a missing file, a cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerRulesTest {
    /**
     * Action and broadcast names are this prefix plus a suffix, while extra names come from
     * PlaylistManagerTest.
     */
    private static final String PREFIX = "con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The intent service is only created, so work runs when the test calls onHandleIntent itself.
     */
    private final Radio63378_PlaylistManager manager = Robolectric.buildIntentService(Radio63378_PlaylistManager.class).create().get();

    /**
     * Each check reads only the newest broadcast, so it must follow the call that produced it.
     */
    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("Radio63378/a", "A").build()).save(app, "old.json");
        // Sleeping 5 ms makes the saved file older than the 1 ms limit passed next, so the load
        // reports STALE.
        Thread.sleep(5);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // With no age limit given, the only failure left is that the file does not exist.
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        // The manager also stores the status where readStatus finds it, here NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Radio63378_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsAnExpandInProgress() throws Exception {
        Playlist template = new Playlist.PlaylistExpander("Radio63378/a", "A").build();
        // The template is set as the loaded playlist first, so the test can check that a cancelled
        // expand leaves it in place.
        Radio63378_PlaylistManager.setLoadedPlaylist(template);
        // The feed host takes the cancel while the manager waits for the feed.
        HttpServer host = LocalServer.bind();
        host.createContext("/", exchange -> {
            // The cancel arrives inside the request handler, so it lands while onHandleIntent is
            // still waiting for this reply.
            manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
            // The full feed is still sent after the cancel, so the result comes from the cancel
            // and not from a failed request.
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host.start();
        try {
            manager.onHandleIntent(PlaylistManagerTest.expandIntent(PREFIX + "action.EXPAND"));
        } finally {
            // The server is stopped even if the expand throws, so the port is free for the next
            // bind.
            host.stop(0);
        }
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // After a cancel, the loaded playlist is still the same template object.
        assertSame(template, Radio63378_PlaylistManager.getLoadedPlaylist());
    }
}
