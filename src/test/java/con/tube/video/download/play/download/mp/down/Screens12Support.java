package con.tube.video.download.play.download.mp.down;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs Radio183797 and Radio183798 the way the app joins them: opened from the launcher, bound to a
 * real AudioService, with the intents they start delivered to that service or to their playlist manager.
 */
final class Screens12Support {
    private Screens12Support() {
    }

    /** A running AudioService that the screens' bindService reaches; every track plays for a minute. */
    static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Clicks the launcher's entry for the screen and starts the activity it asks for. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, AudioService service) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.launcher_list);
        String title = launcher.getString(screen == Radio183797.class ? R.string.Radio183797_activity_title
                : R.string.Radio183798_activity_title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        deliver(service);
        return controller;
    }

    /**
     * Idles the main looper and hands each intent the app started to the AudioService or to a playlist
     * manager, until none is left.
     */
    static void deliver(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (type.equals(Radio183797_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio183797_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (type.equals(Radio183798_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio183798_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses a row of the screen's list and picks the entry of its context menu with that title. */
    static void rowMenu(Activity screen, int row, int title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Waits for the track-info loader, if it has not delivered its result yet, and delivers it. */
    static void finish(TrackInfoTask<?, ?> task) throws Exception {
        if (task != null) {
            task.get(15, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
