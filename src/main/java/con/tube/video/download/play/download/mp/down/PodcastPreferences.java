/*
 * Screen that shows the podcast settings: it places a PodcastPreferencesFragment in its content
 * container and uses the layout's toolbar as the action bar, with an up arrow that closes the
 * screen. It also offers a static read of the stored default play mode.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayerMode getDefaultPlayMode(Context context) {
        PlayerMode mode = PlayerMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Falls back to STREAM when the key is absent; valueOf throws if a stored string is
            // not a PlayerMode name.
            mode = PlayerMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts a new fragment in the container on every create, including after
        // recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen rather than navigating to another one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
        // Reports each stop to AdManager.
        AdManager.onActivityStopped(this);
    }
}
