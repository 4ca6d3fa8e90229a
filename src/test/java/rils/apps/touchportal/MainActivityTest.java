/*
 * Tests the main screen against a DesktopServer over loopback WiFi. It covers the first-run check,
 * how a page's buttons and slider are laid out, presses and slider values reaching the desktop,
 * slow replies, a refused device, a bad port, the screensaver timer, rotation, and the return from
 * settings. The controller, activity and server are static so LiveUpdatesTest and LaunchApp can
 * drive the same helpers. startWithDesktop fills them, waitForPage waits for the page's three
 * buttons, and tearDown takes them down and clears them. Waits on the app's socket threads go
 * through Device.waitFor, while timers are driven by advancing the looper's clock.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import desktop.DesktopServer;
import rils.apps.touchportal.screensaver.ScreensaverActivity;
import rils.apps.touchportal.view.TouchButton;
import rils.apps.touchportal.view.TouchSlider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static, so other test classes reach the running app through the same fields.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    static DesktopServer desktop;

    @Before
    public void setUp() throws Exception {
        Device.useLoopbackWifi();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down as pause, stop and then destroy, the order its lifecycle
        // requires.
        if (controller != null) controller.pause().stop().destroy();
        if (desktop != null) desktop.stop();
        // Clearing both keeps the next test from stopping them a second time.
        controller = null;
        desktop = null;
    }

    /** The app started with the launcher intent against the stand-in desktop, its page drawn. */
    static void startWithDesktop(boolean refuse) throws Exception {
        // configure writes the ports, so the server listens on the same first port the app
        // connects to.
        int port = Device.configure(Connection.COMMUNICATION_THROUGH_WIFI_NAME);
        desktop = Device.desktop(refuse);
        desktop.listen("127.0.0.1", port);
        // Nothing waits here; callers wait for the page with waitForPage.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static List<TouchButton> buttons() {
        List<TouchButton> result = new ArrayList<>();
        // Buttons are read in the container's child order; sliders and other views are skipped.
        ViewGroup page = activity.findViewById(R.id.page_container);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TouchButton) result.add((TouchButton) page.getChildAt(i));
        }
        return result;
    }

    static TouchButton button(String title) {
        for (TouchButton button : buttons()) {
            // The first button whose title matches is returned, or null when none does.
            if (title.equals(button.getTitle())) return button;
        }
        return null;
    }

    static void waitForPage() throws InterruptedException {
        // The page served has three buttons, so three means it has been drawn; the slider is not
        // counted.
        Device.waitFor("the page", () -> buttons().size() == 3);
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 5, near the view's left edge; y comes from the caller.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    @Test
    public void firstRunOpensTheWizard() {
        // With no preferences at all the app counts as a first run.
        Device.prefs().edit().clear().commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The wizard is started for a result.
        assertEquals(GetStartedActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void drawsThePageWithItsIcons() throws Exception {
        startWithDesktop(false);
        waitForPage();
        TouchButton play = button("Play");
        TouchButton stop = button("Stop");
        TouchButton scene = button("Scene 1");
        // Play is at column 0, Stop at column 1 and Scene 1 at row 1.
        assertEquals(0, play.getButtonLocation().x);
        assertEquals(1, stop.getButtonLocation().x);
        assertEquals(1, scene.getButtonLocation().y);
        RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) play.getLayoutParams();
        RelativeLayout.LayoutParams stopParams = (RelativeLayout.LayoutParams) stop.getLayoutParams();
        RelativeLayout.LayoutParams sceneParams = (RelativeLayout.LayoutParams) scene.getLayoutParams();
        // field margin 10, button margin 10: stop starts one cell step right of play
        assertEquals(10, playParams.leftMargin);
        // A cell width of 200 puts Stop at 220: Play's 10, plus 200, plus the 10 between cells.
        assertEquals(playParams.width + 10 + 10, stopParams.leftMargin);
        // Scene 1 starts one cell height and one gap below Play's top.
        assertEquals(playParams.topMargin + playParams.height + 10, sceneParams.topMargin);
        // COLS 2: two cells and the space between them
        assertEquals(2 * playParams.width + 10, sceneParams.width);
        // text position and rounding as the page gives them: TP 3 is bottom, only Stop is rounded
        TextView playText = play.findViewById(R.id.TouchButton_text);
        assertEquals(Gravity.BOTTOM, playText.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(0f, ((GradientDrawable) play.findViewById(R.id.TouchButton_bgColor).getBackground()).getCornerRadius(), 0f);
        assertTrue(((GradientDrawable) stop.findViewById(R.id.TouchButton_bgColor).getBackground()).getCornerRadius() > 0f);
        ViewGroup page = activity.findViewById(R.id.page_container);
        int sliders = 0;
        // The page has one slider, counted apart from the buttons.
        for (int i = 0; i < page.getChildCount(); i++) sliders += page.getChildAt(i) instanceof TouchSlider ? 1 : 0;
        assertEquals(1, sliders);

        // The icon is waited on both as the name in the snapshot and as the file saved in the
        // app's icons folder.
        Device.waitFor("the icons", () -> play.snapshot().getIcon().equals("/play.png")
                && new File(activity.getFilesDir(), "icons/play.png").exists()
                && new File(activity.getFilesDir(), "icons/stop.png").exists());
        // The server logged the image request for play.png.
        assertTrue(desktop.printed.contains("IMG play.png"));
    }

    @Test
    public void pressesAndSliderReachTheDesktop() throws Exception {
        startWithDesktop(false);
        waitForPage();
        TouchButton stop = button("Stop");
        // The animation setting is changed after the page is drawn and still applies to the next
        // press.
        Device.prefs().edit().putString("Settings_press_animation", "Squeezy").commit();
        touch(stop, MotionEvent.ACTION_DOWN, 5);
        // On down, the text view already has an animation set.
        assertNotNull(stop.findViewById(R.id.TouchButton_text).getAnimation());
        touch(stop, MotionEvent.ACTION_UP, 5);
        // The full press is logged once both down and up have been handled.
        Device.waitFor("the press", () -> desktop.printed.contains("BTN page=Main x=1 y=0"));
        // The down and the up are also sent as requests of their own.
        assertTrue(desktop.printed.contains("BTND page=Main x=1 y=0"));
        assertTrue(desktop.printed.contains("BTNU page=Main x=1 y=0"));

        ViewGroup page = activity.findViewById(R.id.page_container);
        TouchSlider slider = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TouchSlider) slider = (TouchSlider) page.getChildAt(i);
        }
        // the starting 40 percent shows before any touch
        int height = slider.getHeight();
        // The bar fills from the bottom: at height 400, 40 percent is 160, so the rect runs from
        // 240 to 400 across the full width.
        assertEquals(new Rect(0, height - (int) (0.01f * 40 * height), slider.getWidth(), height), slider.getProgressRect());
        final float quarter = slider.getHeight() / 4f;
        // A finger a quarter of the way down from the top maps to 75, the fraction of the height
        // below it.
        touch(slider, MotionEvent.ACTION_DOWN, quarter);
        Device.waitFor("the slider value", () -> desktop.printed.contains("VAL page=Main x=2 y=0 value=75"));
        // a finger above the slider gives its maximum
        touch(slider, MotionEvent.ACTION_MOVE, -quarter);
        // Above the top the value clamps to 100 rather than rising past it.
        Device.waitFor("the clamped value", () -> desktop.printed.contains("VAL page=Main x=2 y=0 value=100"));
        // The counter is static and may include earlier tests, so only a lower bound is checked,
        // covering the down, the up, the press and the values.
        assertTrue(Api.countOutgoingRequests.get() >= 4);
    }

    @Test
    public void repliesThatStartAfterASecondAreReadWhole() throws Exception {
        int port = Device.configure(Connection.COMMUNICATION_THROUGH_WIFI_NAME);
        // This server sleeps 1.5 seconds before each page and image reply.
        desktop = new DesktopServer(Paths.get("stubs/data"), false) {
            @Override
            public String page(String fileName) throws IOException {
                pause();
                return super.page(fileName);
            }

            @Override
            public String image(String name) throws IOException {
                pause();
                return super.image(name);
            }

            void pause() throws IOException {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // The overridden methods may throw only IOException, so an interrupt is
                    // wrapped in one.
                    throw new IOException(e);
                }
            }
        };
        desktop.listen("127.0.0.1", port);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The page still draws after the delayed reply is read.
        waitForPage();
        Device.waitFor("the icon", () -> new File(activity.getFilesDir(), "icons/play.png").exists());
    }

    @Test
    public void aRefusedDeviceIsToldSo() throws Exception {
        startWithDesktop(true);
        // With refuse true the server turns the device away, which the app shows as a dialog.
        Device.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_secure_connection_not_allowed), shadowOf(dialog).getTitle().toString());
        // The message includes the app's id code.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(SettingsUtil.getAppIdCode(activity)));
        // The status text stays visible, since no page is drawn.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_text).getVisibility());
    }

    @Test
    public void aWrongPortFallsBackWithAMessage() throws Exception {
        Device.configure(Connection.COMMUNICATION_THROUGH_WIFI_NAME);
        // A port with a letter in it cannot be parsed as a number.
        Device.prefs().edit().putString(Connection.PREF_PORT, "12a34").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling shows the dialog that the start posted.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Msg_cannot_connect_wrong_port_number_title), shadowOf(dialog).getTitle().toString());
        // The first port then falls back to the default.
        assertEquals(Connection.DEFAULT_PORT_ONE, Connection.getConnectionPortOne(activity));
    }

    @Test
    public void screensaverStartsAfterTheSetSecondsOnlyWhenNormal() throws Exception {
        Device.configure(Connection.COMMUNICATION_THROUGH_WIFI_NAME);
        Device.prefs().edit().putString("Settings_screensaver_type", "Normal").putString("Settings_screensaver_duration", "20").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 15 simulated seconds pass, short of the set 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // a touch restarts the wait
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 5);
        // That makes 30 seconds since start but only 15 since the touch, so nothing starts yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 21 seconds since the touch passes the 20, and the screensaver starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(ScreensaverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main activity is ended first so the screensaver can be checked on its own.
        controller.pause().stop().destroy();
        ScreensaverActivity screensaver = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        // A tap on the screensaver's view finishes it.
        screensaver.findViewById(R.id.screensaverView).performClick();
        assertTrue(screensaver.isFinishing());

        Device.prefs().edit().putString("Settings_screensaver_type", "None").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With type None, 30 seconds pass without any activity being started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void rotationSettingGivesTheRequestedOrientation() throws Exception {
        Device.configure(Connection.COMMUNICATION_THROUGH_WIFI_NAME);
        String[] settings = {"Full Rotation", "Landscape", "Landscape Both", "Portrait", "Portrait Reverse"};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        // Each setting is checked on a freshly built activity, which is destroyed before the next.
        for (int i = 0; i < settings.length; i++) {
            Device.prefs().edit().putString("Settings_rotation_setting", settings[i]).commit();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(settings[i], orientations[i], controller.get().getRequestedOrientation());
            controller.pause().stop().destroy();
        }
        // Each controller is already destroyed in the loop, so nulling it keeps tearDown from
        // destroying the last one again.
        controller = null;
    }

    @Test
    public void settingsOpenFromTheMenuAndReturningReconnects() throws Exception {
        startWithDesktop(false);
        waitForPage();
        // Menu item id 1 opens the settings screen.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        controller.pause();
        // The log is cleared so only requests sent after the return are seen.
        desktop.printed.clear();
        // Pausing and then resuming plays the return from settings; the resume leads to a new page
        // request.
        controller.resume();
        Device.waitFor("a new page request", () -> desktop.printed.stream().anyMatch(l -> l.startsWith("PAGE")));
        TextView status = activity.findViewById(R.id.status_text);
        // With the page back, the status text is hidden.
        assertEquals(View.GONE, status.getVisibility());
        assertNotNull(button("Play"));
    }
}
