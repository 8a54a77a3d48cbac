/*
 * ApkDownloader runs each download on a new thread. save streams the HTTP body into the target
 * file and posts progress to the main thread. The result comes back through the callback on the
 * main thread: the saved file's path on success, or onFailure after any exception. A failure also
 * deletes whatever part of the file was written.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brarilor.app.air.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's APK on a background thread into dirPath, named R.string.brarilor_apk, where
 * the installer looks for it. Callbacks arrive on the main thread.
 */
public class ApkDownloader {
    private static final ApkDownloader sInstance = new ApkDownloader();

    private final Handler main = new Handler(Looper.getMainLooper());

    public interface DownloadCallback {
        /** message is the saved file's path. */
        void onSuccess(String message);

        void onProgress(int percent);

        void onFailure();
    }

    public static ApkDownloader getInstance() {
        return sInstance;
    }

    public void download(final String url, final String dirPath, final DownloadCallback callback) {
        // The file name is resolved on the calling thread, so ContextHolder must already hold a
        // context.
        final File file = new File(dirPath, ContextHolder.getContext().getString(R.string.brarilor_apk));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    save(url, file, callback);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file.getAbsolutePath());
                        }
                    });
                } catch (Exception e) {
                    Log.w("ApkDownloader", "download failed: " + url, e);
                    // Deleting the partial file keeps a truncated APK from being left where the
                    // installer looks.
                    file.delete();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }, "apk-download").start();
    }

    private void save(String url, File file, final DownloadCallback callback) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-200 status becomes an exception, which takes the same failure path as a
            // network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The length is -1 when the server doesn't send one; progress then stays at 0 until
            // the download finishes.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Computed in long so done × 100 cannot overflow. For example, 2,500,000 of
                    // 5,000,000 bytes gives 50.
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Progress is posted only when the percentage changes, so there are at most
                    // about 101 posts instead of one per 8 KB chunk.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(percent);
                            }
                        });
                    }
                }
            }
        } finally {
            // Disconnects on both success and failure.
            connection.disconnect();
        }
    }
}
