/*
 * Drives the first-run wizard step by step with the device on loopback WiFi. Buttons are clicked
 * and the main looper idled, and the scan is awaited until its next button is enabled. The outcome
 * is read from the saved preferences, the IP history and the activity's result. A DesktopServer is
 * started only where a scan should find one, and it is stopped after that test.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import desktop.DesktopServer;

@RunWith(RobolectricTestRunner.class)
public class GetStartedActivityTest {

    private ActivityController<GetStartedActivity> controller;
    private GetStartedActivity activity;
    private DesktopServer desktop;

    @Before
    public void setUp() throws Exception {
        Device.useLoopbackWifi();
        // The scan probes this port, so the test picks a free one where only its own listener can
        // answer.
        Device.prefs().edit().putString("Settings_Connection_Port", "" + Device.freePort()).commit();
        // setup runs create, start and resume, so the intro step is already showing.
        controller = Robolectric.buildActivity(GetStartedActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Only the test that finds a server starts one.
        if (desktop != null) desktop.stop();
    }

    private void click(int id) {
        ((Button) activity.findViewById(id)).performClick();
        // Idling runs the fragment changes and other work the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void throughMessagesToScan() throws Exception {
        click(R.id.Btn_GetStared_Intro_next);
        // The installation step's next button is pressed twice before the scan starts.
        click(R.id.Btn_GetStared_Installation_next);
        click(R.id.Btn_GetStared_Installation_next);
        // The scan's next button stays disabled until the scan ends, whether or not it found
        // anything.
        Device.waitFor("scan result", () -> activity.findViewById(R.id.Btn_GetStared_Scanning_next).isEnabled());
    }

    @Test
    public void scanFindsTheOneServerAndFinishes() throws Exception {
        desktop = Device.desktop(false);
        // The listener sits on a loopback address other than the device's own, on the port the
        // scan probes, so it is the one server found.
        desktop.listen("127.0.0.7", Device.port("Settings_Connection_Port"));
        throughMessagesToScan();
        Button next = activity.findViewById(R.id.Btn_GetStared_Scanning_next);
        // One server found turns the next button into Finish.
        assertEquals("Finish", next.getText().toString());
        click(R.id.Btn_GetStared_Scanning_next);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("127.0.0.7", Connection.getIp(activity));
        assertFalse(Device.prefs().getBoolean("Settings_First_Install", true));
        // History is looked up by the subnet prefix, which the chosen address is stored under.
        assertTrue(SettingsUtil.getIpHistory(activity, "127.0.0").contains("127.0.0.7"));
    }

    @Test
    public void noServerLeadsToManualInputThatChecksTheAddress() throws Exception {
        throughMessagesToScan();
        Button next = activity.findViewById(R.id.Btn_GetStared_Scanning_next);
        // With no server the button offers manual input instead.
        assertEquals("Manual", next.getText().toString());
        click(R.id.Btn_GetStared_Scanning_next);

        EditText ip = activity.findViewById(R.id.GetStarted_Ip_address);
        // The field starts with only the subnet prefix, which is not a whole address, so finishing
        // with it is refused with a toast.
        assertEquals("127.0.0.", ip.getText().toString());
        click(R.id.Btn_GetStared_Ip_finish);
        assertEquals(activity.getString(R.string.GetStarted_invalid_ip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ip.setText("127.0.0.9");
        click(R.id.Btn_GetStared_Ip_finish);
        assertTrue(activity.isFinishing());
        assertEquals("127.0.0.9", Connection.getIp(activity));
        // Manual entry stores the default first port, not the free port setUp wrote.
        assertEquals("" + Connection.DEFAULT_PORT_ONE, Device.prefs().getString(Connection.PREF_PORT, ""));
        assertTrue(SettingsUtil.getIpHistory(activity, "127.0.0").contains("127.0.0.9"));
    }

    @Test
    public void aRecreatedWizardShowsOnlyItsStep() {
        click(R.id.Btn_GetStared_Intro_next);
        // Recreation after the first step must restore just that step's fragment, without the
        // intro on top of it.
        controller.recreate();
        activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertNull(activity.findViewById(R.id.Btn_GetStared_Intro_next));
    }

    @Test
    public void cancelOnTheIntroLeavesTheWizard() {
        // Cancelling on the first step finishes the wizard with RESULT_CANCELED.
        click(R.id.Btn_GetStared_Intro_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
