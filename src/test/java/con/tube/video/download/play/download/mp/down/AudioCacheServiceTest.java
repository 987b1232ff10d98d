/*
 * Drives AudioCacheService end to end against a LocalServer. The service instance is taken from
 * its binder and called directly. The services it starts (itself, FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) are run one by one by runStartedServices. The tests then check the AudioCache
 * broadcasts, the cache state and the files on disk. Broadcast indexes in the assertions count
 * only the cache broadcasts other than STATUS_CHANGE, in the order they were sent.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name, for example P + "extra.FROM_URI".
     */
    private static final String P = "con.tube.video.download.play.download.mp.down.";
    private static final String URL = LocalServer.BASE + "/a.mp3";
    /**
     * A five-byte body, compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test works on the instance that the binder's weak reference gives back, so direct
        // calls such as download and getState reach the same service that runStartedServices
        // feeds.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /** An intent to AudioCacheService as the screens' fallback code builds it. */
    private Intent cacheIntent(String action, String extra, String value) {
        // For example, action "DOWNLOAD" gives P + "AudioCache.action.DOWNLOAD", aimed explicitly
        // at AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    /** Runs the services started so far one by one, as the system would, and delivers their broadcasts. */
    private void runStartedServices() {
        // Pending main-thread work runs first, so any startService calls it makes are already
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop keeps going while services start further services, so a chain such as the cache
        // service followed by the downloader runs to the end.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                // AudioCacheService commands go to the bound instance instead of a fresh one, so
                // its state persists across commands.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, intent).get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).get().onHandleIntent(intent);
            } else {
                // Any other class name is run as AudioCacheLoader.
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).get().onHandleIntent(intent);
            }
            // Idling after each service delivers its broadcasts and posted work before the next
            // one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The AudioCache broadcasts sent so far, but for STATUS_CHANGE. */
    private List<Intent> cacheBroadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Other broadcasts of the app are skipped as well, because they lack the
            // AudioCache.broadcast prefix.
            if (action.startsWith(P + "AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                found.add(intent);
            }
        }
        return found;
    }

    private String last(String extra) {
        List<Intent> sent = cacheBroadcasts();
        // String.valueOf turns the extra into text, so booleans compare as "true" or "false" and a
        // missing extra compares as "null".
        return String.valueOf(sent.get(sent.size() - 1).getExtras().get(P + "extra." + extra));
    }

    private void download() throws Exception {
        // The server lives only while the started services run; runStartedServices finishes the
        // whole download before the server closes.
        try (LocalServer server = new LocalServer().serve("/a.mp3", "audio/mpeg", AUDIO)) {
            app.startService(cacheIntent("DOWNLOAD", "FROM_URI", URL).putExtra(P + "extra.AUTOPLAY", true));
            runStartedServices();
        }
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        download();

        List<Intent> sent = cacheBroadcasts();
        assertEquals(P + "AudioCache.broadcast.DOWNLOADING", sent.get(0).getAction());
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", sent.get(1).getAction());
        // The AUTOPLAY flag from the request is carried into the final broadcast.
        assertEquals("true", last("AUTOPLAY"));
        assertEquals(service.getFilePath(URL), last("TO_PATH"));
        assertTrue(service.getItem(URL).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URL).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(URL)).toPath()));
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() throws Exception {
        download();

        // A second request for a cached URL returns true and starts no downloader. It sends
        // ALREADY_IN_CACHE as the third cache broadcast, carrying the new AUTOPLAY value.
        assertTrue(service.download(URL, false, false));
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", cacheBroadcasts().get(2).getAction());
        assertEquals(service.getFilePath(URL), last("TO_PATH"));
        assertEquals("false", last("AUTOPLAY"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        try (LocalServer server = new LocalServer().serve("/a.mp3", "text/html; charset=UTF-8", "<html></html>")) {
            service.download(URL, false, false);
            runStartedServices();
        }

        // Index 1 because DOWNLOADING comes first; the text/html content type ends the download
        // with ERROR.
        assertEquals(P + "AudioCache.broadcast.ERROR", cacheBroadcasts().get(1).getAction());
        assertEquals(URL, last("FILE"));
        assertEquals("Unacceptable content-type.", last("ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getState(URL));
        assertFalse(service.isCached(URL));
    }

    @Test
    public void cancelStopsADownloadInProgressAndTheQueuedOneStillRuns() throws Exception {
        String queued = LocalServer.BASE + "/b.mp3";
        // 128 << 20 is 134217728 bytes, 128 MiB, so the first download is still running when the
        // cancel arrives.
        try (LocalServer server = new LocalServer().serve("/a.mp3", "audio/mpeg", new byte[128 << 20])
                .serve("/b.mp3", "audio/mpeg", AUDIO)) {
            service.download(URL, false, false);
            // The downloader runs on its own thread, as it does on a device; the cancel reaches it meanwhile.
            Intent download = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            // The three commands get start ids 1, 2 and 3 on one downloader, so the second
            // download queues behind the first.
            downloader.onStartCommand(download, 0, 1);
            service.download(queued, false, false);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            File file = new File(service.getFilePath(URL));
            // Waits until the first bytes are on disk, so the cancel hits a download that is
            // really in progress.
            while (file.length() == 0) {
                Thread.sleep(1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            service.cancelDownload(URL);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            // The downloader's own looper is read by reflection and idled, so the commands queued
            // on it run before the assertions.
            shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The cancelled file is deleted and its state is CANCELLED, while the queued URL still
        // finishes normally.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(URL));
        assertFalse(service.isCached(URL));
        assertFalse(new File(service.getFilePath(URL)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(queued));
        assertTrue(service.isCached(queued));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download();
        String path = service.getFilePath(URL);
        // AsyncTasks now run at once on the calling thread, so the delete completes inside
        // runStartedServices.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        app.startService(cacheIntent("DELETE", "FROM_URI", URL));
        runStartedServices();

        // Index 2 comes after DOWNLOADING and DOWNLOADED; after the deletion the state returns to
        // READY.
        assertEquals(P + "AudioCache.broadcast.DELETED", cacheBroadcasts().get(2).getAction());
        assertEquals(path, last("TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URL));
        assertEquals(CacheItem.CacheState.READY, service.getState(URL));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() throws Exception {
        download();
        String path = service.getFilePath(URL);
        List<Runnable> deletes = new ArrayList<>();
        // The delete tasks are collected instead of run, and run only after the service has been
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        app.startService(cacheIntent("DELETE", "FROM_URI", URL));
        runStartedServices();
        controller.destroy();
        deletes.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
    }

    @Test
    public void theIndexIsSavedAndLoadedBackAfterARestart() throws Exception {
        // Loading before anything is cached still sends one cache broadcast, which is why SAVED
        // sits at index 3 below.
        app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "Radio63378_cache.dat"));
        runStartedServices();
        download();
        app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "Radio63378_cache.dat"));
        runStartedServices();
        String path = service.getFilePath(URL);
        controller.destroy();
        // Runs whatever the destroy started before the new instance is bound.
        runStartedServices();

        // bind creates a new service instance, so only the saved index file can bring the URL
        // back.
        bind();
        app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "Radio63378_cache.dat"));
        runStartedServices();

        assertEquals(P + "AudioCache.broadcast.SAVED", cacheBroadcasts().get(3).getAction());
        assertEquals(P + "AudioCache.broadcast.LOADED", cacheBroadcasts().get(4).getAction());
        assertTrue(service.isCached(URL));
        // The reloaded entry points to the same path as before the restart.
        assertEquals(path, service.getFilePath(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(URL));
    }
}
