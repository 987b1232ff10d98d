/*
 * Opens the preferences activity and checks its title. It then checks that the play mode list
 * shows its choice as the summary and stores it where getDefaultPlayMode reads it, and finally
 * that Home finishes the activity.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void showsAndStoresThePlayModeAndHomeCloses() {
        PodcastPreferences a = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs pending main-looper work so the preference fragment is in place before
        // findFragmentById.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preferences", a.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                a.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) f.findPreference("DEFAULT_PLAY_MODE");
        // With nothing chosen, the mode defaults to Stream.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(a));

        // One setValue both changes the summary and changes what getDefaultPlayMode returns.
        mode.setValue("DOWNLOAD");
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(a));

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
