/*
 * Helpers that run the Radio screens in Robolectric as the app wires them. audioService makes one
 * service per test and registers its binder for bindService; launch opens a screen through the
 * launcher with that service; run is the pump that idles the main looper and passes every service
 * intent to the service or to a playlist manager, and tests call it after every action that
 * reaches playback. holdFetches and runFetches replace the AsyncTask executor so a track-info
 * fetch can be held and run later, and the other helpers read rows, menus, dialogs and shared text
 * from the screen.
 */
package con.tube.video.download.play.download.mp.down;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the Radio screens the way the app joins them: opened from the launcher, bound to a real
 * AudioService, with the intents they start handed to that service or to their playlist manager.
 */
final class ScreenTestSupport {
    /**
     * Package prefix, used to build preference file names such as P + "AudioActivity".
     */
    static final String P = "con.tube.video.download.play.download.mp.down.";

    /**
     * The playlist managers run knows; an intent for a service not listed here, and not
     * AudioService, is taken off the queue and dropped.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
            Radio63378_PlaylistManager.class, Radio63379_PlaylistManager.class, Radio63380_PlaylistManager.class,
            Radio63381_PlaylistManager.class, Radio63382_PlaylistManager.class, Radio68226_PlaylistManager.class,
            Radio68227_PlaylistManager.class, Radio68592_PlaylistManager.class, Radio183797_PlaylistManager.class,
            Radio183798_PlaylistManager.class);

    /** The track-info fetches held since {@link #holdFetches()}. */
    private static final List<Runnable> fetches = new ArrayList<>();

    /**
     * Static helpers only; never instantiated.
     */
    private ScreenTestSupport() {
    }

