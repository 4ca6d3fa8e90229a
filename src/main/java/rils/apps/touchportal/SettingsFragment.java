/*
 * Builds the settings screen from the settings XML resource and fills each preference's summary
 * from the default SharedPreferences. It also attaches change listeners that check the input and
 * refresh the summary before the framework stores the value. A listener returning true lets the
 * framework save the new value; returning false rejects it, after a Toast explains why. onResume
 * calls reloadSettings, which reads the stored values again and rewrites most summaries, so text
 * set in onCreate is replaced each time the fragment resumes. The IP listener also records the
 * address in the per-subnet history kept by SettingsUtil.
 */
package rils.apps.touchportal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import rils.apps.touchportal.screensaver.ScreensaverModel;

public class SettingsFragment extends PreferenceFragment {

    /**
     * These preferences are looked up once in onCreate and kept so that reloadSettings can rewrite
     * their summaries. They are null until onCreate has run, so reloadSettings must not run
     * earlier.
     */
    private EditTextPreference ipPref;
    private EditTextPreference portPref;
    private EditTextPreference port2Pref;
    private EditTextPreference portUsbPref;
    private ListPreference rotationLockPref;
    private ListPreference pressButtonAnimationPref;
    private Preference softwareVersionPref;
    private Preference appIdVersionPref;
    private ListPreference connectionTypePref;

