/*
 * Preference screen built from the podcast_preferences XML that keeps the summary of each list
 * preference equal to its chosen entry's label. It listens on the default SharedPreferences only
 * between onResume and onPause.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Same key that PodcastPreferences.getDefaultPlayMode reads.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is off while paused, so the shown value is refreshed from the current entry
        // before listening again. This relies on onCreatePreferences having set playModePreference.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key not on this screen gives null, which fails the instanceof check and is skipped.
        Preference updatePref = findPreference(key);
        if (updatePref instanceof ListPreference) {
            // Shows the readable entry label, not the stored value.
            updatePref.setSummary(((ListPreference) updatePref).getEntry());
        }
    }
}
