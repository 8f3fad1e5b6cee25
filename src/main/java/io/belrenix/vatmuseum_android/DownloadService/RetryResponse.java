package io.belrenix.vatmuseum_android.DownloadService;

public interface RetryResponse {

    /*
    * Inform the downloading stream that a retry will be necessary
    * */
    void needsRetry(long retryCount);

    /*
    * Inform the downloading stream that no more retries need to be performed and return
    * a failure.
    * */
    void retryNotNeeded(RetryMode retryMode);

}
