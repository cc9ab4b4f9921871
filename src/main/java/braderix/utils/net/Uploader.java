/*
 * Exposes UploadExecutor through one lazily created shared instance; callers get it from
 * getInstance and call upload, which starts an asynchronous upload.
 */
package braderix.utils.net;

import android.content.Context;

public class Uploader extends UploadExecutor {

    private static Uploader sInstance;

    public Uploader(Context context) {
    }

    public static Uploader getInstance(Context context) {
        if (sInstance == null) {
            // Checking again inside the lock keeps two racing threads from each creating an
            // instance.
            synchronized (Uploader.class) {
                if (sInstance == null) {
                    sInstance = new Uploader(context);
                }
            }
        }

        return sInstance;
    }

    public void upload(String url, long taskId, String path, String method, OnUploadListener listener) {
        uploadAsync(url, taskId, path, method, listener);
    }

}
