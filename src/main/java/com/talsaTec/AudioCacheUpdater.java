package com.talsaTec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * ACTION_SET_DOWNLOADED records the downloaded file PATH for KEY in the cache map file
 * AUDIO_CACHE_FILENAME: in its registered map if there is one, else in the map read from the file,
 * and writes the file. Answers SAVED, CANCELLED when the downloaded file is gone, or ERROR, with
 * the request's extras. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.talsaTec.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.talsaTec.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.talsaTec.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.talsaTec.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talsaTec.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.talsaTec.extra.KEY";
    static final String EXTRA_PATH = "com.talsaTec.extra.PATH";

    /**
     * Apart from AudioCacheService's and AudioCacheSaver's notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File downloaded = new File(intent.getStringExtra(EXTRA_PATH));
        String result = BROADCAST_SAVED;
        if (!downloaded.exists()) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setFileName(key, downloaded.getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
            } catch (Exception e) {
                result = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
