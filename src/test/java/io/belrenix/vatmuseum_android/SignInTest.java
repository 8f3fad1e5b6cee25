/*
 * Drives LoginActivity against a local MuseumServer, reached through the vatmuseum.auth.url system
 * property, which setUp sets and tearDown clears. Sign-in results arrive through the main looper,
 * so tests wait with waitFor, which idles the looper until a new screen starts or an alert
 * appears. A listed account leads to language selection and saves an explore tour that a fresh
 * DataManager can read back. A wrong password, empty fields, an HTML reply and an unreachable
 * server each produce an alert with a matching title.
 */
package io.belrenix.vatmuseum_android;

import static io.belrenix.vatmuseum_android.TestSupport.latestAlertTitle;
import static io.belrenix.vatmuseum_android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import io.belrenix.vatmuseum_android.Helpers.DataManager;
import io.belrenix.vatmuseum_android.Model.Tour;

import museum.MuseumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MuseumServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // DataManager is a singleton, so it is cleared first and then built from this test's own
        // application files.
        TestSupport.resetDataManager();
        server = new MuseumServer(TestSupport.STUB_FOLDER, 0);
        System.setProperty("vatmuseum.auth.url", server.url(MuseumServer.AUTH_PATH));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("vatmuseum.auth.url");
    }

    private void signIn(String userName, String password) {
        ((EditText) activity.findViewById(R.id.LA_UserNameField)).setText(userName);
        ((EditText) activity.findViewById(R.id.LA_PasswordField)).setText(password);
        activity.findViewById(R.id.LA_LoginButton).performClick();
    }

    private String alertAfterSignIn(String userName, String password) throws Exception {
        // Clearing the shadow's dialog record makes latestAlertTitle return null until this
        // sign-in shows an alert, so an earlier alert cannot end the wait.
        ShadowDialog.reset();
        signIn(userName, password);
        waitFor(() -> latestAlertTitle() != null);
        return latestAlertTitle();
    }

    @Test
    public void listedAccountReachesLanguageSelectionAndSavesTheTour() throws Exception {
        signIn("visitor", "museum");   // typed in lower case, sent upper-cased

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanguageSelectionActivity.class.getName(), next.getComponent().getClassName());
        Tour tour = (Tour) next.getSerializableExtra(LanguageSelectionActivity.ARG_LSA_TOUR_OBJECT);
        assertEquals(Arrays.asList("eng", "ita", "fra"), tour.allGuideLanguageIdentifiers());
        // The login screen finishes itself after handing over to language selection.
        assertTrue(activity.isFinishing());

        // Dropping the singleton forces a new DataManager that can only see the explore tour if it
        // was written to storage.
        TestSupport.resetDataManager();
        DataManager readBack = DataManager.getSharedInstance(RuntimeEnvironment.getApplication());
        assertEquals("Italiano", readBack.EXPLORE_TOUR_MANAGER.tourAtIndex(0).guideLanguageForIdentifier("ita").display_name);
    }

    @Test
    public void eachBadAnswerShowsItsAlert() throws Exception {
        assertEquals("Sign-in failed", alertAfterSignIn("VISITOR", "wrong"));
        assertEquals("Sign-in failed", alertAfterSignIn("", ""));

        // A loopback server on a system-chosen port answers every path with status 200 and an HTML
        // body, a reply the sign-in cannot read.
        HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            // The declared length 6 matches the byte count of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        garbled.start();
        System.setProperty("vatmuseum.auth.url", "http://127.0.0.1:" + garbled.getAddress().getPort() + "/api/auth");
        assertEquals("Unreadable reply", alertAfterSignIn("VISITOR", "museum"));
        // After the stop, the property still names the stopped server's port, so the next attempt
        // finds nothing listening and reports a network error.
        garbled.stop(0);

        assertEquals("Network error", alertAfterSignIn("VISITOR", "museum"));
        // None of the failed attempts may have started another screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
