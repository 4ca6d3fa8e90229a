/*
 * Builds a fresh SettingsActivity per test under Robolectric and feeds candidate values straight
 * to a preference's change listener. A refused value must make the listener return false and leave
 * a given toast as the latest one. An accepted value must return true and, where checked, update
 * the summary. The last test reads the summaries shown at startup and taps the wizard entry.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The activity shows its fragment in the content view, so looking it up by
        // android.R.id.content reaches the instance the screen uses.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private boolean change(String key, String value) {
        // Calls the listener as the preference does before storing a value, so its boolean decides
        // whether the value would be kept.
        return pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), value);
    }

    private void assertRefused(String key, String value, String toast) {
        assertFalse(key + " took " + value, change(key, value));
        // Only the newest toast is read, so each refusal must raise its own message.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portsAreCheckedBeforeTheyAreSaved() {
        // A blank string counts as empty, so whitespace alone is never parsed as a number.
        assertRefused("Settings_Connection_Port", " ", "You cannot use an empty value as a port. You need to specify a number between 1 and 65535");
        assertRefused("Settings_Connection_Port", "12a", "Wrong port number, use only numbers and a value between 1 and 65535.");
        // 1023 and 65536 are refused while 1024 and 65535 pass below, which pins the two bounds
        // the listener applies.
        assertRefused("Settings_Connection_Port", "1023", "Wrong port number, use a port between 1 and 65535.");
        assertRefused("Settings_Connection_Port", "65536", "Wrong port number, use a port between 1 and 65535.");
        // 12135 is what port 2 holds here, so port 1 may not take it; the next line checks the
        // mirror case with 12134.
        assertRefused("Settings_Connection_Port", "12135", "Wrong port number, port 1 cannot be the same port as port 2");
        assertRefused("Settings_Connection_Port_2", "12134", "Wrong port number, port 2 cannot be the same port as port 1");
        assertRefused("Settings_Connection_Port_Usb", "80", "Wrong port number, use a port between 1024 and 65535.");

        // Surrounding spaces are tolerated: " 1024 " is accepted and the summary shows it trimmed.
        assertTrue(change("Settings_Connection_Port", " 1024 "));
        assertEquals("Current: 1024", pref("Settings_Connection_Port").getSummary().toString());
        assertTrue(change("Settings_Connection_Port_Usb", "65535"));
    }

    @Test
    public void screensaverDurationMustBePositive() {
        assertRefused("Settings_screensaver_duration", "0", "Wrong duration value, use a duration greater then zero.");
        assertRefused("Settings_screensaver_duration", "x", "Wrong duration number, use only numbers.");
        assertTrue(change("Settings_screensaver_duration", "45"));
        assertEquals("Current: 45 seconds", pref("Settings_screensaver_duration").getSummary().toString());
    }

    @Test
    public void showsTheBuildAndRestartsTheWizard() {
        assertEquals("2.2.000", pref("Settings_Software_Version").getSummary().toString());
        assertEquals(SettingsUtil.getAppIdCode(activity), pref("Settings_Connection_AppIdCode").getSummary().toString());
        assertEquals("Current: 30 seconds", pref("Settings_screensaver_duration").getSummary().toString());

        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference wizard = pref("Start_Connection_Wizard");
        // A tap is simulated through the screen's item click at the entry's adapter position, with
        // parent and view passed as null.
        screen.onItemClick(null, null, indexOf(screen, wizard), 0);
        assertEquals(GetStartedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Finds the position by identity in the root adapter and fails the test when the preference is
     * not listed.
     */
    private static int indexOf(PreferenceScreen screen, Preference preference) {
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) return i;
        }
        throw new AssertionError("not on the screen");
    }
}
