/*
 * Downloads a file into a directory under a name built from the task id and file type,
 * pre-creating the directory and the file. The download itself runs asynchronously through the
 * inherited DownloadExecutor machinery. A lazily created shared instance is available through
 * getInstance.
 */
package braderix.utils.net;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import braderix.encrypt.RCEncrypt;
import braderix.pack.ui.RcApplication;
import braderix.utils.FileUtil;

public class Downloader extends DownloadExecutor {

	public static final int APP_TASKID = 50;

	private Context mContext;

	public static enum FileType {
		IMAGE, AUDIO, VIDEO, APK
	}

	private static Downloader sInstance;

	public Downloader(Context context) {
		mContext = context;
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored. The constructor stays
	 * public, so separate instances are also possible.
	 */
	public static Downloader getInstance(Context context) {
		if (sInstance == null) {
			synchronized (Downloader.class) {
				if (sInstance == null) {
					sInstance = new Downloader(context);
				}
			}
		}
		return sInstance;
	}

	public void download(String url, long taskId, FileType fileType, String parentPath,
			OnDownloadListener listener) {
		// For example, parent "/a", task 7 and AUDIO give "/a/7.amr". Image names are xorEncrypt
		// applied to "<taskId>.jpg".
		StringBuilder builder = new StringBuilder();
		if (fileType == FileType.IMAGE) {
			builder.append(parentPath).append("/").append(RCEncrypt.xorEncrypt(taskId+".jpg"));
		} else if (fileType == FileType.AUDIO) {
			builder.append(parentPath).append("/").append(taskId).append(".amr");
		} else if (fileType == FileType.VIDEO) {
			builder.append(parentPath).append("/").append(taskId).append(".3gp");
		} else if (fileType == FileType.APK) {
			builder.append(parentPath).append("/").append(taskId).append(".apk");
		}
		File file = new File(builder.toString());
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		if (!file.exists()) {
			try {
				// without an sd card, or for apk files, create the file in app storage
				if(FileUtil.sdCardAvailable() && fileType != FileType.APK)
					file.createNewFile();
				else 
					RcApplication.getContext().openFileOutput(taskId+".apk", Context.MODE_WORLD_READABLE).close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The built path is handed to the async download, so listener callbacks arrive on the UI
		// thread.
		downloadAsync(url, taskId, builder.toString(), true, listener);
	}

	/**
	 * Only the most recently started download of this instance is cancelled.
	 */
	public void cancleDownload() {
		cancleDownloadSyncTask();
	}
}
