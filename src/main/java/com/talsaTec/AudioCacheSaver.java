package com.talsaTec;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * answers SAVED, or ERROR. CANCELLED means no map is registered under the name any more. Runs in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.talsaTec.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.talsaTec.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.talsaTec.AudioCacheSaver.broadcast.ERROR";

    /**
     * Apart from AudioCacheService's own notification, which must outlive this service.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    /** The notification of a cache service in the foreground. */
    static Notification notification(Context context) {
        // the channel is created by AudioCacheService, which starts the cache services
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_SAVED;
        if (map == null) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                map.write(getFileStreamPath(filename));
            } catch (Exception e) {
                result = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
