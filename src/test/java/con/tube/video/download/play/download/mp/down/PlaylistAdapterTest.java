/*
 * Puts PlaylistAdapter in a RecyclerView on a bare activity, using a three-track playlist whose
 * current index is 1 and whose state is Playing. Both listeners write into one list, so clicks and
 * long clicks can be checked in order. The test checks the row count, the title of row 1, which
 * row shows a state image, and which position each listener gets.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTheCurrentTrackAndPassClicksAndMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same four parallel resource arrays as the service tests give three tracks, and only
        // the id and name differ.
        Playlist playlist = new Playlist.PlaylistExpander("Radio63379/list", "Three").withResources(activity, R.array.Radio63379_track_files,
                R.array.Radio63379_track_titles, R.array.Radio63379_track_descriptions, R.array.Radio63379_track_types).build();
        playlist.setCurrentIndex(1);
        // The player state is set directly on the playlist, and the adapter reads it when it binds
        // the current row.
        playlist.playerState = AudioService.PlaybackState.Playing;
        final List<String> calls = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The first lambda takes row clicks and the second takes the menu request, and both record
        // the row position.
        list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_radio63379));
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out and bind its rows, so child views exist when they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        // All three rows fit on screen, so child index matches playlist position.
        assertEquals(3, list.getChildCount());
        assertEquals("Remote file", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.row_state)).getDrawable());
        // Only the current row, index 1, gets a state drawable, and row 0 has none.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.row_state)).getDrawable());
        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        // A click on row 2 reaches the click listener with position 2, and a long click on row 0
        // reaches the menu listener with position 0.
        assertEquals("[click 2, menu 0]", calls.toString());
    }
}
