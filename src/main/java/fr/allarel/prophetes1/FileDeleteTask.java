package fr.allarel.prophetes1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener on the main thread whether it did.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteListener {
		void onFinished(boolean result);
	}

	private final FileDeleteListener listener;

	FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onFinished(result);
	}
}
