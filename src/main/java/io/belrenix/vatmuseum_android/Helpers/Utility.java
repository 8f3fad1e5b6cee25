/*
 * File and dialog helpers for tour packages. They extract a downloaded archive named after the
 * tour id into a folder of the same name, create folders in the files directory, read the bundled
 * plan.json asset, build package paths and show error alerts. Both extractors send every entry
 * name through resolveEntry, which rejects paths outside the package folder. Failures are logged
 * and reported as false or null.
 */
package io.belrenix.vatmuseum_android.Helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import io.belrenix.vatmuseum_android.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class Utility
{
    private static final String LOG_TAG = Utility.class.getSimpleName();

    /**
     * Extracts <filesDir>/<tourId>.tar.gz into <filesDir>/<tourId>. It returns true only when
     * every entry has been written; files already extracted stay on disk when a later entry fails.
     */
    public static boolean unGZip (Context context, String tourId)
    {
        // The streams are closed when extraction fails part-way too
        try (FileInputStream inputStream = context.openFileInput(tourId + ".tar.gz");
             GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
             TarInputStream tarInputStream = new TarInputStream(gzipInputStream))
        {
            File dir = handleDirectory(context, tourId);

            TarEntry tarEntry;
            File file;
            OutputStream fout;

            while ((tarEntry = tarInputStream.getNextEntry()) != null) {
                Log.d("Unzip", "Unzipping : " + tarEntry.getName() + " -- to : " + dir.getName());
                // Checked before the directory test, so directory entries are validated too. An
                // entry outside the package folder throws and ends the extraction with false.
                file = resolveEntry(dir, tarEntry.getName());
                if (tarEntry.isDirectory()) {
                    // create the directory inside the package directory
                    handleDirectory(context, tourId + File.separator + tarEntry.getName());
                } else {
                    // The parent folder must already exist, for example from an earlier directory
                    // entry; otherwise opening fails and the whole extraction returns false.
                    fout = new FileOutputStream(file);
                    try {
                        // Copies only the bytes of the current entry.
                        tarInputStream.copyEntryContents(fout);
                    } finally {
                        fout.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Failed to UnGZip : " + e);
            return false;
        }

        Log.d(LOG_TAG, "Successfully UnGZipped");
        return true;
    }

    /*
        Unzips package in context.getFileDir()["PackageId"]
     */
    private static boolean unZip (Context context, String tourId)
    {
        try {
            // Same layout as unGZip, but reads <tourId>.zip and copies each entry by hand.
            FileInputStream fInputStream = context.openFileInput(tourId + ".zip");

            File dir = handleDirectory(context, tourId);

            ZipInputStream zipInputStream = new ZipInputStream(fInputStream);
            ZipEntry zipEntry = null;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                Log.d("Unzip", "Unzipping : " + zipEntry.getName() + " -- to : " + tourId);

                File file = resolveEntry(dir, zipEntry.getName());

                if (zipEntry.isDirectory()) {
                    //create the directory inside the package directory
                    handleDirectory(context, tourId + File.separator + zipEntry.getName());
                } else {

                    FileOutputStream fout = new FileOutputStream(file);

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout);

                    byte[] buff = new byte[1024];

                    int length = 0;

                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((length = zipInputStream.read(buff)) != -1) {
                        bufferedOutputStream.write(buff, 0, length);
                    }

                    // Each entry is closed before the next getNextEntry call.
                    zipInputStream.closeEntry();
                    bufferedOutputStream.close();
                    fout.close();
                }
            }

            zipInputStream.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to unzip : " + e);
            return false;
        }

        return true;
    }

    /**
     * Canonical paths resolve ".." and links. With dir <files>/T1, the entry "../x" resolves to
     * <files>/x and is rejected. Adding the separator to the base also stops a sibling folder such
     * as <files>/T10 from passing the prefix check.
     */
    private static File resolveEntry (File dir, String entryName) throws IOException
    {
        File file = new File(dir.getAbsolutePath() + File.separator + entryName);
        String basePath = dir.getCanonicalPath();
        String entryPath = file.getCanonicalPath();

        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
        {
            throw new IOException("Archive entry is outside of the package directory : " + entryName);
        }

        return file;
    }

    /**
     * Creates directory(folder) in App's private Files Directory, if does not exists
     * Else takes No Action
     *
     * @param directory  Name of the Directory to Create
     * @return           A File corresponding to Directory in App Files Directory
     */
    public static File handleDirectory (Context context, String directory)
    {
        File f = new File(context.getFilesDir()+ File.separator+directory);
        if (!f.isDirectory())
        {
            // mkdirs also creates missing parents; its result is not checked, so the File is
            // returned even if creation failed.
            f.mkdirs();
        }

        return f;
    }

    /**
     * Returns the full bytes of the plan.json asset, or null if it cannot be read, so callers must
     * check for null.
     */
    public static byte[] loadJSONFromAsset(Context context)
    {
        byte[] json = null;
        try
        {
            InputStream is = context.getAssets().open("plan.json");
            // available() need not be the whole length, so the asset is read to its end
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int length;
            while ((length = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, length);
            }
            is.close();
            json = buffer.toByteArray();
        }
        catch (Exception exception) {

            Log.d (LOG_TAG, "Failed to read local JSON : "+exception);
        }

        return json;
    }

    /**
     * Builds the same folder path that the extractors write into; it does not check that the
     * folder exists.
     */
    public static String getPackagePathForTour (Context context, String tourId)
    {
        File file = new File (context.getFilesDir()+File.separator+tourId);
        return file.getAbsolutePath();
    }

    /**
     * If errorMode matches no case, the default title and text are kept; a null errorMode makes
     * the switch throw NullPointerException. GeneralNetworkError and PackageDownloadError show the
     * same strings.
     */
    public static void showAlertForErrorMode (Context context, DataFetcher.ErrorMode errorMode)
    {
        String alertText = "Alert";
        String alertTitle = "Some Error Occurred";
        String errorButtonTitle = "OK";

        switch (errorMode) {
            case GeneralNetworkError:
                alertText = context.getString(R.string.alert_packageDownloadError_text);
                alertTitle = context.getString(R.string.alert_packageDownloadError_title);
                break;

            case AuthenticationError:
                alertText = context.getString(R.string.alert_authenticationError_text);
                alertTitle = context.getString(R.string.alert_authenticationError_title);
                break;

            case DataFetchError:
                alertText = context.getString(R.string.alert_networkError_text);
                alertTitle = context.getString(R.string.alert_networkError_title);
                break;

            case DataParsingError:
                alertText = context.getString(R.string.alert_dataParsingError_text);
                alertTitle = context.getString(R.string.alert_dataParsingError_title);
                break;

            case InternalError:
                alertText = context.getString(R.string.alert_syncError_text);
                alertTitle = context.getString(R.string.alert_syncError_title);
                break;

            case PackageDownloadError:
                alertText = context.getString(R.string.alert_packageDownloadError_text);
                alertTitle = context.getString(R.string.alert_packageDownloadError_title);
                break;
        }

        // The context must be able to host a dialog. The OK button has no listener, so pressing it
        // only dismisses the alert.
        new AlertDialog.Builder(context)
                .setTitle(alertTitle)
                .setMessage(alertText)
                .setPositiveButton(errorButtonTitle, null)
                .show();
    }
}
