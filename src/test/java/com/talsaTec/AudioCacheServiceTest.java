/*
 * Runs AudioCacheService with its worker services in-process under Robolectric, checking
 * downloads, cancellation, errors, deletion and the saving, loading and merging of cache files.
 * setUp writes the files a local FileHost serves, records every cache broadcast, and reaches the
 * service object through its binder. send delivers intents straight to the cache service, while
 * await pumps the main looper, hands each intent the cache service has started to a single
 * controller per worker class, and polls a condition. Tests therefore follow requests with await
 * calls so the workers actually run.
 */
package com.talsaTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talsaTec.CacheItem.CacheState;
import com.talsaTec.stubs.FileHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService through its intents and bound calls. The services it starts are run
 * as Android would run them: each intent goes to one instance per service class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only these services are built and run by await; intents for any other service are kept in
     * others instead.
     */
    private static final List<Class<? extends Service>> WORKERS = Arrays.asList(
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One controller per worker class, created on its first intent and reused, so later intents
     * reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Intents started for any other service, such as the autoplay intent. */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Actions only, in arrival order, so tests can count broadcasts and compare the whole
     * sequence.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private Application app;
    private File files;
    private FileHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * One counter for send and await, so every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        files = folder.newFolder("host");
        // Seed 1 gives the same bytes on every run; long.mp3 takes 1 << 20 = 1048576 bytes against
        // 50000 for the others, which gives the slowed host in the cancel test a download long
        // enough to interrupt.
        Random random = new Random(1);
        for (String name : new String[] { "one.mp3", "two.mp3", "long.mp3" }) {
            byte[] data = new byte[name.equals("long.mp3") ? 1 << 20 : 50000];
            random.nextBytes(data);
            Files.write(new File(files, name).toPath(), data);
        }
        // Not audio; failedDownloadsEndInError expects a download of it to end in ERROR.
        Files.write(new File(files, "page.html").toPath(), "<html></html>".getBytes());
        host = new FileHost(files);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED }) {
            filter.addAction(action);
        }
        // An IntentFilter matches only if each category of the intent is in the filter, so this
        // admits broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is created but never started here; its methods are called directly on the
        // object the binder's serviceRef holds.
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.close();
    }

    @Test
    public void downloadsTwoTracksAndDeletesOne() throws Exception {
        String one = host.url("one.mp3");
        String two = host.url("two.mp3");
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("com.talsaTec.audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        // Only this first download asks for autoplay, with a PendingIntent aimed at AudioService's
        // play action; when it finishes the cache service starts that intent, which await files
        // under others.
        send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, one)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, two));
        await(() -> state(one) == CacheState.DOWNLOADED && state(two) == CacheState.DOWNLOADED);

        File cached = new File(cache.getCachePath(cache.getCacheItem(one).fileName));
        assertArrayEquals(Files.readAllBytes(new File(files, "one.mp3").toPath()), Files.readAllBytes(cached.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(files, "two.mp3").toPath()),
                Files.readAllBytes(new File(cache.getItemPath(two)).toPath()));
        // Exactly one non-worker start: the autoplay intent, and none for the second download.
        assertEquals(1, others.size());
        assertEquals("com.talsaTec.audio.action.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // a track already in the cache starts no download and leaves the foreground
        send(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, one));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, one));
        // Deletion runs in a worker, so the test waits for its broadcast before checking the file
        // and the map.
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_DELETED));
        assertFalse(cached.exists());
        assertFalse(cache.hasItem(one));
        assertTrue(cache.hasItem(two));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String one = host.url("one.mp3");
        // The request is queued against a.dat; switching to b.dat before the download runs must
        // not move the result, so the item lands in a.dat's stored map, pinned, with its file in
        // the cache, and b.dat never tracks the URI.
        cache.selectFile("a.dat");
        cache.requestDownload(one);
        cache.selectFile("b.dat"); // before the download runs
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        CacheItem item = AudioCacheMap.read(app.getFileStreamPath("a.dat")).getItem(one);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned && new File(cache.getCachePath(item.fileName)).exists());
        assertFalse(cache.isTracked(one));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        String missing = host.url("missing.mp3");
        String page = host.url("page.html");
        cache.requestDownload(missing);
        cache.requestDownload(page);
        // A missing path and a page both end in ERROR, keep no partial file, and raise exactly two
        // broadcasts between them.
        await(() -> state(missing) == CacheState.ERROR && state(page) == CacheState.ERROR);
        assertFalse(new File(cache.getItemPath(missing)).exists());
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Each chunk waits 100 ms at the host, so the 1 MiB file stays in DOWNLOADING long enough
        // for cancelDownload to land mid-transfer; the partial file is then removed.
        host.chunkDelayMillis = 100;
        String track = host.url("long.mp3");
        cache.requestDownload(track);
        await(() -> state(track) == CacheState.DOWNLOADING);
        cache.cancelDownload(track);
        await(() -> state(track) == CacheState.CANCELLED);
        assertFalse(new File(cache.getItemPath(track)).exists());
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String one = host.url("one.mp3");
        String two = host.url("two.mp3");
        cache.selectFile("first.dat");
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_ERROR)); // no such file yet
        // Size 7 and READY are the marks looked for after the merge below, where they must come
        // back from first.dat.
        cache.setItemSizeStatus(one, 7, CacheState.READY);
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_SAVED));

        // switching saves first.dat once more and starts an empty second.dat
        cache.selectFile("second.dat");
        // Four broadcasts: the first ERROR and SAVED, then the two the switch causes.
        await(() -> broadcasts.size() == 4);
        assertFalse(cache.isTracked(one));
        // A change made only in second.dat's map, which the merge must keep.
        cache.setItemStatus(two, CacheState.QUEUED);
        AudioCacheService.putCacheMap("first.dat", null); // read it from the file, as a new process would
        cache.loadAndMerge("first.dat");
        File first = app.getFileStreamPath("first.dat");
        // Waits both for the load and for first.dat to vanish, which loadAndMerge does after
        // reading it; then one carries the file's size and state while two keeps its in-memory
        // QUEUED.
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_LOADED) && !first.exists());
        assertEquals(7, cache.getCacheItem(one).size);
        assertEquals(CacheState.READY, cache.getCacheItem(one).state);
        assertEquals(CacheState.QUEUED, cache.getCacheItem(two).state);
    }

    @Test
    public void aRunningSaveHoldsBackALoadAndKeepsLaterChanges() throws Exception {
        String one = host.url("one.mp3");
        cache.selectFile("first.dat");
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_ERROR)); // no such file yet
        cache.setItemSizeStatus(one, 7, CacheState.READY);
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        // The short sleep lets the save start before the next change, so that change falls inside
        // the running save.
        Thread.sleep(5);
        cache.setItemStatus(one, CacheState.QUEUED); // while the save runs
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_SAVED));

        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        send(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        // Right after the LOAD intent no loader is pending in the started-service queue, because
        // the load waits for the queued save.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().equals(AudioCacheLoader.class.getName()));
        }
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_LOADED));
        // Two SAVED broadcasts show that EXTRA_ONLY_IF_CHANGED still saw the change made during
        // the first save, and the load keeps QUEUED.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED), broadcasts);
        assertEquals(CacheState.QUEUED, state(one));
    }

    private CacheState state(String uri) {
        return cache.getCacheItem(uri).state;
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly; intents the service starts in turn wait in the shadow
        // queue until await runs them.
        controller.withIntent(intent.setClass(app, AudioCacheService.class)).startCommand(0, ++startId);
    }

    /** Runs the services started so far, delivers the broadcasts, until done holds (10 s at most). */
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper first delivers pending local broadcasts and posted work
            // before the started-service queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                // Services outside the workers, such as AudioService, are recorded, not run.
                if (!WORKERS.contains(service)) {
                    others.add(intent);
                    continue;
                }
                if (!running.containsKey(service)) {
                    running.put(service, Robolectric.buildService(service.asSubclass(Service.class), intent).create());
                }
                running.get(service).withIntent(intent).startCommand(0, ++startId);
            }
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after done, so a condition that holds on the final pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
