package con.tube.video.download.play.download.mp.down;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs Radio63378 and Radio63379 the way the app joins them: opened from the launcher, bound to a
 * running AudioService, with every service the screen starts (AudioService actions, its playlist
 * manager's requests) handed to that service.
 */
final class Screens9Support {
    static final String P = "con.tube.video.download.play.download.mp.down.";

    /** The screen's track-info fetches, held until {@link #runFetches()} so a test can act while one is pending. */
    private static final List<Runnable> fetches = new ArrayList<>();

    private Screens9Support() {
    }

    /**
     * Creates AudioService, whose binder the screen gets when it binds; every track lasts a minute.
     * Background tasks wait for runFetches.
     */
    static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        fetches.clear();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        return service;
    }

    /** Clicks the screen's entry in the launcher and starts the activity it asks for. */
    static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int i = 0; i < LauncherActivity.ENTRIES.length; i++) {
            if (LauncherActivity.ENTRIES[i][0] == screen) {
                shadowOf((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(i);
            }
        }
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Delivers the started services' intents, and the broadcasts they answer with, until none is left. */
    static void runServices(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio63378_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio63378_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.equals(Radio63379_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio63379_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the held track-info fetches and delivers their results. */
    static void runFetches() {
        while (!fetches.isEmpty()) {
            fetches.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row of the screen's list and picks an entry of the context menu it opens. */
    static void pickFromRowMenu(Activity screen, int row, int entry) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
    }

    /** The options menu the screen built in its toolbar. */
    static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The text the screen last asked to share. */
    static String sharedText(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        return send.getAction().equals(Intent.ACTION_SEND) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }

    /** A text view's text, or null while it is hidden. */
    static String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
