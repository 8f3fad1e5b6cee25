package io.belrenix.vatmuseum_android.DownloadService;

public interface DownloadCallback {

    /**
     * The download has completed without issues
     */
    void onDownloadComplete();

    /**
     * Download Failed with error
     */
    void onDownloadFailure(RetryMode errorMode);

    /*
    * Progress callback containing the total number of bytes written
    * and the total size of file to be downloaded.
    * */
    void onDownloadProgress(long bytesWritten, long totalSize);

}
