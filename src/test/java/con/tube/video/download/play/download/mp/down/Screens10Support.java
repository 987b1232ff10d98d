package con.tube.video.download.play.download.mp.down;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the Radio63380 and Radio63382 screens with the services they start, as the system would:
 * AudioService bound and fed the intents started for it, the playlist managers' intents handled,
 * every media source playable for a minute.
 */
final class Screens10Support {
    private Screens10Support() {
    }

    /** An AudioService that the screens' bindService connects to. */
    static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        return service;
    }

    /** Opens the screen the way a person does: its entry in the launcher. */
    static <T extends Activity> ActivityController<T> fromLauncher(Class<T> screen) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.launcher_list);
        for (int i = 0; i < LauncherActivity.ENTRIES.length; i++) {
            if (LauncherActivity.ENTRIES[i][0] == screen) {
                shadowOf(list).performItemClick(i);
            }
        }
        return Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity());
    }

    /** Hands every started intent to its service and idles the main looper, until none is left. */
    static void run(AudioService audio) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 1);
            } else if (name.equals(Radio63380_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio63380_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(Radio63382_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio63382_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Closes the info dialog. It is also removed, because Robolectric prepares a managed dialog only
     * when it creates it, where Android prepares it on every showDialog.
     */
    static void closeInfo(Activity a, Dialog info) {
        info.dismiss();
        a.removeDialog(2);
    }

    static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's context menu and picks its entry of the given group (4 share, 6 track info). */
    static void pickRowMenu(Activity a, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** The toolbar's options menu item, as the screen set it up. */
    static MenuItem option(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The text the screen last asked to share. */
    static String shared(Activity a) {
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
