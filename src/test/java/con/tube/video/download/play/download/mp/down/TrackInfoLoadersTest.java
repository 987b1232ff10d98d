/*
 * Tests the background loaders that fetch stream status and read track tags, each reporting
 * through a listener. Every test runs a task to completion, then drains the main looper, because
 * results are delivered there. Listener calls are logged into two shared lists, errors as "uri
 * code" and results in delivery order, which the assertions then read.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    /**
     * The tests serve /7.html and never /stream, so the loader reads the status page next to the
     * stream's address, not the stream itself.
     */
    private static final String STREAM = LocalServer.BASE + "/stream";

    private final List<String> errors = new ArrayList<>();
    /**
     * Holds StreamInfo and TrackInfo alike, including the null a loader may deliver.
     */
    private final List<Object> results = new ArrayList<>();

    private final InfoLoader.ResolveListener resolveListener = new InfoLoader.ResolveListener() {
        @Override
        public void onResolved(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String streamUri, int code) {
            errors.add(streamUri + " " + code);
        }
    };

    private final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /** Runs the task to its end and delivers its result on the main looper. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // get waits for the background work; the idle then runs the delivery posted to the main
        // looper, without which no listener would have been called.
        task.execute(params).get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusIsReadFromSevenHtmlWithCommasInTheSongTitle() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The first six comma-separated fields are numbers and everything after them is the
            // title, commas included: 3 listeners, status 1, peak 9, max 32, unique 5, bitrate
            // 128.
            server.serve("/7.html", "text/html",
                    "<html><body>3,1,9,32,5,128,Artist, The - Song, Part 2</body></html>");
            run(new InfoLoader(resolveListener), STREAM);
        }
        assertEquals(0, errors.size());
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(9, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void unusableStatusPageReportsItsCodeThenTheEmptyResult() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // No commas at all gives code -1.
            server.serve("/7.html", "text/html", "<html><body>It works!</body></html>");
            run(new InfoLoader(resolveListener), STREAM);
            // A first field that is not a number ("a") also gives -1.
            server.serve("/7.html", "text/html", "<html><body>a,1,9,32,5,128,Song</body></html>");
            run(new InfoLoader(resolveListener), STREAM);
        }
        try (LocalServer server = new LocalServer()) {
            // The server is up but serves no /7.html, which gives -3.
            run(new InfoLoader(resolveListener), STREAM);
        }
        assertEquals(List.of(STREAM + " -1", STREAM + " -1", STREAM + " -3"), errors);
        assertEquals(3, results.size());
        for (Object result : results) {
            // Every failure also calls onResolved with the one shared empty instance.
            assertSame(StreamInfo.empty(), result);
        }
    }

    @Test
    public void assetTagsAreReadAndNullWhenItHasNone() throws Exception {
        AssetFileDescriptor tagged = openFd();
        // The shadow retriever finds metadata by data source, so the tags are keyed to this
        // descriptor with offset 0 and length 16.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoLoader(trackInfoCallback), tagged);
        // A fresh temp file gives a descriptor with no registered tags, so the loader delivers
        // null.
        run(new AssetInfoLoader(trackInfoCallback), openFd());

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertNull(results.get(1));
    }

    private static AssetFileDescriptor openFd() throws Exception {
        File file = File.createTempFile("track", ".wav");
        file.deleteOnExit();
        // The 16 zero bytes only give the descriptor a length; the tags come from the shadow, not
        // from the file's content.
        Files.write(file.toPath(), new byte[16]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
    }
}
