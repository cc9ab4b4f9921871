/*
 * Runs a cleanup of stored image files on a background AsyncTask. The task deletes roster icon
 * "0.png", empties the voice-group icon folder and renames pictures to their xorEncrypt names.
 * After that, the listener is called on the main thread.
 */
package braderix.utils;

import android.os.AsyncTask;

import java.io.File;

public class FixAboutFilename {

	public interface OnFixByVersionListener {
		void onFex();
	}

	public void fix(OnFixByVersionListener listener) {
		FixAsyncTask asyncTask = new FixAsyncTask();
		asyncTask.listener = listener;
		asyncTask.execute(this);
	}

	private class FixAsyncTask extends AsyncTask<Object, Integer, Integer> {

		private OnFixByVersionListener listener;

		@Override
		protected Integer doInBackground(Object... params) {

			String path = FileUtil.rosterIconsLocalPath() + "/" + 0 + ".png";
			File file = new File(path);

			if (file != null && file.exists()) {
				file.delete();
			}

			FileUtil.deleteFilesInDirectory(FileUtil.vgIconsLocalPath());

			// The rename count reaches onPostExecute but is not passed on to the listener.
			return FileUtil.renamePicturesInSDCard();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (listener != null) {
				listener.onFex();
			}
		}
	}
}
