/*
 * Deletes the file at the first given path off the main thread and hands File.delete's answer to
 * the callback in onPostExecute, which AsyncTask runs on the main thread.
 */
package net.mivorio.dev260045.app459998;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only paths[0] is used. False covers both a missing file and one that could not be
		// removed, and a non-empty directory also gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onComplete(result);
	}
}
