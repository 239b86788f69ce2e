/*
 * Downloads run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread for every intent before it is queued. A cancel is therefore seen twice. At delivery
 * it goes into the shared concurrent set, which the copy loop polls. Later it reaches the queue
 * and takes its uri out again. Each answer is built by answer() from the request's own extras, and
 * a cancelled or failed download deletes its target file.
 */
package com.talsaTec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Each step is answered with a
 * local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. ACTION_CANCEL stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

    /**
     * The cancel intent carries the EXTRA_FROM_URI of the download to stop, and it must equal the
     * download's string exactly, since the set matches by string equality.
     */
    static final String ACTION_CANCEL = "com.talsaTec.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.talsaTec.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.talsaTec.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.talsaTec.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.talsaTec.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.talsaTec.FileDownloader.broadcast.ERROR";

    /**
     * Optional: when present it is sent as the request's Accept header.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.talsaTec.extra.ACCEPT_HEADER";
    /**
     * Entries are compared with the response type stripped of parameters and lowercased, so
     * "Text/HTML; charset=UTF-8" is checked as "text/html"; only lowercase entries can match.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talsaTec.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.talsaTec.extra.PROGRESS_BYTES";
    /**
     * Sent as a long; it is -1 when the server gives no Content-Length.
     */
    static final String EXTRA_TOTAL_BYTES = "com.talsaTec.extra.TOTAL_BYTES";

    /**
     * Uris to cancel. onStartCommand adds them on the main thread, the worker polls them.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is noted here, since onHandleIntent would see it only after the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // Super queues the intent for the worker; without it the uri would stay in the set, and
        // every later download of that uri would end as CANCELLED.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has been handled
            cancelled.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Stays DOWNLOADED unless a cancel or an exception changes it.
        String result = BROADCAST_DOWNLOADED;
        String message = null;
        HttpURLConnection connection = null;
        try {
            // A download cancelled while still queued opens no connection and sends no
            // DOWNLOADING; the check below turns it into CANCELLED.
            if (!cancelled.contains(uri)) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // This call performs the request. Any code but 200 becomes an ERROR whose message
                // reads like "HTTP 404 Not Found: " followed by the uri.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if ((type != null) && (refused != null)
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type + ": " + uri);
                }
                // Sent only once the status and type checks pass, so a receiver gets it only for a
                // response that will be copied.
                broadcaster.sendBroadcast(answer(BROADCAST_DOWNLOADING, intent));
                copy(connection, file, uri, intent);
            }
            // copy() returns normally when it stops for a cancel, so the set is checked again
            // here.
            if (cancelled.contains(uri)) {
                result = BROADCAST_CANCELLED;
            }
        } catch (IOException e) {
            // An exception after a cancel is reported as CANCELLED, without its message.
            result = cancelled.contains(uri) ? BROADCAST_CANCELLED : BROADCAST_ERROR;
            message = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs for both CANCELLED and ERROR, even when nothing was written, so a file already at
        // TO_PATH is removed too.
        if (!BROADCAST_DOWNLOADED.equals(result)) {
            file.delete();
        }
        Intent answer = answer(result, intent);
        if (BROADCAST_ERROR.equals(result)) {
            answer.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }
        broadcaster.sendBroadcast(answer);
    }

    /**
     * Stops early once the uri is cancelled. PROGRESS goes out at most twice a second.
     */
    private void copy(HttpURLConnection connection, File file, String uri, Intent intent) throws IOException {
        // getContentLength is an int, -1 when unknown, widened to long.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk always send a PROGRESS, since the current time is
        // far more than 500 ms past 0.
        long shown = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // The cancel is checked before each read; the loop also ends when read returns -1 at
            // end of stream, or 0.
            for (int count; !cancelled.contains(uri) && ((count = in.read(buffer)) > 0); ) {
                out.write(buffer, 0, count);
                done += count;
                if (System.currentTimeMillis() - shown >= 500) {
                    shown = System.currentTimeMillis();
                    broadcaster.sendBroadcast(answer(BROADCAST_PROGRESS, intent)
                            .putExtra(EXTRA_PROGRESS_BYTES, done)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
        }
    }

    private static Intent answer(String action, Intent request) {
        // All request extras are copied, so a receiver can match an answer to its request by
        // FROM_URI.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
