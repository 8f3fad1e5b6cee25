/*
 * A download runs as a chain on one worker thread. downloadURLtoFile starts download with attempt
 * number 0; download runs one transfer and either posts completion or hands the result to
 * checkRetry. checkRetry either calls download again with the next attempt number or posts a
 * failure. While the body arrives, transfer posts progress through the same main-thread handler.
 * retryCount is read by checkRetry each time a transfer fails, not once at the start.
 */
package io.belrenix.vatmuseum_android.DownloadService;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads a URL into a file on a background thread. Every DownloadCallback call arrives on the
 * main thread. Each transfer ends in a RetryMode: a transfer that broke off or came up short
 * (ShouldRetry) is tried again up to the retry count, anything else ends the download at once.
 */
public class DownloadRequest {
    private static final String LOG_TAG = DownloadRequest.class.getSimpleName();
    private static final int TIMEOUT = 1000 * 7;   // 7 Second timeout

    /**
     * Posts from the worker run on the main thread in the order they were made, so each progress
     * report reaches the callback before the completion or failure posted after it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The default of 0 allows no retries: a first ShouldRetry ends as RetriesConsumed. With 2,
     * attempts 0, 1 and 2 run, so there are at most three transfers.
     */
    private int retryCount;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Returns at once; the outcome reaches the caller only through the callback.
     */
    public void downloadURLtoFile(final String url, final String filePath, final DownloadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, filePath, callback, 0);
            }
        }).start();
    }

    /**
     * retryNumber counts the retries already made. Each retry calls download again on the same
     * worker thread with no pause, so the call depth grows by one per retry.
     */
    private void download(final String url, final String filePath, final DownloadCallback callback, long retryNumber) {
        RetryMode result = transfer(url, filePath, callback);
        if (result == RetryMode.DownloadComplete) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadComplete();
                }
            });
            // Without this return, checkRetry would pass DownloadComplete to retryNotNeeded, and
            // the callback would also get onDownloadFailure.
            return;
        }

        checkRetry(result, retryNumber, new RetryResponse() {
            @Override
            public void needsRetry(long retryCount) {
                Log.i(LOG_TAG, "Retry count : " + retryCount);
                download(url, filePath, callback, retryCount);
            }

            @Override
            public void retryNotNeeded(final RetryMode retryMode) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownloadFailure(retryMode);
                    }
                });
            }
        });
    }

    /**
     * Worked case with retryCount 2: attempt 0 fails with ShouldRetry and gives needsRetry(1),
     * attempt 1 gives needsRetry(2), and attempt 2 fails the check 2 < 2 and ends as
     * RetriesConsumed.
     */
    private void checkRetry(RetryMode result, long retryNumber, RetryResponse response) {
        if (result != RetryMode.ShouldRetry) {
            response.retryNotNeeded(result);
        } else if (retryNumber < retryCount) {
            response.needsRetry(retryNumber + 1);
        } else {
            response.retryNotNeeded(RetryMode.RetriesConsumed);
        }
    }

    /**
     * One attempt: the whole body into filePath, reporting the bytes as they arrive. An HTTP error
     * status gives IncompleteDownload, which is not retried.
     */
    private RetryMode transfer(String url, String filePath, final DownloadCallback callback) {
        // Starts as null so the finally block can skip disconnect when the URL or openConnection
        // throws.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request, so connection failures surface here and land in
            // the catches below. Only 200 passes; any other code, including other 2xx codes, ends
            // the download without a retry.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "Download answered " + connection.getResponseCode() + " : " + url);
                return RetryMode.IncompleteDownload;
            }

            // -1 when the response has no Content-Length. The size check below then accepts any
            // body length, and progress reports a total of -1.
            final long totalSize = connection.getContentLengthLong();
            long bytesWritten = 0;
            InputStream inputStream = connection.getInputStream();
            // Opening the file truncates it, so each retry rewrites it from the start instead of
            // appending. A file that can't be opened throws an IOException and ends as
            // ShouldRetry.
            OutputStream outputStream = new FileOutputStream(filePath);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    bytesWritten += length;
                    // Copied into a final local because the posted Runnable runs later, while
                    // bytesWritten keeps growing. There is one post per chunk of up to 8192 bytes.
                    final long written = bytesWritten;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadProgress(written, totalSize);
                        }
                    });
                }
            } finally {
                // The output is closed before the result is returned, so the file is complete by
                // the time completion is posted.
                outputStream.close();
                inputStream.close();
            }

            // A body shorter than its Content-Length came up short
            return (totalSize < 0 || bytesWritten == totalSize) ? RetryMode.DownloadComplete : RetryMode.ShouldRetry;
        } catch (UnknownHostException e) {
            // These catches must come before IOException because both are its subclasses; they end
            // the download without a retry. A timeout is a plain IOException and is retried.
            return RetryMode.HostNotFound;
        } catch (ConnectException e) {
            return RetryMode.ConnectionError;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Transfer broke off : " + e);
            return RetryMode.ShouldRetry;
        } finally {
            // Runs on every path, including the early return for a status other than 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
