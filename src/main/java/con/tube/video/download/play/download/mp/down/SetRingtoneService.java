/*
 * Runs on the IntentService worker thread, one intent at a time. The extras give the item, the
 * asset folder and the RingtoneManager type. getDirectoryName picks the target folder and copy
 * writes the audio there; then the MediaStore row for that path is replaced and made the default.
 * An IOException or SecurityException at any step switches the final broadcast from RINGTONE_SET
 * to ERROR, and a broadcast is sent either way.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification or alarm sound: copies its audio (the
 * bundled asset, or the remote file) into the matching public folder, adds it to the MediaStore and
 * makes it the default for its type. Broadcasts RINGTONE_SET when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER");
        // An intent without the type extra is treated as TYPE_RINGTONE.
        final int type = intent.getIntExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Starts as the success action and is replaced only in the catch block, so the success
        // action goes out unless a step threw.
        String action = "con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // The mkdirs result is ignored; if the folder still does not exist, opening the output
            // file in copy throws IOException and the ERROR path follows.
            dir.mkdirs();
            // The file is named after the last path segment of item.uri, for example
            // "tones/bell.mp3" gives "bell.mp3", so two items ending in the same name share one
            // file.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Asset items are read from the app's assets under folder, for example folder "audio"
            // and uri "bell.mp3" open "audio/bell.mp3"; any other item is fetched from item.uri as
            // a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            // copy closes the input stream as well, whether or not the copy succeeds.
            copy(in, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file's extension, for example "bell.mp3" gives "mp3"
            // and then audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // Exactly one flag is true for each of the three known types; any other type value
            // writes all three as false while still using the ringtone folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A track set before already has a row for this path; it goes, so the insert doesn't clash.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result is turned into an IOException so that it ends in the same ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            // Reached only after the copy and the insert both succeeded, so the default never
            // points at a row that failed to insert.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            // SecurityException: the settings or the storage are not writable by this app.
            e.printStackTrace();
            // Only these two exception types reach here; any other exception leaves onHandleIntent
            // before a broadcast is sent.
            action = "con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR";
        }

        Intent output = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match, since every category on
        // a broadcast intent has to appear in the filter.
        output.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(output);
    }

    /**
     * The public folder for the RingtoneManager type.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        // TYPE_RINGTONE and any unknown type value both land here.
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Try-with-resources closes both streams
     * even when a read or write throws, and a partly written file is left in place.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try (InputStream from = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = from.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
