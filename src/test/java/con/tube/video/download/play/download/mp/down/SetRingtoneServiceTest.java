/*
 * Checks that the ringtone service copies a track into the public directory for the chosen sound
 * type, records it in the media store and sets it as the default for that type. Each test starts
 * the service with an intent and reads back the broadcast it sent. A fake legacy media store is
 * installed under the MediaStore authority before each test, so the rows the service writes can be
 * read back. Tests cover a bundled asset, a missing asset and a file fetched from a local HTTP
 * server.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix that the extra names and broadcast actions below are built from; it ends in a dot so
     * a suffix can be appended directly.
     */
    private static final String P = "con.tube.video.download.play.download.mp.down.SetRingtoneService.";

    /**
     * The MediaStore an app targeting SDK 28 gets (legacy storage): rows are added by their file path
     * (_data), which is unique. Robolectric's own FakeMediaProvider is the scoped-storage one, which
     * refuses a _data insert.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its position plus one, so tests can find the row
         * for call i at index i.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A second insert with a _data path that is already stored is refused with null, which
            // makes the path unique.
            for (ContentValues row : rows) {
                if (row.getAsString(MediaStore.MediaColumns.DATA).equals(values.getAsString(MediaStore.MediaColumns.DATA))) {
                    return null;
                }
            }
            rows.add(values);
            // The id is the list size after the add, so the first row gets id 1 and the second
            // gets id 2, matching the i + 1 the test expects.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int size = rows.size();
            // Only args[0] is compared, as a _data path, and the selection string is ignored; the
            // count of removed rows is returned.
            rows.removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return size - rows.size();
        }

        /**
         * The store supports only insert and delete: query gives null, getType gives null, and
         * update changes nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private LegacyMediaStore mediaStore;

    @Before
    public void setUp() {
        // A fresh provider for each test, so row indexes and ids start again at 1.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Starts the service as the screens do and returns the broadcast it sent. */
    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Radio63378")
                .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work runs on the test thread and is finished
        // before the broadcast list is read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).get().onHandleIntent(intent);
        // Broadcasts from earlier calls in the same test stay in the list, so only the last one is
        // this call's result.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result;
    }

    @Test
    public void eachTypeGetsTheAssetAsItsDefault() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("Radio63378/track1.wav")) {
            asset = new byte[in.available()];
            in.read(asset);
        }
        AudioItem item = new AudioItem("track1.wav", "Track one", null, AudioItem.TrackType.ASSET);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // The three arrays are parallel: index i pairs a sound type with its public directory and
        // its media-store flag.
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", setSound(item, types[i]).getAction());

            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.wav");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            // Each pass adds one new row, so row i belongs to this pass's file.
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : flags) {
                // Only the flag for this pass's type is true and the other two are false; the flag
                // name is the failure message.
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            // The default is the external audio URI with the id the fake store returned, 1, 2 and
            // 3 in turn.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }

        // Set again, the track's old row gives way to the new one.
        assertEquals(P + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_RINGTONE).getAction());
        // One row per directory remains, so the repeated ringtone call did not leave a second row
        // for its path.
        assertEquals(3, mediaStore.rows.size());
    }

    @Test
    public void aMissingAssetBroadcastsError() {
        AudioItem item = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);
        assertEquals(P + "ERROR", setSound(item, RingtoneManager.TYPE_RINGTONE).getAction());
        // Nothing was stored, so no ringtone default was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRemoteFileIsDownloaded() throws Exception {
        byte[] body = { 1, 2, 3 };
        try (LocalServer server = new LocalServer()) {
            server.serve("/tone.mp3", "audio/mpeg", body);
            AudioItem item = new AudioItem(LocalServer.BASE + "/tone.mp3", "Tone", null, AudioItem.TrackType.FILE);
            assertEquals(P + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_ALARM).getAction());
        }
        // The saved file takes the last segment of the URL as its name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }
}
