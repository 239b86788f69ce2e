package com.talsaTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, the "7.html" page on the stream's host and port, whose body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Run with execute(streamUri).
 */
public class RemoteMetadataTask extends AsyncLoader<String> {

    /** Called on the UI thread; not called after cancel. */
    public interface LoadCallback {
        void onLoaded(ShoutcastInfo info);

        /** @param code -1: the page is not a status page; -3: no connection, no answer in 15 s or an HTTP error */
        void onError(String uri, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String uri;

    public RemoteMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    /** Returns the ShoutcastInfo, or the error code as an Integer. */
    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Such servers answer other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -3;
        }
        Matcher body = BODY.matcher(page);
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return -1;
        }
        ShoutcastInfo info = new ShoutcastInfo(fields[6]);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            callback.onLoaded((ShoutcastInfo) result);
        } else {
            callback.onError(uri, (Integer) result);
        }
    }
}
