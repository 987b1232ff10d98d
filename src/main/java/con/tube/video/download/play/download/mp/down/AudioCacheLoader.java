/*
 * Runs as an IntentService, which handles each request in turn on a worker thread. It takes the
 * FILENAME extra and checks that the file exists. If it does, it reads the file through
 * AudioCacheMap.read. It then broadcasts either LOADED with the map in AUDIO_CACHE, or ERROR.
 * FILENAME is echoed in both cases.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache index file named by FILENAME (written by AudioCacheSaver) and broadcasts the map in
 * LOADED; a file not written yet loads as an empty map. A file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added before the outcome is known, so that a receiver of either LOADED or ERROR can
        // match the answer to its file.
        broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
        try {
            AudioCacheMap map = new AudioCacheMap();
            // A missing file is the first-run case rather than an error: the empty map is
            // broadcast as LOADED.
            if (getFileStreamPath(fileName).exists()) {
                // try-with-resources closes the stream even when read throws partway.
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                    map = AudioCacheMap.read(in);
                }
            }
            broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.AUDIO_CACHE", map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
