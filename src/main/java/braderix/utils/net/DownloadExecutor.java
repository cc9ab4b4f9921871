/*
 * Downloads a URL into a file in 4 KB chunks and reports progress through OnDownloadListener.
 * executeDownload runs on the calling thread and returns SUCCEED or FAILED without calling
 * onDownloadFinished. downloadAsync runs the same private loop inside an AsyncTask, which moves
 * progress and the finish callback onto the UI thread. Only the most recently started task is
 * held, so cancelling reaches only that one.
 */
package braderix.utils.net;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import braderix.utils.LogUtil;

public class DownloadExecutor {
	private final String TAG = "DownloadExecutor";

	public static final int SUCCEED = 0;
	public static final int FAILED = 1;

	public static final int READ_BUFFER_SIZE = 4 * 1024;// 4K

	/**
	 * 当获取不到正确的下载文件总size时返回的值
	 */
	public static final int DOWNLOAD_FINISH_CONTENT_LENGTH = -1;

	private DownloadAsyncTask mAsyncTask; // 使用异步方式来 通知 downloading 事件

	/**
	 * The executor passes itself as the task parameter so doInBackground can reach the private
	 * executeDownload.
	 */
	protected void downloadAsync(String url, long taskId, String path,
			boolean autoCloseOutputStream, OnDownloadListener listener) {
		mAsyncTask = new DownloadAsyncTask();
		mAsyncTask.mUrl = url;
		mAsyncTask.mTaskId = taskId;
		mAsyncTask.mPath = path;
		mAsyncTask.autoCloseOutputStream = autoCloseOutputStream;
		mAsyncTask.mListener = listener;
		mAsyncTask.execute(this);
	}

	/**
	 * The read loop checks isCancelled before each write and returns FAILED. A cancelled AsyncTask
	 * skips onPostExecute, so no finish callback follows.
	 */
	protected void cancleDownloadSyncTask() {
		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
		}
	}

	/**
	 * download syncly
	 */
	protected int executeDownload(String url, long taskId, String path,
			boolean autoCloseOutputStream, OnDownloadListener listener) {
		// On this path progress goes straight to the listener on the calling thread, and only the
		// return value signals completion.
		return executeDownload(null, url, taskId, path, autoCloseOutputStream, listener);
	}

	// With a task, progress goes through it to the UI thread and its cancellation stops the read.
	private int executeDownload(DownloadAsyncTask task, String url, long taskId, String path,
			boolean autoCloseOutputStream, OnDownloadListener listener) {
		// If the file cannot be opened, out stays null, so the first write throws and the generic
		// catch returns FAILED.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(path));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		URLConnection connection = null;
		InputStream in = null;
		try {
			LogUtil.d(TAG, "execute download. url: " + url);
			connection = getUrlConnection(url);
			connection.connect();
			int responseCode = 200;
			if (connection instanceof HttpURLConnection) {
				responseCode = ((HttpURLConnection) connection)
						.getResponseCode();
			} else if (connection instanceof HttpsURLConnection) {
				responseCode = ((HttpsURLConnection) connection)
						.getResponseCode();
			}
			// Any other code, including other 2xx responses, returns FAILED without reading the
			// body.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				long contentLength = getDownloadTotalLength(connection);
				LogUtil.d(TAG, "url: " + url + ",contentLength: "
						+ contentLength);
				in = connection.getInputStream();
				long readLength = 0;
				byte[] buffer = new byte[READ_BUFFER_SIZE];

				int length = in.read(buffer);
				while (length != -1) {
					if (task != null && task.isCancelled()) {
						return FAILED;
					}
					readLength += length;
					out.write(buffer, 0, length);
					reportProgress(task, listener, taskId, readLength, contentLength, path);
					length = in.read(buffer);
					// After the last chunk one extra report is sent. With 10000 bytes and
					// content-length 10000 the reports are 4096, 8192, 10000 and 10000 again. With
					// an unknown length the last report carries -1 as readLength.
					if (length == -1) {
						if (listener != null) {
							if (contentLength < 1) {
								reportProgress(task, listener, taskId,
										DOWNLOAD_FINISH_CONTENT_LENGTH, contentLength,
										path);
							} else {
								reportProgress(task, listener, taskId, readLength,
										contentLength, path);
							}
						}
					}
				}
				out.flush();
			} else {
				LogUtil.w(TAG, "execute download response code: "
						+ responseCode);
				return FAILED;
			}
			return SUCCEED;
		} catch (Exception e) {
			LogUtil.e(TAG, "execute download error", e);
			return FAILED;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * With a task, progress is published to the UI thread; otherwise the listener is called
	 * directly.
	 */
	private void reportProgress(DownloadAsyncTask task, OnDownloadListener listener,
			long taskId, long readLength, long contentLength, String path) {
		if (task != null) {
			task.updateProgress(readLength, contentLength);
		} else if (listener != null) {
			listener.onDownloading(taskId, readLength, contentLength, path);
		}
	}

	/**
	 * The cast means a URL that does not open an HTTP connection throws, and the caller turns that
	 * into FAILED. Caching is off, with a 10 s connect and 40 s read timeout.
	 */
	private URLConnection getUrlConnection(String targetUrl)
			throws IOException {
		URL url = new URL(targetUrl);
		URLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(40000);
		return connection;
	}

	/**
	 * 获取文件下载的总长度
	 * 
	 * @return 文件大小或者是 0
	 */
	private long getDownloadTotalLength(URLConnection connection) {
		// A missing header gives Long.parseLong(null), whose NumberFormatException leaves the
		// result at 0.
		long contentLength = 0;
		try {
			contentLength = Long.parseLong(connection
					.getHeaderField("content-length"));
		} catch (NumberFormatException e) {
			LogUtil.e(TAG, "parse response content-length error");
		}
		return contentLength;
	}

	public static interface OnDownloadListener {
		/**
		 * downloading callback
		 * 
		 * @param readLength
		 *            ,the total length has downloaded, or
		 *            {@value DOWNLOAD_FINISH_CONTENT_LENGTH} when the download
		 *            finished without a known total length.
		 * @param contentLength
		 *            ,the total length of downloading file
		 */
		public void onDownloading(long taskId, long readLength,
				long contentLength, String path);

		/**
		 * finished callback
		 */
		public void onDownloadFinished(long taskId, boolean succeed, String path);
	}

	/**
	 * The Integer result is SUCCEED or FAILED; progress values are read length followed by total
	 * length.
	 */
	private static class DownloadAsyncTask extends
			AsyncTask<Object, Long, Integer> {

		private String mUrl;
		private long mTaskId;
		private String mPath;
		private boolean autoCloseOutputStream;
		private OnDownloadListener mListener;

		@Override
		protected Integer doInBackground(Object... params) {
			return ((DownloadExecutor) params[0]).executeDownload(this, mUrl,
					mTaskId, mPath, autoCloseOutputStream, mListener);
		}

		/**
		 * Exposes the protected publishProgress so executeDownload can send values from the
		 * background thread.
		 */
		public void updateProgress(Long... values) {
			publishProgress(values);
		}

		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			if (mListener != null)
				mListener.onDownloading(mTaskId, values[0], values[1], mPath);
		};

		/**
		 * The numeric result becomes the succeed flag of onDownloadFinished.
		 */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mListener != null)
				mListener
						.onDownloadFinished(mTaskId, result == SUCCEED, mPath);
		};

	}
}
