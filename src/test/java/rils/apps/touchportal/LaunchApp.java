/*
 * Runs the whole app once under Robolectric as a launch would. Preferences are set up like a
 * finished wizard, a DesktopServer listens on the first port, and the main activity is built from
 * the package's launcher intent. It then waits for the page and its icons, sends one press to the
 * Play button and saves a drawing of the window. It reuses MainActivityTest's static helpers,
 * which read the activity it assigns.
 */
package rils.apps.touchportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import desktop.DesktopServer;
import rils.apps.touchportal.view.TouchButton;

/**
 * Starts the app as Android does (the launcher intent) against the stand-in desktop server on
 * 127.0.0.1, presses "Play" and writes the screen to target/screen.png. Not a test: run it with
 * mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Device.useLoopbackWifi();
        int port = Device.configure(Connection.COMMUNICATION_THROUGH_WIFI_NAME);
        DesktopServer desktop = Device.desktop(false);
        desktop.listen("127.0.0.1", port);
        Context context = Device.context();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The helpers below read this static field, so it must be set before waitForPage.
        MainActivityTest.activity = controller.get();
        MainActivityTest.waitForPage();
        for (TouchButton button : MainActivityTest.buttons()) {
            final SimpleDraweeView icon = button.findViewById(R.id.TouchButton_bgImage);
            // Only buttons with an icon name are waited on; one without would never get an image
            // and the wait would time out.
            if (!button.snapshot().getIcon().isEmpty()) Device.waitFor("icons", () -> icon.getHierarchy().hasImage());
        }
        TouchButton play = MainActivityTest.button("Play");
        long now = SystemClock.uptimeMillis();
        // A down and then an up at (5, 5), inside the button, with the up 50 ms later, make one
        // press.
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The desktop logs the press for Play's cell, column 0 and row 0 of page Main.
        Device.waitFor("the press", () -> desktop.printed.contains("BTN page=Main x=0 y=0"));

        View screen = controller.get().getWindow().getDecorView();
        // The bitmap is the size of the laid-out window, so it holds the whole screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // the icons fade in from their first drawing on
        screen.draw(new Canvas(bitmap));
        // One simulated second lets the fade run to its end before the second drawing overwrites
        // the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target must already exist, as it does under
        // Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's screen is in target/screen.png");
        // The activity goes through its full shutdown before the server stops.
        controller.pause().stop().destroy();
        desktop.stop();
    }
}