    /** A running AudioService that the screens' bindService reaches; every track plays for a minute. */
    static AudioService audioService() {
        // The application whose shadow records the bindings and the started services.
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 60000 ms and no preparation delay, which is why
        // positions count from 0 in whole seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is created but not started; its commands come only through run.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binding the service's component gives the screens this service's binder, so they reach
        // the same instance the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Clicks the screen's entry in the launcher, starts the activity it asks for and runs what that starts. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, AudioService service) {
        // A fresh launcher for each call, so the next started activity is the one this click asks
        // for.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int i = 0; i < LauncherActivity.ENTRIES.length; i++) {
            // ENTRIES rows hold the screen class in their first column; the row with that class is
            // clicked.
            if (LauncherActivity.ENTRIES[i][0] == screen) {
                shadowOf((ListView) launcher.findViewById(R.id.launcher_list)).performItemClick(i);
            }
        }
        // The screen is built from the intent the launcher started, so it gets the same extras a
        // real launch would.
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        // Delivers what the new screen started, so playback is set up before the controller is
        // returned.
        run(service);
        return controller;
    }

    /**
     * Idles the main looper and hands each intent started for AudioService or a playlist manager to it,
     * until none is left.
     */
    static void run(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Idle first so work posted by the last action has started its intents.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns; handling one may start more, so
        // the loop runs until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Handled directly with flags 0 and a start id of 1 each time.
                service.onStartCommand(intent, 0, 1);
            }
            for (Class<? extends IntentService> manager : MANAGERS) {
                if (name.equals(manager.getName())) {
                    // A new IntentService per intent; handleIntent runs its work at once on this
                    // thread.
                    Robolectric.buildIntentService(manager, intent).create().handleIntent();
                }
            }
            // Runs the callbacks the handling posted before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a track-info loader and delivers its result. */
    static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // Blocks for the background result for up to 15 seconds; a failing or stuck task throws
        // here and fails the test.
        task.get(15, TimeUnit.SECONDS);
        // The result reaches the screen only when the main looper runs the posted delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the track-info fetches started from now on until {@link #runFetches()}, so a test can act while one is pending. */
    static void holdFetches() {
        // Forgets fetches held by earlier calls.
        fetches.clear();
        // The executor stores each task's work instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
    }

    /** Runs the held fetches and delivers their results. */
    static void runFetches() {
        // Runs them oldest first; work held while they run is run too, because the loop checks the
        // list again.
        while (!fetches.isEmpty()) {
            fetches.remove(0).run();
        }
        // Delivers their results on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Recreates the screen while the track info of its first row, a bundled track, is fetched, and shows the
     * restored progress dialog at once, as Android does, before the manager has returned the list.
     */
    static void recreateWhileTheFirstRowsInfoIsFetched(ActivityController<? extends Activity> controller) {
        // The fetch of row 0 is held, so it is still pending while the screen is recreated.
        holdFetches();
        rowMenu(controller.get(), 0, "Track info");
        controller.recreate();
        // Shows dialog 3, the progress dialog, by hand, as Android would restore it.
        controller.get().showDialog(3);
        // The fetch finishes only after the new screen and its dialog exist.
        runFetches();
    }

    /** Moves playback on to the screen's next track, ends the screen and opens it fresh from the launcher; returns that track's title. */
    static String relaunchOnTheNextTrack(ActivityController<? extends Activity> controller, AudioService service) {
        // Next must go through run before the service's current item is read.
        controller.get().findViewById(R.id.next).performClick();
        run(service);
        String playing = service.getCurrentItem().title;
        Class<? extends Activity> screen = controller.get().getClass();
        // The old screen is taken through pause, stop and destroy before the new one is launched.
        controller.pause().stop().destroy();
        // The new screen reaches the same service, so it must keep the track already playing.
        launch(screen, service);
        return playing;
    }

    /** A podcast feed of that many episodes, "Episode 1" on, whose files lie in the screen's folder on LocalServer. */
    static String feed(String screen, int episodes) {
        StringBuilder items = new StringBuilder();
        // Numbering starts at 1; for example feed("Radio1", 2) gives Episode 1 with ep1.mp3 and
        // Episode 2 with ep2.mp3 under BASE/Radio1, and 0 episodes gives an empty channel.
        for (int i = 1; i <= episodes; i++) {
            items.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                    .append(LocalServer.BASE).append('/').append(screen).append("/ep").append(i).append(".mp3\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>" + items + "</channel></rss>";
    }

    /** A row of the screen's list, scrolled into view. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row that is not laid out has no view holder, so the list is scrolled to it and the
        // looper idled first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the rows the screen's list shows. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Counts only the rows now attached to the list, not the adapter's full item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A hidden title is added as null.
            titles.add(text((TextView) list.getChildAt(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    static void rowMenu(Activity screen, int position, String title) {
        // The long press opens the row's context menu as an AlertDialog, which is then the latest
        // dialog.
        row(screen, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by exact text; if none matches, nothing is clicked and no error
            // is raised.
            if (items.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    /** An item of the options menu the screen built in its toolbar. */
    static MenuItem option(Activity screen, int id) {
        // findItem returns null when the toolbar's menu has no such item.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A text view of the screen: its text, or null while it is hidden. */
    static String text(Activity screen, int id) {
        return text((TextView) screen.findViewById(id));
    }

    /** A section of the track info dialog on top: its text, or null while it is hidden. */
    static String info(int id) {
        return text((TextView) ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static String text(TextView view) {
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the info dialog. It is also removed, because Robolectric prepares a managed dialog only
     * when it creates it, where Android prepares it on every showDialog.
     */
    static void closeInfo(Activity screen) {
        ShadowDialog.getLatestDialog().dismiss();
        // Id 2 is the track-info dialog.
        screen.removeDialog(2);
    }

    /** The text the screen last shared, or null if the last activity it started was no share. */
    static String shared(Activity screen) {
        // Takes the last started activity off the queue, so each call reads a new one.
        Intent send = shadowOf(screen).getNextStartedActivity();
        return send.getAction().equals(Intent.ACTION_SEND) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }
}
