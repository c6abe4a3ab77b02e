package net.mivorio.dev260045.app459998;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups (MetadataFetchTask, AssetInfoTask, UrlInfoTask),
 * which a station keeps in one field and cancels when the progress dialog is cancelled or the
 * station closes.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
