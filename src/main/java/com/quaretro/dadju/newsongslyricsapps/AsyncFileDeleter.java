package com.quaretro.dadju.newsongslyricsapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the listener on the main
 * thread whether the file is gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onDeleted(boolean result);
	}

	private final Listener listener;

	public AsyncFileDeleter(Listener listener) {
		this.listener=listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file=new File(paths[0]);
		// A file that was already gone also counts as deleted, so the listener hears true.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread; a null listener throws here.
		listener.onDeleted(result);
	}
}
