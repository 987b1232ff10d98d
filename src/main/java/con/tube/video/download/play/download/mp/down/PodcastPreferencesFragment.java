package con.tube.video.download.play.download.mp.down;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        boolean needsNewScreen = true;
        // When the screen is unchanged, no message is posted.
        if (preferenceScreen == preferenceManager.c) {
            needsNewScreen = false;
        } else {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
        }
        if (needsNewScreen && preferenceScreen != null) {
            this.b = true;
            // The hasMessages check keeps at most one message 1 queued.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // This is the same key that getDefaultPlayMode reads. The preference under it must be a
        // ListPreference or the cast throws.
        this.playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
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
        // before listening again. This relies on a() having set playModePreference.
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference updatePref = a(key);
        // Keys with no matching ListPreference, including unknown keys, are ignored.
        if (updatePref instanceof ListPreference) {
            updatePref.a(((ListPreference) updatePref).f());
        }
    }
}
