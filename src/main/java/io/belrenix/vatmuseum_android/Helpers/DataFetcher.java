/*
 * Talks to the museum server and stores the results through DataManager. authenticateUser posts
 * credentials and the device ID, and on a successful reply replaces the explore tours with the one
 * tour parsed from the response and saves them. downloadTourPackage fetches a tour's .tar.gz into
 * app storage with DownloadRequest, unpacks it with Utility.unGZip and moves the tour to the user.
 * downloadTourPackageOld does the same with AsyncHttpClient, holding the body in memory and
 * writing it through savePackage. Both download methods can restart once with the public URL after
 * a local attempt fails, and every outcome reaches the caller through FetcherCallback.
 */
package io.belrenix.vatmuseum_android.Helpers;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.belrenix.vatmuseum_android.DownloadService.DownloadCallback;
import io.belrenix.vatmuseum_android.DownloadService.DownloadRequest;
import io.belrenix.vatmuseum_android.DownloadService.RetryMode;
import io.belrenix.vatmuseum_android.Model.GuideLanguage;
import io.belrenix.vatmuseum_android.Model.Tour;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class DataFetcher {

    private static final String LOG_TAG = DataFetcher.class.getSimpleName();

    public enum FetcherTask {
        FetchData
    }

    public enum FetchMode {
       //Local file only
        LocalFetch,

        //Web fetch with header compare
        HeaderCompareFetch,

        //Forced web fetch
        ForceFetch
    }

    /**
     * Chooses which URL of the GuideLanguage a download uses: Local takes localURL and Public
     * takes publicURL; a Local attempt may fall back to Public, never the other way round.
     */
    public enum FetchTarget {
        Local,
        Public
    }

    public enum ErrorMode {
        GeneralNetworkError,
        AuthenticationError,
        DataParsingError,
        PackageDownloadError,
        DataFetchError,
        InternalError
    }

    /**
     * Fetcher Callback, reports related information to the application
     */
    public interface FetcherCallback {
        void onSuccess();
        void onFailure(ErrorMode errorMode);
        void onProgress(long downloaded, long total);
    }

    /*
    * Authenticate user app authentication using this method
    * */
    public static void authenticateUser(final Context context,
                                        final String userName,
                                        final String password,
                                        final FetcherCallback callback) {
        // Credentials go under the keys u and p; d carries this device's
        // Settings.Secure.ANDROID_ID.
        RequestParams requestParams = new RequestParams();
        requestParams.put("u", userName);
        requestParams.put("p", password);

        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        requestParams.put("d", deviceID);

        AsyncHttpClient client = new AsyncHttpClient();
        // The system property vatmuseum.auth.url, where set, points sign-in at another server
        client.post(System.getProperty("vatmuseum.auth.url", Constants.K_AUTHENTICATION_URL), requestParams, new AsyncHttpResponseHandler() {
            // A 2xx reply must be JSON with a boolean "success"; false gives AuthenticationError.
            // A missing key also throws, and so does callback.onSuccess itself if it fails, and
            // each of those is reported through the catch below.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject responseObj = new JSONObject(new String(responseBody));
                    boolean responseStatus = responseObj.getBoolean("success");
                    if(responseStatus) {
                        // Stored tour data is touched only at this point; a success reply that
                        // cannot be turned into a saved tour reports DataParsingError.
                        if(processAuthenticationData(context, responseObj)) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(ErrorMode.DataParsingError);
                        }
                    } else {
                        callback.onFailure(ErrorMode.AuthenticationError);
                    }
                } catch (Exception e) {
                    // Unparseable responses are reported like the other bad replies
                    callback.onFailure(ErrorMode.DataParsingError);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Non-2xx statuses and transport errors both arrive here, so a login refused with
                // an error status is reported as GeneralNetworkError, not AuthenticationError.
                callback.onFailure(ErrorMode.GeneralNetworkError);
            }
        });
    }

    /**
     * Clears the explore tours before parsing, so a parse or save failure happens after resetTours
     * has already run. Returns true only when the parsed tour was added and saveExploreManagerData
     * reported success.
     */
    private static boolean processAuthenticationData(Context context, JSONObject responseObject) {
        boolean returnStatus = false;
        DataManager dataManager = DataManager.getSharedInstance(context);
        dataManager.EXPLORE_TOUR_MANAGER.resetTours();

        try {
            Tour tour = PackageParser.createVaticanTourUsingObject(responseObject);
            dataManager.managedAddTourToExplore(tour);
            if(dataManager.saveExploreManagerData()) {
                returnStatus = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error Processing Tour Data");
        }

        return returnStatus;
    }

    public static void downloadTourPackage(final Context context,
                                           final Tour tour,
                                           final GuideLanguage language,
                                           final FetchTarget target,
                                           final FetcherCallback callback) {
        //Get data Manager
        final DataManager manager = DataManager.getSharedInstance(context);

        //Initialize download URL
        String packageURL;
        if(target == FetchTarget.Local) {
            packageURL = language.localURL;
            Log.i(LOG_TAG, "Downloading from Local URL : " + packageURL);
        } else {
            packageURL = language.publicURL;
            Log.i(LOG_TAG, "Downloading from Public URL : " + packageURL);
        }

        // getFilesDir is the directory openFileOutput writes to, so this is the same file
        // savePackage would produce; for example, tour "t1" goes to <filesDir>/t1.tar.gz.
        String filePath = context.getFilesDir() + File.separator + tour.identifier + ".tar.gz";
        DownloadRequest downloadRequest = new DownloadRequest();
        // 15 is handed to DownloadRequest as its retry setting for this file.
        downloadRequest.setRetryCount(15);
        downloadRequest.downloadURLtoFile(packageURL, filePath, new DownloadCallback() {
            @Override
            public void onDownloadComplete() {
                // The archive is found again by tour identifier. The tour moves to the user only
                // after unpacking returns true, and a false result gives InternalError.
                if(Utility.unGZip(context, tour.identifier)) {
                    //Move tour to user
                    manager.moveTourToUser(tour);
                    callback.onSuccess();
                } else {
                    callback.onFailure(ErrorMode.InternalError);
                }
            }

            @Override
            public void onDownloadProgress(long bytesWritten, long totalSize) {
                // DOWNLOAD PROGRESS CALLBACK
                callback.onProgress(bytesWritten, totalSize);
            }

            // HostNotFound on the local URL starts the whole download again against publicURL with
            // the same callback. That call passes Public, so a second HostNotFound ends in
            // GeneralNetworkError and there is at most one fallback. ConnectionError also maps to
            // GeneralNetworkError, and every other mode, such as IncompleteDownload or
            // RetriesConsumed, becomes PackageDownloadError.
            @Override
            public void onDownloadFailure(RetryMode errorMode) {
                // DOWNLOAD FAILED
                if(errorMode == RetryMode.HostNotFound) {
                    if(target == FetchTarget.Local) {
                        downloadTourPackage(context, tour, language, FetchTarget.Public, callback);
                    } else {
                        callback.onFailure(ErrorMode.GeneralNetworkError);
                    }
                } else if(errorMode == RetryMode.ConnectionError) {
                    callback.onFailure(ErrorMode.GeneralNetworkError);
                } else {
                    callback.onFailure(ErrorMode.PackageDownloadError);
                }
            }
        });
    }

    //Old download method using AsyncHttpClient
    public static void downloadTourPackageOld(final Context context,
                                           final Tour tour,
                                           final GuideLanguage language,
                                           final FetchTarget target,
                                           final FetcherCallback callback) {
        //Get data Manager
        final DataManager manager = DataManager.getSharedInstance(context);

        //Initialize download URL
        String packageURL;
        if(target == FetchTarget.Local) {
            packageURL = language.localURL;
            Log.i(LOG_TAG, "Downloading from Local URL : " + packageURL);
        } else {
            packageURL = language.publicURL;
            Log.i(LOG_TAG, "Downloading from Public URL : " + packageURL);
        }

        //Process network request
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(1000 * 7); // 7 Second timeout
        client.setMaxRetriesAndTimeout(5, 0); // 5 retries, no delay between them
        // Unlike downloadTourPackage, the whole package is held in memory as responseBody and is
        // written to disk only in onSuccess.
        client.get(context, packageURL, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                callback.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Each step must succeed in order: save to <tourId>.tar.gz, unpack, then move the
                // tour. A failed save and a failed unpack both give InternalError.
                if(savePackage(context, tour.identifier, responseBody)) {
                    //Uncompress downloaded file
                    if(Utility.unGZip(context, tour.identifier)) {
                        //Move tour to user
                        manager.moveTourToUser(tour);
                        callback.onSuccess();
                    } else {
                        callback.onFailure(ErrorMode.InternalError);
                    }
                } else {
                    callback.onFailure(ErrorMode.InternalError);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any failure from the local URL, whatever its status or cause, restarts once with
                // the public URL. A failure there gives PackageDownloadError, never
                // GeneralNetworkError as downloadTourPackage can.
                if(target == FetchTarget.Local) {
                    downloadTourPackageOld(context, tour, language, FetchTarget.Public, callback);
                } else {
                    callback.onFailure(ErrorMode.PackageDownloadError);
                }
            }

            // Only logs the retry number; AsyncHttpClient performs the retries itself within the
            // limit set above.
            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
                Log.i(LOG_TAG, "Retry count : " + retryNo);
            }
        });

    }

    /**
     * Saves downloaded Package
     * @param context   Application Context Object
     * @param tourId    Tour ID
     * @param saveData  Downloaded tour package data
     * @return boolean  true if successfully saved, false otherwise
     */
    private static boolean savePackage(Context context, String tourId, byte[] saveData) {
        // MODE_PRIVATE truncates any existing file of that name when it is opened, so a write that
        // throws leaves an empty or partial archive. True comes back only after both write and
        // close finish; null saveData throws in write and gives false, while an empty array writes
        // an empty file and gives true.
        boolean returnStatus = false;
        try {
            String zipFileName = tourId + ".tar.gz";
            FileOutputStream outputStream = context.openFileOutput(zipFileName, Context.MODE_PRIVATE);
            try {
                outputStream.write(saveData);
            } finally {
                // Closing in finally releases the stream even when write throws; an exception from
                // close is caught below as well and gives false.
                outputStream.close();
            }
            returnStatus = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to save File : " + e);
        }

        return returnStatus;
    }
}
