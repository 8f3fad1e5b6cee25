/*
 * Outcomes a download can end with, passed to onDownloadFailure and retryNotNeeded.
 */
package io.belrenix.vatmuseum_android.DownloadService;

public enum RetryMode {
    DownloadComplete,
    IncompleteDownload,
    ShouldRetry,
    HostNotFound,
    ConnectionError,
    RetriesConsumed
}
