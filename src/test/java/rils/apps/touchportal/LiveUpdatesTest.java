/*
 * Exercises each kind of message the desktop pushes to the running app's second port. Each test
 * starts the app against a DesktopServer and waits for its three-button page. It then pushes one
 * or more messages with a prefix naming the kind, and waits on the main looper until the screen,
 * the button snapshots or the saved files show the change. Button changes are JSON objects for
 * page Main built by change and sent in a batch after upkg=; whole pages come after ufp= or rfp=,
 * an image after ui=, and a title by index after bct=. Teardown reuses MainActivityTest's, since
 * the activity and server live in its static fields.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rils.apps.touchportal.MainActivityTest.activity;
import static rils.apps.touchportal.MainActivityTest.button;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rils.apps.touchportal.screensaver.ScreensaverActivity;
import rils.apps.touchportal.snapshot.SnapShotStore;
import rils.apps.touchportal.view.TouchButton;

/** The desktop pushes to the running app's port 2; each message kind shows on the screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {

    @Before
    public void setUp() throws Exception {
        // The store is a static singleton, so it is emptied first to keep snapshots from an
        // earlier test out of this page.
        SnapShotStore.INSTANCE.getSnapshots().clear();
        Device.useLoopbackWifi();
        MainActivityTest.startWithDesktop(false);
        MainActivityTest.waitForPage();
    }

    @After
    public void tearDown() throws Exception {
        new MainActivityTest().tearDown();
    }

    static void push(String message) throws Exception {
        // Port two is read from the preferences that configure wrote; it is the port the app
        // listens on for pushes.
        MainActivityTest.desktop.push(Device.port(Connection.PREF_PORT_TWO), message);
    }

    static String change(int x, int y, String type, String fields) {
        // fields must start with a comma, or be empty, since it is pasted straight after btnY.
        return "{\"type\":\"" + type + "\",\"pageTitle\":\"Main\",\"btnX\":" + x + ",\"btnY\":" + y + fields + "}";
    }

    @Test
    public void updatePackagesChangeTheirButton() throws Exception {
        push("upkg=[" + change(0, 0, "updateButtonTitle", ",\"btnTitle\":\"Now\"") + ","
                + change(0, 0, "updateTextColor", ",\"btnTextColor\":-256") + ","
                + change(0, 0, "updateButtonBackground", ",\"btnBgStart\":-65536,\"btnBgEnd\":-65281,\"btnTransparency\":false") + "]");
        // The button is found by its new title, since button looks buttons up by title.
        Device.waitFor("the title", () -> "Now".equals(button("Now") == null ? null : button("Now").getTitle()));
        TouchButton play = button("Now");
        assertEquals(-256, play.snapshot().getTextColor());
        assertEquals(-65536, play.snapshot().getBgColorStart());
        assertEquals(-65281, play.snapshot().getBgColorEnd());
        // The shared store also holds the new title under page Main, column 0, row 0.
        assertEquals("Now", SnapShotStore.INSTANCE.getButtonSnapShot("Main", 0, 0).getTitle());

        TouchButton stop = button("Stop");
        // This is one cell's height before the change, measured on the Stop button at column 1.
        int cell = stop.getLayoutParams().height;
        // An unknown change type sits in the same batch; the span still applies and the title
        // stays.
        push("upkg=[" + change(1, 0, "updateButtonSpans", ",\"btnCols\":1,\"btnRows\":2") + "," + change(1, 0, "noSuchChange", "") + "]");
        Device.waitFor("the span", () -> stop.getLayoutParams().height > cell);
        // Two rows take two cell heights plus the 10 between them, so a cell of 100 becomes 210.
        assertEquals(2 * cell + 10, stop.getLayoutParams().height);
        assertEquals("Stop", stop.getTitle());

        push("upkg=[" + change(1, 0, "resetButton", "") + "]");
        // A reset empties both the title and the icon name.
        Device.waitFor("the reset", () -> stop.getTitle().isEmpty());
        assertEquals("", stop.snapshot().getIcon());
    }

    @Test
    public void visualsAreStoredAndRestored() throws Exception {
        TouchButton play = button("Play");
        push("upkg=[" + change(0, 0, "tempStoreButtonVisuals", "") + "]");
        // Nothing visible confirms the store, so the sleep gives it time to apply before the title
        // change arrives.
        Thread.sleep(300);
        push("upkg=[" + change(0, 0, "updateButtonTitle", ",\"btnTitle\":\"Busy\"") + "]");
        Device.waitFor("the change", () -> "Busy".equals(play.getTitle()));
        push("upkg=[" + change(0, 0, "restoreButtonVisuals", "") + "]");
        Device.waitFor("the restore", () -> "Play".equals(play.getTitle()));
        // Restoring brings back the icon name too, not only the title.
        assertEquals("/play.png", play.snapshot().getIcon());
    }

    @Test
    public void newPageReplacesTheScreen() throws Exception {
        // The server's own page.json, renamed to Second and with Play renamed Go, replaces the
        // whole screen.
        push("ufp=" + MainActivityTest.desktop.page("page.json").replace("Main", "Second").replace("Play", "Go"));
        Device.waitFor("the new page", () -> button("Go") != null);
        assertEquals(3, MainActivityTest.buttons().size());
        // No Play button is left from the old page.
        assertEquals(null, button("Play"));
    }

    @Test
    public void refreshedPageKeepsLiveChangesThroughTheSnapshot() throws Exception {
        push("upkg=[" + change(1, 0, "updateButtonTitle", ",\"btnTitle\":\"Live\"") + "]");
        // x 1, y 0 is the Stop button, now titled Live.
        Device.waitFor("the live change", () -> button("Live") != null);
        TouchButton before = button("Live");
        push("rfp=" + MainActivityTest.desktop.page("page.json"));
        // rfp rebuilds the buttons, so a Live button that is a different view shows the live title
        // came back from the snapshot.
        Device.waitFor("the refreshed page", () -> button("Live") != null && button("Live") != before);
        push("ufp=" + MainActivityTest.desktop.page("page.json"));
        // ufp with the unchanged page brings back the title Stop, so that message draws the page
        // without applying snapshots.
        Device.waitFor("the page without snapshots", () -> button("Stop") != null);
    }

    @Test
    public void titleByIndexChangesThatButton() throws Exception {
        push("bct=003Scene 2");
        // The button that takes the title is at row 1.
        Device.waitFor("the title", () -> button("Scene 2") != null);
        assertEquals(1, button("Scene 2").getButtonLocation().y);
    }

    @Test
    public void aSilentConnectionHoldsUpNoOtherAndIsClosed() throws Exception {
        // The socket connects to port two and never writes anything.
        try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), Device.port(Connection.PREF_PORT_TWO))) {
            long start = System.currentTimeMillis();
            push("bct=003Scene 2");
            Device.waitFor("the title", () -> button("Scene 2") != null);
            // A push made while the silent connection is open still shows in under a second, so
            // that connection does not block others.
            assertTrue(System.currentTimeMillis() - start < 1000);
            // the app gives up on the silent one and closes it
            silent.setSoTimeout(5000);
            // read gives -1 once the app closes its end; if that has not happened within five
            // seconds, a timeout fails the test.
            assertEquals(-1, silent.getInputStream().read());
        }
    }

    @Test
    public void feedbackRestartsTheScreensaverWaitWhenSoSet() throws Exception {
        // A 20 second Normal screensaver that also counts feedback from the desktop.
        Device.prefs().edit().putString("Settings_screensaver_type", "Normal").putString("Settings_screensaver_duration", "20")
                .putString("Settings_screensaver_behavior", "When Pressed and on Feedback").commit();
        push("bct=003Scene 2");
        Device.waitFor("the title", () -> button("Scene 2") != null);
        // 21 simulated seconds pass after the feedback, one more than the set duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(ScreensaverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newImageIsSavedAndShown() throws Exception {
        // Only Scene 1 is given a new icon name, which the app has no file for yet.
        push("ufp=" + MainActivityTest.desktop.page("page.json").replace("\"Scene 1\",", "\"Scene 1\", \"I\": \"later.png\","));
        // The app asks the desktop for the missing image, which the server logs.
        Device.waitFor("the request", () -> MainActivityTest.desktop.printed.contains("IMG later.png"));
        byte[] png = Files.readAllBytes(Paths.get("stubs/data/icons/play.png"));
        // The image arrives in a ui message as the Base64 of the PNG bytes, under its name.
        push("ui={\"COMMUNICATION_RESULT_IMAGE_NAME\":\"later.png\",\"COMMUNICATION_RESULT_IMAGE\":\"" + Base64.getEncoder().encodeToString(png) + "\"}");
        SimpleDraweeView icon = button("Scene 1").findViewById(R.id.TouchButton_bgImage);
        // The file must be saved under the icons folder and the view must show an image.
        Device.waitFor("the icon", () -> new File(activity.getFilesDir(), "icons/later.png").exists() && icon.getHierarchy().hasImage());
    }
}
