/*
 * Opens GardenActivity on one saved photo and checks the pro-tree code flow and the partner
 * banner, some tests against a local HTTP server run as a separate JVM process on port 8089. The
 * refused-code and banner tests start that server and kill it in a finally block; the other tests
 * run with nothing listening on the port. Pro status is read back from the default shared
 * preferences under RegisterProTask's keys.
 */
package cz.selvalix.gardenproject.android.app.activity;

import static cz.selvalix.gardenproject.android.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import cz.selvalix.garden.in.app.android.R;
import cz.selvalix.gardenproject.android.RegisterProTask;
import cz.selvalix.gardenproject.android.app.BackgroundView;

import java.io.File;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProAndBannerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the stand-in server of stubs/ on the port that config.json names. */
    private static Process startServer() throws Exception {
        // Runs the server source file directly with the JDK that runs the tests; inheritIO sends
        // its output to the test's console.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PartnerServer.java", "8089").inheritIO().start();
        // Polls up to 300 times at 50 ms, about 15 seconds; the first socket that connects returns
        // the process, and try-with-resources closes that probe socket.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", 8089)) {
                return server;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        // A server that never came up is killed so the process does not outlive the test.
        server.destroy();
        throw new AssertionError("the stand-in server did not start");
    }

    private GardenActivity open() throws Exception {
        // Saves photo g first, since the activity is opened with the photoID extra g.
        savePhoto("g", "Garden", jpeg(new File(app.getCacheDir(), "pro.jpg"), 40, 30, 1), "[]");
        return Robolectric.buildActivity(GardenActivity.class,
                new Intent(app, GardenActivity.class).putExtra("photoID", "g")).setup().get();
    }

    /** Asks for the pro tree of the catalog and answers the code dialog with the code. */
    private BackgroundView askForProTree(String code) throws Exception {
        GardenActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        // The first choose(1) picks the second catalog category and the second picks its second
        // tree, the yew that TreesConfigTest shows is marked pro.
        choose(1);
        choose(1);
        type(code);
        press(DialogInterface.BUTTON_POSITIVE);
        // The code check ends asynchronously, so the helper waits until some message is shown
        // before returning.
        assertTrue(waitFor(() -> !message().isEmpty()));
        return (BackgroundView) activity.findViewById(R.id.background);
    }

    private boolean isPro() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(RegisterProTask.PREFERENCE_KEY_PRO, false);
    }

    @Test
    public void refusedCodeLeavesTheProTreeOut() throws Exception {
        Process server = startServer();
        try {
            BackgroundView view = askForProTree("SOME-CODE");
            assertEquals(app.getString(R.string.pro_refused_msg), message());
            assertTrue(view.getTrees().isEmpty());
            assertFalse(isPro());
            // The refused code is still stored under the code key, while the pro flag stays false.
            assertEquals("SOME-CODE", PreferenceManager.getDefaultSharedPreferences(app)
                    .getString(RegisterProTask.PREFERENCE_KEY_CODE, null));
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    public void proCodeErrorsAddNothing() throws Exception {
        askForProTree("");
        assertEquals(app.getString(R.string.pro_code_empty_msg), message());
        BackgroundView view = askForProTree("SOME-CODE");
        assertEquals(app.getString(R.string.pro_refused_msg), message());
        assertTrue(view.getTrees().isEmpty());
        // contains() rather than getBoolean checks that no pro flag was written at all, not even
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(RegisterProTask.PREFERENCE_KEY_PRO));
    }

    @Test
    public void proUserGetsTheProTree() throws Exception {
        // commit() writes the flag synchronously, so the activity already sees a pro user and no
        // code is typed in this test.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(RegisterProTask.PREFERENCE_KEY_PRO, true).commit();
        GardenActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        choose(1);
        choose(1);
        BackgroundView view = (BackgroundView) activity.findViewById(R.id.background);
        waitFor(() -> view.getTrees().size() == 1);
        assertEquals("yew", view.getTrees().get(0).getTreeID());
    }

    @Test
    public void bannerShowsAndItsTapOpensTheTarget() throws Exception {
        Process server = startServer();
        try {
            GardenActivity activity = open();
            View banner = activity.findViewById(R.id.banner);
            // The banner comes from the server's /banner JSON and image, so the test waits until
            // the view turns visible.
            assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
            banner.performClick();
            Intent target = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, target.getAction());
            // The server builds targetURL from the request's Host header, hence
            // localhost:8089/partner.
            assertEquals("http://localhost:8089/partner", target.getDataString());
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    public void noBannerWhenTheServerIsDown() throws Exception {
        // Takes tasksEnded() before opening and waits for it to grow, so the banner is checked
        // only after a later task has finished.
        long ended = tasksEnded();
        GardenActivity activity = open();
        assertTrue(waitFor(() -> tasksEnded() > ended));
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
    }
}
