package com.talsaTec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache map file FILENAME and registers the map with AudioCacheService.putCacheMap
 * before it answers LOADED. A missing file is answered with FILE_NOT_FOUND, a bad one with ERROR.
 * The answers carry the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.talsaTec.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.talsaTec.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.talsaTec.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = BROADCAST_LOADED;
        if (!file.exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
            } catch (Exception e) {
                result = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
