/*
 * Runs File.delete on the AsyncTask worker thread for the single path given to execute, then hands
 * the boolean result to the DeleteCallback in onPostExecute on the main thread.
 */
package com.ValraDex.moallemAymeen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path). The callback then gets the result on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		/**
		 * Called on the main thread; success is false when the file could not be deleted or was
		 * not there.
		 */
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; File.delete also returns false for a directory that is not
		// empty.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleteFinished(success);
	}
}
