/*
 * Uploads one local file per call over HttpURLConnection on an AsyncTask and reports progress and
 * outcome to an OnUploadListener. uploadAsync stores the request in a new UploadAsyncTask and
 * executes it with this executor as parameter; doInBackground then calls executeUpload, which
 * streams the file and pushes progress back through the task so the listener hears it on the main
 * thread. executeUpload reads mAsyncTask for progress and may rewrite its path, so it has to run
 * inside the task started by uploadAsync.
 */
package braderix.utils.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;

import braderix.utils.FileUtil;
import braderix.utils.LogUtil;

public class UploadExecutor {

    private final String TAG = "UploadExecutor";

    private UploadAsyncTask mAsyncTask;
    /**
     * Result codes of executeUpload; onPostExecute turns them into a boolean by comparing with
     * SUCCEED.
     */
    public static final int FAILED       = 1;
    public static final int SUCCEED      = 0;
    public static final int READ_BUFFER_SIZE = 512;

    /**
     * Both callbacks arrive on the main thread through AsyncTask; onUploadFinished receives true
     * only for SUCCEED.
     */
    public static interface OnUploadListener {

        public void onUploading(long taskId, long curLength, long totalLength, String url, String path);

        public void onUploadFinished(long taskId, boolean result, String url, String path);

    }

    private static class UploadAsyncTask extends AsyncTask<Object, Long, Integer> {

        private long             taskId;
        private String           url;
        private String           path;
        private String           method;
        private OnUploadListener listener;

        @Override
        protected Integer doInBackground(Object... params) {
            return ((UploadExecutor) params[0]).
                    executeUpload(url, taskId, path, method, listener);
        }

        /**
         * Needed because publishProgress is protected in AsyncTask, so executeUpload in
         * UploadExecutor cannot call it directly.
         */
        public void updateProgress(Long... values) {
            publishProgress(values);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // values[0] is the bytes written so far and values[1] the file length, in the
                // order executeUpload passes them.
                listener.onUploading(taskId, values[0], values[1], url, path);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (listener != null) {
                listener.onUploadFinished(taskId, result == SUCCEED, url, path);
            }
        }

    }

    protected void uploadAsync(String url, long taskId, String path, String method, OnUploadListener listener) {
        // A fresh task is created on every call, since an AsyncTask instance can be executed only
        // once.
        mAsyncTask = new UploadAsyncTask();

        mAsyncTask.url = url;
        mAsyncTask.taskId = taskId;
        mAsyncTask.path = path;
        mAsyncTask.method = method;
        mAsyncTask.listener = listener;

        mAsyncTask.execute(this);
    }

    protected int executeUpload(String url, long taskId, String path, String method, OnUploadListener listener) {

        DataOutputStream mOutputStream = null;
        InputStream mInputStream = null;
        HttpURLConnection mHttpURLConnection = null;

        // A random UUID is the multipart boundary in the Content-Type header; the body itself is
        // the file's raw bytes.
        String BOUNDARY = UUID.randomUUID().toString();
        String MULTIPART_FROM_DATA = "multipart/form-data";

        try {
            URL imgURL = new URL(url);
            mHttpURLConnection = (HttpURLConnection) imgURL.openConnection();
            // Timeouts are in milliseconds: 10 s to read, 20 s to connect.
            mHttpURLConnection.setReadTimeout(10000);
            mHttpURLConnection.setConnectTimeout(20000);
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setDoOutput(true);
            mHttpURLConnection.setUseCaches(false);
            mHttpURLConnection.setRequestMethod(method);
            mHttpURLConnection.setRequestProperty("connection", "keep-alive");
            mHttpURLConnection.setRequestProperty("Charsert", "UTF-8");
            mHttpURLConnection.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);

            // Opening the output stream happens before the file check, so the early FAILED returns
            // still pass through finally, which disconnects.
            mOutputStream = new DataOutputStream(mHttpURLConnection.getOutputStream());
            File file = new File(path);
            if (!file.exists()){
                // fall back to the stored chat picture of this task
                String path1 = FileUtil.getWriteChatPicturePath(taskId);
                if (TextUtils.isEmpty(path1)) {
                    LogUtil.e(TAG, path1 + "");
                    return FAILED;
                }

                file = new File(path1);
                if (!file.exists()) {
                    LogUtil.e(TAG, path1 + "");
                    return FAILED;
                }
                // Updating the task's path makes the listener callbacks report the file actually
                // sent.
                this.mAsyncTask.path=path1;
            }

            long total = file.length();
            long curLen = 0;
            mInputStream = new FileInputStream(file);
            int len;
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            // With every read filling the 512-byte buffer, a 1300-byte file reports 512/1300,
            // 1024/1300 and 1300/1300.
            while((len = mInputStream.read(buffer)) != -1){
                mOutputStream.write(buffer, 0, len);
                curLen += len;
                this.mAsyncTask.updateProgress(curLen, total);
            }

            if (mOutputStream != null) {
                mOutputStream.flush();
                try {
                    mOutputStream.close();
                    mOutputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The response code is read only after the body is closed; any code other than 200
            // returns FAILED.
            int res = mHttpURLConnection.getResponseCode();
            LogUtil.i2(TAG, "Code=" + res);
            if (res == 200){
                LogUtil.i2(TAG, "Upload taskId=" + taskId + " response OK");
            }else{
                return FAILED;
            }

        }catch (MalformedURLException e) {
            // Every exception branch logs and returns FAILED, and finally still closes the file
            // and disconnects.
            LogUtil.d(TAG, "executeUpload,MalformedURLException exception");
            e.printStackTrace();
            return FAILED;
        } catch (ProtocolException e) {
            LogUtil.d(TAG, "executeUpload,ProtocolException exception");
            e.printStackTrace();
            return FAILED;
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG, "executeUpload,FileNotFoundException exception");
            e.printStackTrace();
            return FAILED;
        } catch (IOException e) {
            LogUtil.d(TAG, "executeUpload,IOException exception");
            e.printStackTrace();
            return FAILED;
        }finally {
            if (mInputStream != null){
                try {
                    mInputStream.close();
                    mInputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mHttpURLConnection != null){
                mHttpURLConnection.disconnect();
                mHttpURLConnection = null;
            }
        }

        return 0;
    }
}
