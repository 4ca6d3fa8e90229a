/*
 * Reads the screensaver settings from the app's default shared preferences, returning each as a
 * string with a fallback constant when the key is unset.
 */
package rils.apps.touchportal.screensaver;

import android.content.Context;
import android.preference.PreferenceManager;

public class ScreensaverModel {

    public static final String DEFAULT_DURATION = "30";

    /**
     * getType falls back to TYPE_NONE; the other type constants are values a caller can compare
     * the stored setting against.
     */
    public static final String TYPE_NONE = "None";
    public static final String TYPE_NORMAL = "Normal";
    public static final String TYPE_COLORED = "Colored";

    public static final String BEHAVIOR_BUTTON_PRESS = "When Pressed";
    public static final String BEHAVIOR_BUTTON_AND_FEEDBACK_PRESS = "When Pressed and on Feedback";

    /**
     * The duration is kept as text, so a stored non-string value under this key makes getString
     * throw ClassCastException.
     */
    public static final String getDuration(Context context) {

        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("Settings_screensaver_duration", DEFAULT_DURATION);

    }

    public static final String getType(Context context) {

        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("Settings_screensaver_type", TYPE_NONE);

    }

    public static final String getBehavior(Context context) {

        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("Settings_screensaver_behavior", BEHAVIOR_BUTTON_PRESS);

    }


}
