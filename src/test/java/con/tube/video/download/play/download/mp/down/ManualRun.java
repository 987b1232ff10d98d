/*
 * Opens the launcher and then every launcher entry in turn against a LocalServer with a status
 * page and one feed per listed playlist. Each screen's view tree is printed and drawn to a PNG
 * file. Setup starts the server before any screen and makes the playback service the screens bind,
 * and teardown stops the server after each test. Screens in entries are opened with the exact
 * intent the launcher click produced.
 */
package con.tube.video.download.play.download.mp.down;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host. Not part of the normal run (excluded in surefire):
 *   mvn -q test -Dtest=ManualRun              (all)   or   -Dtest='ManualRun#launcher'
 * Prints each screen's view tree and writes target/manual/<name>.png. The screens' remote hosts are
 * the LocalServer on 127.0.0.1:18080, and every media source plays for a minute.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManualRun {
    private LocalServer server;
    private AudioService service;

    /** Serves the station status page and the feeds of the expandable playlists. */
    @Before
    public void startServer() throws Exception {
        // The status page body is a single comma-separated line inside an HTML body.
        server = new LocalServer().serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
        for (String id : new String[]{"63378", "63380", "63381", "68226", "183797"}) {
            // Each id gets a feed of two items at the path its playlist reads from.
            server.serve("/Radio" + id + "/feed.xml", "application/rss+xml", ScreenTestSupport.feed("Radio" + id, 2));
        }
        // the screens bind the playback service, which Robolectric does not create by itself
        service = ScreenTestSupport.audioService();
    }

    @After
    public void stopServer() {
        // Stopping the server frees the fixed port for the next test or run, which otherwise waits
        // in bind.
        server.close();
    }

    @Test
    public void launcher() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(a, "launcher");
    }

    /** Opens each entry of the launcher in turn. */
    @Test
    public void entries() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.launcher_list);
        // Rows are clicked in order, and each click's intent is taken before the next click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            // The class name in the started intent is loaded and must be an Activity, or
            // asSubclass throws.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + list.getAdapter().getItem(i));
            // Building with the launcher's own intent gives the screen the same extras it gets in
            // the app.
            Activity a = Robolectric.buildActivity(type, intent).setup().get();
            // the playlist managers and the playback service run what the screen asks of them
            ScreenTestSupport.run(service);
            show(a, type.getSimpleName());
        }
    }

    private static void show(Activity a, String name) throws Exception {
        // The decor view covers the whole window, so the dump and the image include everything the
        // activity shows.
        View root = a.getWindow().getDecorView();
        dump(root, 0);
        save(root, name);
    }

    private static void save(View root, String name) throws Exception {
        // The bitmap takes the decor view's laid-out size, which comes from the width and height
        // qualifier set on the class.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/manual/" + name + ".png");
        // mkdirs creates the output folder on first use, and it is harmless when the folder
        // already exists.
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("wrote " + out.getAbsolutePath() + " " + root.getWidth() + "x" + root.getHeight());
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        // Views with no id are skipped, and a failed name lookup only drops the name from the
        // line.
        if (v.getId() > 0) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof android.widget.TextView) sb.append(" \"").append(((android.widget.TextView) v).getText()).append('"');
        // Each line ends with the size in pixels, plus "hidden" when the view or one of its
        // parents is not shown.
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(v.isShown() ? "" : " hidden").append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are printed one level deeper, two spaces of indent per level.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