    /**
     * Unlike the connection preferences, the screensaver preferences get their "Current: "
     * summaries only from reloadSettings; onCreate leaves the type and behaviour summaries unset.
     */
    private ListPreference screensaverTypePref;
    private ListPreference screensaverBehaviorPref;
    private EditTextPreference screensaverDurationPref;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The port listeners below capture this instance and read the other port's stored value
        // each time a change is made, not once at creation.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This has to come before every findPreference call, because those lookups return
        // preferences inflated from this resource.
        addPreferencesFromResource(R.xml.settings);
        // Connection Section
        ipPref = (EditTextPreference)findPreference(Connection.PREF_IP_ADDRESS);
        ipPref.setSummary("Current: " + pref.getString(Connection.PREF_IP_ADDRESS, ""));
        ipPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only the trimmed text is shown and added to the history. Returning true makes
                // the framework save newValue exactly as entered, surrounding spaces included.
                String value = (String)newValue;
                preference.setSummary("Current: " + value.trim());
                // addIpToHistory ignores text without a dot or shorter than seven characters, yet
                // the value is still accepted here.
                SettingsUtil.addIpToHistory(getActivity(), value.trim());
                return true;
            }
        });
        portPref = (EditTextPreference)findPreference(Connection.PREF_PORT);
        portPref.setSummary("Current: " + pref.getString(Connection.PREF_PORT, Connection.DEFAULT_PORT_ONE_STRING));
        portPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                // The value is trimmed only for checking. The stored text keeps any spaces, which
                // is why the duplicate check below trims the other port's stored value before
                // comparing.
                value = value.trim();
                if (value.isEmpty()) {
                    Toast.makeText(getActivity(),"You cannot use an empty value as a port. You need to specify a number between 1 and 65535", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // For example, "8080" parses to 8080, while "80a" or text beyond int range
                    // throws NumberFormatException and is rejected.
                    int port = 0;
                    try {
                        port = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),"Wrong port number, use only numbers and a value between 1 and 65535.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // The range accepted is 1024 to 65535 inclusive, so 1023 is rejected and 1024
                    // passes.
                    if (port > 65535 || port < 1024) {
                        Toast.makeText(getActivity(),"Wrong port number, use a port between 1 and 65535.", Toast.LENGTH_LONG).show();
                        return false;
                    } else if (pref.getString(Connection.PREF_PORT_TWO, Connection.DEFAULT_PORT_TWO_STRING).trim().equalsIgnoreCase(value.trim())) {
                        Toast.makeText(getActivity(),"Wrong port number, port 1 cannot be the same port as port 2", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // The summary shows the parsed int, so the text "08080" is displayed as 8080.
                    preference.setSummary("Current: " + port);
                }
                return true;
            }
        });
        port2Pref = (EditTextPreference)findPreference(Connection.PREF_PORT_TWO);
        port2Pref.setSummary("Current: " + pref.getString(Connection.PREF_PORT_TWO, Connection.DEFAULT_PORT_TWO_STRING));
        // This listener checks the same way as the port 1 listener, but compares against port 1's
        // stored value instead.
        port2Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                value = value.trim();
                if (value.isEmpty()) {
                    Toast.makeText(getActivity(),"You cannot use an empty value as a port. You need to specify a number between 1 and 65535", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    int port = 0;
                    try {
                        port = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),"Wrong port number, use only numbers and a value between 1 and 65535.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (port > 65535 || port < 1024) {
                        Toast.makeText(getActivity(),"Wrong port number, use a port between 1 and 65535.", Toast.LENGTH_LONG).show();
                        return false;
                    } else if (pref.getString(Connection.PREF_PORT, Connection.DEFAULT_PORT_ONE_STRING).trim().equalsIgnoreCase(value.trim())) {
                        Toast.makeText(getActivity(),"Wrong port number, port 2 cannot be the same port as port 1", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    preference.setSummary("Current: " + port);
                }
                return true;
            }
        });
        // The USB port uses the same parsing and range check but has no uniqueness check against
        // port 1 or port 2.
        portUsbPref = (EditTextPreference)findPreference(Connection.PREF_PORT_USB);
        portUsbPref.setSummary("Current: " + pref.getString(Connection.PREF_PORT_USB, Connection.DEFAULT_PORT_USB_STRING));
        portUsbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                value = value.trim();
                if (value.isEmpty()) {
                    Toast.makeText(getActivity(),"You cannot use an empty value as a port. You need to specify a number between 1 and 65535", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    int port = 0;
                    try {
                        port = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),"Wrong port number, use only numbers and a value between 1 and 65535.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (port > 65535 || port < 1024) {
                        Toast.makeText(getActivity(),"Wrong port number, use a port between 1024 and 65535.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    preference.setSummary("Current: " + port);
                }
                return true;
            }
        });
        Preference restartTutorial = findPreference("Start_Connection_Wizard");
        restartTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent getStartedIntent = new Intent(getActivity(), GetStartedActivity.class);
                // Starting the activity from the fragment means its result comes back to this
                // fragment's onActivityResult under request code 1043.
                startActivityForResult(getStartedIntent, 1043);
                return true;
            }
        });

        //Build Section
        softwareVersionPref = findPreference("Settings_Software_Version");
        // This fixed string is set again in reloadSettings, so the two places must change
        // together.
        softwareVersionPref.setSummary("2.2.000");
        appIdVersionPref = findPreference("Settings_Connection_AppIdCode");
        // getAppIdCode creates and stores a code when none exists, so opening settings is enough
        // to assign one.
        appIdVersionPref.setSummary(SettingsUtil.getAppIdCode(getActivity()));

        //Extra
        pressButtonAnimationPref = (ListPreference)findPreference("Settings_press_animation");
        // Entries and values are set in code and are identical, so the stored value is the visible
        // label itself.
        pressButtonAnimationPref.setEntries(new String[]{"None", "Wobble", "Shrink", "Squeezy"});
        pressButtonAnimationPref.setEntryValues(new String[]{"None", "Wobble", "Shrink", "Squeezy"});
        pressButtonAnimationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary shows the bare value without a prefix. reloadSettings does not touch
                // this preference, so this form remains.
                pressButtonAnimationPref.setSummary((String)newValue);
                return true;
            }
        });
        // This sets the summary at start-up, with "None" when nothing is stored.
        pressButtonAnimationPref.setSummary(pref.getString("Settings_press_animation", "None"));
        rotationLockPref = (ListPreference)findPreference("Settings_rotation_setting");
        // These values must match exactly the strings SettingsUtil.getRotationBehaviour compares;
        // any other text there maps to ROTATION_FULL.
        rotationLockPref.setEntries(new String[]{"Full Rotation", "Landscape", "Landscape Both", "Portrait", "Portrait Reverse"});
        rotationLockPref.setEntryValues(new String[]{"Full Rotation", "Landscape", "Landscape Both", "Portrait", "Portrait Reverse"});
        rotationLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                rotationLockPref.setSummary((String)newValue);
                return true;
            }
        });
        rotationLockPref.setSummary(pref.getString("Settings_rotation_setting", "Full Rotation"));
        connectionTypePref = (ListPreference)findPreference(Connection.PREF_CONNECTION_TYPE);
        connectionTypePref.setEntries(new String[]{"WiFi","USB"});
        // The labels differ from the stored constants, so this summary, like the one set in the
        // listener, shows the constant rather than "WiFi" or "USB".
        connectionTypePref.setEntryValues(new String[]{Connection.COMMUNICATION_THROUGH_WIFI_NAME, Connection.COMMUNICATION_THROUGH_USB_NAME});
        connectionTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                connectionTypePref.setSummary((String)newValue);
                return true;
            }
        });
        connectionTypePref.setSummary(pref.getString(Connection.PREF_CONNECTION_TYPE, Connection.COMMUNICATION_THROUGH_WIFI_NAME));
        screensaverTypePref = (ListPreference)findPreference("Settings_screensaver_type");
        screensaverTypePref.setEntries(new String[]{"None","Normal"});
        // The stored values are ScreensaverModel constants. After a change, the summary shows the
        // bare constant until reloadSettings adds its "Current: " prefix on the next resume.
        screensaverTypePref.setEntryValues(new String[]{ScreensaverModel.TYPE_NONE, ScreensaverModel.TYPE_NORMAL});
        screensaverTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                screensaverTypePref.setSummary((String)newValue);
                return true;
            }
        });
        screensaverBehaviorPref = (ListPreference)findPreference("Settings_screensaver_behavior");
        screensaverBehaviorPref.setEntries(new String[]{"When Pressed","When Pressed and on Feedback"});
        screensaverBehaviorPref.setEntryValues(new String[]{ScreensaverModel.BEHAVIOR_BUTTON_PRESS, ScreensaverModel.BEHAVIOR_BUTTON_AND_FEEDBACK_PRESS});
        screensaverBehaviorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                screensaverBehaviorPref.setSummary((String)newValue);
                return true;
            }
        });
        screensaverDurationPref = (EditTextPreference)findPreference("Settings_screensaver_duration");
        // This "Duration (s): " text is replaced by reloadSettings' "Current: ... seconds" form
        // when onResume runs after onCreate.
        screensaverDurationPref.setSummary("Duration (s): " + pref.getString("Settings_screensaver_duration", ScreensaverModel.DEFAULT_DURATION));
        screensaverDurationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                value = value.trim();
                if (value.isEmpty()) {
                    Toast.makeText(getActivity(),"You cannot use an empty value as a port. You need to specify a positive number.", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    int duration = 0;
                    try {
                        duration = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),"Wrong duration number, use only numbers.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // The duration must be a whole number of at least 1: "0" is rejected, and "30"
                    // gives the summary "Current: 30 seconds".
                    if (duration < 1) {
                        Toast.makeText(getActivity(),"Wrong duration value, use a duration greater then zero.", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    preference.setSummary("Current: " + duration + " seconds");
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on first display right after onCreate and again on every return, for example
        // from the connection wizard. Summaries therefore reflect stored values changed while the
        // fragment was hidden.
        reloadSettings();
    }

    /**
     * Only the preferences listed here are refreshed. The animation, rotation and connection type
     * summaries keep whatever their listeners or onCreate last set.
     */
    private void reloadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ipPref.setSummary("Current: " + pref.getString(Connection.PREF_IP_ADDRESS, ""));
        portPref.setSummary("Current: " + pref.getString(Connection.PREF_PORT, Connection.DEFAULT_PORT_ONE_STRING));
        port2Pref.setSummary("Current: " + pref.getString(Connection.PREF_PORT_TWO, Connection.DEFAULT_PORT_TWO_STRING));
        portUsbPref.setSummary("Current: " + pref.getString(Connection.PREF_PORT_USB, Connection.DEFAULT_PORT_USB_STRING));
        softwareVersionPref.setSummary("2.2.000");
        appIdVersionPref.setSummary(SettingsUtil.getAppIdCode(getActivity()));

        screensaverDurationPref.setSummary("Current: " + pref.getString("Settings_screensaver_duration", ScreensaverModel.DEFAULT_DURATION) + " seconds");
        screensaverBehaviorPref.setSummary("Current: " + pref.getString("Settings_screensaver_behavior", ScreensaverModel.BEHAVIOR_BUTTON_PRESS));
        screensaverTypePref.setSummary("Current: " + pref.getString("Settings_screensaver_type", ScreensaverModel.TYPE_NONE));
    }
}
