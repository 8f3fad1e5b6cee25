/*
 * Tests of downloading on two levels. DownloadRequest is run against a local HttpServer built by
 * serve, whose answers and broken bodies are set per test and whose requests are counted. The
 * app's sign-in, language screen and package screen are run against MuseumServer on the stub
 * folder. Callbacks from both levels add to one results list. The helpers wait with waitFor until
 * an entry arrives and take it out, so each check reads only the result it caused. The shared
 * DataManager is reset before each test, and the server is stopped after it.
 */
package io.belrenix.vatmuseum_android;

import static io.belrenix.vatmuseum_android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.belrenix.vatmuseum_android.DownloadService.DownloadCallback;
import io.belrenix.vatmuseum_android.DownloadService.DownloadRequest;
import io.belrenix.vatmuseum_android.DownloadService.RetryMode;
import io.belrenix.vatmuseum_android.Helpers.DataFetcher;
import io.belrenix.vatmuseum_android.Helpers.DataManager;
import io.belrenix.vatmuseum_android.Model.GuideLanguage;
import io.belrenix.vatmuseum_android.Model.Tour;

import museum.MuseumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 100000 bytes, each set to 7 in setUp, so a whole download can be compared byte for byte.
     */
    private final byte[] body = new byte[100000];
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the shared DataManager so tours held by an earlier test don't affect this one.
        TestSupport.resetDataManager();
        Arrays.fill(body, (byte) 7);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops at once and frees the port for the next serve.
            server.stop(0);
        }
    }

    /**
     * Answers every request with status; the first brokenTransfers bodies break off halfway.
     */
    private String serve(final int status, final int brokenTransfers) throws Exception {
        // Port 0 lets the system pick a free port; the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counted before answering, so broken transfers count too. With brokenTransfers 2,
            // requests 1 and 2 break and request 3 is whole.
            boolean broken = requests.incrementAndGet() <= brokenTransfers;
            // Every 200 declares the full length, even when the body is cut, so the client sees a
            // body shorter than its Content-Length. -1 sends no body for other codes.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body, 0, broken ? body.length / 2 : body.length);
            }
            exchange.close();
        });
        server.start();
        // The context "/" answers every path, so the file name in the URL doesn't matter.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/package.tar.gz";
    }

    private Object download(String url, int retryCount) throws Exception {
        DownloadRequest request = new DownloadRequest();
        request.setRetryCount(retryCount);
        // A new request per call, with the retry count set before the download starts.
        request.downloadURLtoFile(url, context.getFilesDir() + "/package.tar.gz", new DownloadCallback() {
            @Override
            public void onDownloadComplete() {
                results.add("complete");
            }

            @Override
            public void onDownloadFailure(RetryMode errorMode) {
                results.add(errorMode);
            }

            @Override
            public void onDownloadProgress(long bytesWritten, long totalSize) {
                // Broken transfers report the declared length too, so the total is 100000 on every
                // report.
                assertEquals(body.length, totalSize);
            }
        });
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private Tour signedInTour(MuseumServer museum) throws Exception {
        System.setProperty("vatmuseum.auth.url", museum.url(MuseumServer.AUTH_PATH));
        DataFetcher.authenticateUser(context, "VISITOR", "museum", callback());
        // remove returns true only when "success" was present, so the wait also takes it out of
        // results.
        waitFor(() -> results.remove("success"));
        System.clearProperty("vatmuseum.auth.url");
        return DataManager.getSharedInstance(context).EXPLORE_TOUR_MANAGER.tourAtIndex(0);
    }

    private DataFetcher.FetcherCallback callback() {
        return new DataFetcher.FetcherCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure(DataFetcher.ErrorMode errorMode) {
                results.add(errorMode);
            }

            @Override
            public void onProgress(long downloaded, long total) {
            }
        };
    }

    private GetPackageActivity packageScreen(Tour tour, GuideLanguage language) {
        // Starts the package screen directly with its extras, skipping the language screen.
        return Robolectric.buildActivity(GetPackageActivity.class, new Intent()
                .putExtra(GetPackageActivity.ARG_GPA_TOUR_OBJECT, tour)
                .putExtra(GetPackageActivity.ARG_GPA_LANGUAGE_OBJECT, language)).setup().get();
    }

    @Test
    public void chosenLanguageDownloadsUnpacksAndOpensTheIndex() throws Exception {
        MuseumServer museum = new MuseumServer(TestSupport.STUB_FOLDER, 0);
        Tour tour = signedInTour(museum);

        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                new Intent().putExtra(LanguageSelectionActivity.ARG_LSA_TOUR_OBJECT, tour)).setup().get();
        ViewGroup grid = (ViewGroup) ((ViewGroup) languages.findViewById(R.id.als_main_container)).getChildAt(0);
        // The stub tour has three guide languages; Italiano is the second.
        assertEquals(3, grid.getChildCount());
        View italian = grid.getChildAt(1);
        assertEquals("Italiano", ((TextView) italian.findViewById(R.id.button_title)).getText().toString());
        italian.performClick();

        // Built from the intent the language screen started, so it carries the extras that a real
        // click sends.
        GetPackageActivity screen = Robolectric.buildActivity(GetPackageActivity.class,
                shadowOf(languages).getNextStartedActivity()).setup().get();
        // After choosing Italian, the screen's labels are in Italian.
        assertEquals("Attenzione", ((TextView) screen.findViewById(R.id.GPA_AttentionLabel)).getText().toString());
        TextView getButton = (TextView) screen.findViewById(R.id.GPA_GetButton);
        assertEquals("Scarica", getButton.getText().toString());
        getButton.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.GPA_ProgressContainer).getVisibility());
        // During the download the progress is shown and the button can't be pressed again.
        assertFalse(getButton.isEnabled());

        // peek leaves the intent in place for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent index = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapIndexListActivity.class.getName(), index.getComponent().getClassName());
        assertEquals(tour.identifier, ((Tour) index.getSerializableExtra(MapIndexListActivity.ARG_MILA_TOUR)).identifier);
        // The unpacked main.json is byte for byte the stub package's.
        assertArrayEquals(Files.readAllBytes(new File(TestSupport.STUB_FOLDER, "package/main.json").toPath()),
                Files.readAllBytes(new File(context.getFilesDir(), tour.identifier + "/main.json").toPath()));
        DataManager manager = DataManager.getSharedInstance(context);
        assertTrue(manager.USER_TOUR_MANAGER.containsTour(tour));
        // A downloaded tour is held by the user manager and no longer by the explore manager.
        assertFalse(manager.EXPLORE_TOUR_MANAGER.containsTour(tour));
        museum.stop();
    }

    @Test
    public void packageComesFromThePublicURLWhenTheLocalHostIsNotFound() throws Exception {
        MuseumServer museum = new MuseumServer(TestSupport.STUB_FOLDER, 0);
        Tour tour = signedInTour(museum);
        GuideLanguage language = tour.guideLanguageForIdentifier("eng");
        // This host name doesn't resolve, so the test expects the package to come from the
        // language's public URL instead.
        language.localURL = "http://museum-guide.test/packages/eng.tar.gz";   // not in the hosts file

        DataFetcher.downloadTourPackage(context, tour, language, DataFetcher.FetchTarget.Local, callback());
        waitFor(() -> !results.isEmpty());
        assertEquals("success", results.get(0));
        // A map image in the tour's folder shows that the package was unpacked, not only fetched.
        assertTrue(new File(context.getFilesDir(), tour.identifier + "/map_1.png").exists());
        museum.stop();
    }

    @Test
    public void brokenTransfersAreRetriedUntilTheRetriesAreUsedUp() throws Exception {
        String url = serve(200, 2);
        // Two broken transfers and then a whole one: three requests, and the file holds only the
        // whole body because each attempt rewrites it.
        assertEquals("complete", download(url, 15));
        assertArrayEquals(body, Files.readAllBytes(new File(context.getFilesDir(), "package.tar.gz").toPath()));
        assertEquals(3, requests.get());

        server.stop(0);
        requests.set(0);
        url = serve(200, Integer.MAX_VALUE);
        // Every transfer breaks. With 2 retries, attempts 0, 1 and 2 run, which makes three
        // requests and then RetriesConsumed.
        assertEquals(RetryMode.RetriesConsumed, download(url, 2));
        assertEquals(3, requests.get());
    }

    @Test
    public void otherFailuresEndAtOnce() throws Exception {
        String url = serve(404, 0);
        // A 404 is not retried, so the server sees exactly one request.
        assertEquals(RetryMode.IncompleteDownload, download(url, 15));
        assertEquals(1, requests.get());

        server.stop(0);
        // With the server stopped, the port refuses the connection, which gives ConnectionError
        // without a retry.
        assertEquals(RetryMode.ConnectionError, download(url, 15));
        assertEquals(RetryMode.HostNotFound, download("http://museum-guide.test/package.tar.gz", 15));
    }

    @Test
    public void failedDownloadShowsTheAlertAndTheButtonWorksAgain() throws Exception {
        Tour tour = new Tour();
        tour.identifier = TestSupport.TOUR_ID;
        GuideLanguage language = new GuideLanguage();
        language.identifier = "eng";
        // Both URLs point at the 404 server, so any fallback fails as well.
        language.localURL = language.publicURL = serve(404, 0);

        GetPackageActivity screen = packageScreen(tour, language);
        View getButton = screen.findViewById(R.id.GPA_GetButton);
        getButton.performClick();
        waitFor(() -> TestSupport.latestAlertTitle() != null);
        assertEquals("Network error", TestSupport.latestAlertTitle());
        assertTrue(getButton.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.GPA_ProgressContainer).getVisibility());

        getButton.performClick();
        // The first attempt made one request. A second one shows that the button starts a new
        // download after the failure.
        waitFor(() -> requests.get() == 2);
    }

    @Test
    public void languageGridCentresItsLastRowAndMayBeEmpty() throws Exception {
        Tour tour = new Tour();
        for (String id : new String[] {"eng", "ita", "fra", "deu"}) {
            GuideLanguage language = new GuideLanguage();
            language.identifier = id;
            language.display_name = id;
            tour.addGuideLanguage(language);
        }
        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                new Intent().putExtra(LanguageSelectionActivity.ARG_LSA_TOUR_OBJECT, tour)).setup().get();
        ViewGroup grid = (ViewGroup) ((ViewGroup) languages.findViewById(R.id.als_main_container)).getChildAt(0);

        // Three views share the first row and the fourth sits alone below it. Both rows are
        // centred in the grid.
        View first = grid.getChildAt(0), third = grid.getChildAt(2), last = grid.getChildAt(3);
        assertEquals(first.getTop(), third.getTop());
        assertEquals(first.getBottom(), last.getTop());
        assertEquals(grid.getWidth() / 2, (last.getLeft() + last.getRight()) / 2, 1);
        assertEquals(grid.getWidth() / 2, (first.getLeft() + third.getRight()) / 2, 1);

        // A tour with no languages gives an empty grid rather than an error.
        languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                new Intent().putExtra(LanguageSelectionActivity.ARG_LSA_TOUR_OBJECT, new Tour())).setup().get();
        grid = (ViewGroup) ((ViewGroup) languages.findViewById(R.id.als_main_container)).getChildAt(0);
        assertEquals(0, grid.getChildCount());
    }
}
