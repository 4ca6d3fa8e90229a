package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static rils.apps.touchportal.MainActivityTest.button;

import android.app.AlertDialog;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rils.apps.touchportal.services.UsbServerThread;
import rils.apps.touchportal.view.TouchButton;

/** Connection type USB: the desktop connects to the app's USB port and everything goes over that socket. */
@RunWith(RobolectricTestRunner.class)
public class UsbModeTest {

    @Before
    public void setUp() throws Exception {
        Device.useLoopbackWifi();
        Device.configure(Connection.COMMUNICATION_THROUGH_USB_NAME);
        MainActivityTest.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.activity = MainActivityTest.controller.get();
    }

    @After
    public void tearDown() throws Exception {
        new MainActivityTest().tearDown();
    }

    private void connectDesktop(boolean refuse) throws Exception {
        MainActivityTest.desktop = Device.desktop(refuse);
        // The desktop connects on the loopback address to the port the app has stored for USB, as
        // a forwarded port would.
        MainActivityTest.desktop.connectUsb(Device.port(Connection.PREF_PORT_USB));
    }

    private static void tap(TouchButton button) {
        MainActivityTest.touch(button, MotionEvent.ACTION_DOWN, 5);
        MainActivityTest.touch(button, MotionEvent.ACTION_UP, 5);
    }

    @Test
    public void pagePressesAndUpdatesGoOverTheUsbSocket() throws Exception {
        connectDesktop(false);
        MainActivityTest.waitForPage();
        // The desktop prints each image request it answers, so both its log and the Stop button's
        // icon show that the icon arrived.
        Device.waitFor("the icons over USB", () -> MainActivityTest.desktop.printed.contains("IMG stop.png")
                && "/stop.png".equals(button("Stop").snapshot().getIcon()));

        tap(button("Play"));
        // The desktop prints a press as its type, page title and coordinates, so this is a plain
        // press on Play at 0,0 of page Main.
        Device.waitFor("the press", () -> MainActivityTest.desktop.printed.contains("BTN page=Main x=0 y=0"));

        // a broken package is dropped, and the next one still comes through
        MainActivityTest.desktop.push(0, "upkg=[{\"type\":");
        // Port 0 is not used: with a USB socket open, the desktop sends the push over it.
        MainActivityTest.desktop.push(0, "upkg=[" + LiveUpdatesTest.change(0, 0, "updateButtonTitle", ",\"btnTitle\":\"Over USB\"") + "]");
        Device.waitFor("the update", () -> button("Over USB") != null);
    }

    @Test
    public void aPressWithoutADesktopIsReportedAsNotSent() throws Exception {
        // No desktop is connected; the page comes straight from the desktop's page file, with
        // ".png" removed from its text.
        MainActivityTest.activity.showPage(Device.desktop(false).page("page.json").replace(".png", ""), false);
        tap(button("Play"));
        // With nobody on the USB socket, the press cannot be delivered and the app reports it with
        // this toast.
        Device.waitFor("the report", () -> MainActivityTest.activity.getString(R.string.usb_send_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void killStopsTheUsbServer() throws Exception {
        Device.prefs().edit().putString(Connection.PREF_PORT_USB, "" + Device.freePort()).commit();
        UsbServerThread server = new UsbServerThread(Device.context(), null, new PageInfo());
        server.start();
        server.kill();
        // Waits at most 2000 ms; the thread must have ended by then.
        server.join(2000);
        assertFalse(server.isAlive());
    }

    @Test
    public void aRefusedDeviceIsToldSo() throws Exception {
        connectDesktop(true);
        // A refusing desktop answers the page request with TPNotAllowedTP, and the app must
        // respond with this dialog.
        Device.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MainActivityTest.activity.getString(R.string.title_secure_connection_not_allowed),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
