package com.talsaTec;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (RemoteMetadataTask, AssetInfoTask, FileMetadataTask),
 * so that a screen can keep whichever one runs in one field. Each task hands its result to its
 * callback in onPostExecute; after cancel(true) AsyncTask calls onCancelled instead, so a
 * cancelled task delivers nothing.
 */
public abstract class AsyncLoader<Params> extends AsyncTask<Params, Void, Object> {
}
