package con.tube.video.download.play.download.mp.down;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the screens of Radio68226Test and Radio68592Test as the app joins them: opened from the launcher,
 * bound to a real AudioService, with the intents they start handed to that service and to their
 * playlist manager.
 */
class Screens11Support {
    static final String P = "con.tube.video.download.play.download.mp.down.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;

    /** Every track plays for a minute; the screens' bindings reach this service. */
    Screens11Support() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    /** Picks the screen's entry in the launcher and starts the activity it asks for. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.launcher_list);
        for (int i = 0; i < LauncherActivity.ENTRIES.length; i++) {
            if (LauncherActivity.ENTRIES[i][0] == screen) {
                shadowOf(list).performItemClick(i);
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
        run();
        return controller;
    }

    /** Idles the main looper and hands each started intent to its service until none is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio68226_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio68226_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.equals(Radio68592_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio68592_PlaylistManager.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets a track-info loader finish and deliver its result. */
    void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get(15, TimeUnit.SECONDS);
        run();
    }

    /** Holds a background thread until the latch opens. */
    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the entry of its context menu with that label. */
    void rowMenu(Activity screen, int position, String label) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(label)) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    /** A section of the track info dialog on top: its text, or null while it is hidden. */
    static String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text the screen last shared. */
    String shared(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        return send.getAction().equals(Intent.ACTION_SEND) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
    }
}
