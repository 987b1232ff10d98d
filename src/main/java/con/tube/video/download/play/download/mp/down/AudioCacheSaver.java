/*
 * Runs as an IntentService. It takes the map from the AUDIO_CACHE extra, which has come through a
 * Parcel and so has no listener. It writes the map with AudioCacheMap.write in the format
 * AudioCacheLoader reads, then broadcasts SAVED or ERROR with FILENAME echoed.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map in AUDIO_CACHE to the cache index file named by FILENAME, in the app's files
 * directory, then broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("con.tube.video.download.play.download.mp.down.extra.AUDIO_CACHE");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
        // MODE_PRIVATE replaces any earlier content instead of appending. Closing the stream
        // flushes the buffer.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
            // Set before the stream closes. If the flush on close throws, the catch replaces this
            // action with ERROR.
            broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
