/*
 * Static helpers over the default SharedPreferences. They keep a per-subnet history of entered IP
 * addresses and count distinct days of use. They also read a rated flag, generate a persistent
 * three-character app ID code, and turn the stored rotation label into a ROTATION_* code. Every
 * method gets the preferences again on each call and writes with apply(), which updates memory at
 * once and saves to disk in the background.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class SettingsUtil {

    public static final String IP_ADDRESS_JOINER = "|";
    /**
     * The splitter is the same character as the joiner, escaped because String.split takes a
     * regular expression in which "|" means alternation.
     */
    public static final String IP_ADDRESS_SPLITTER = "\\|";
    /**
     * Each subnet keeps at most this many addresses, oldest first.
     */
    public static final int IP_HISTORY_SIZE = 5;

    public static final int ROTATION_FULL = 1;
    public static final int ROTATION_LANDSCAPE = 2;
    public static final int ROTATION_LANDSCAPE_BOTH = 3;
    public static final int ROTATION_PORTRAIT = 4;
    public static final int ROTATION_PORTRAIT_REVERSE = 5;

    public static void addIpToHistory(Context c, String ipAddress) {
        if (ipAddress != null && !ipAddress.isEmpty() && ipAddress.contains(".") && ipAddress.length() >= 7) {
            // The base is everything before the last dot, so "a.b.c.d" is kept under the key for
            // "a.b.c".
            String baseIp = ipAddress.substring(0, ipAddress.lastIndexOf("."));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
            ArrayList<String> addresses = getIpHistory(c, baseIp);
            for (String a : addresses) {
                // A case-insensitive duplicate returns at once, leaving both the order and the
                // stored string unchanged.
                if (a.equalsIgnoreCase(ipAddress)) return;
            }
            addresses.add(ipAddress);
            // When a sixth address is added, index 0, the oldest, is dropped.
            if (addresses.size() > IP_HISTORY_SIZE) addresses.remove(0);
            String newString = TextUtils.join(IP_ADDRESS_JOINER, addresses);
            pref.edit().putString("ipHistoryString-" + baseIp, newString).apply();
        }
    }

    /**
     * When nothing is stored, the result is empty.
     */
    public static ArrayList<String> getIpHistory(Context c, String baseIp) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        String string = pref.getString("ipHistoryString-" + baseIp, "");
        // This check is needed because "".split would return a one-element list holding an empty
        // string rather than an empty list.
        if (string.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(string.split(IP_ADDRESS_SPLITTER)));
    }

    public static boolean isAppRated(Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        return pref.getBoolean("isRated", false);
    }

    public static int getDaysUsed(Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        // The count rises once per distinct date on which this method is called; the days need not
        // be consecutive.
        int daysUsed = pref.getInt("daysUsed", 0);
        Date date = new Date();
        // The key is built from Date's getters: years since 1900, month 0–11, and day of the month
        // 1–31, so each date has its own key.
        int currentDay = date.getYear() * 10000 + date.getMonth() * 100 + date.getDate();
        int lastDay = pref.getInt("lastDayUsed", 0);
        if (currentDay != lastDay) {
            daysUsed++;
            pref.edit().putInt("daysUsed", daysUsed).putInt("lastDayUsed", currentDay).apply();
        }
        return daysUsed;
    }

    public static String getAppIdCode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String code = pref.getString("Settings_Connection_AppIdCode", "");
        // A new code is generated only when the stored one is missing or blank, and is then saved,
        // so later calls return the same code.
        if (code.trim().isEmpty()) {
            String symbols[] = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
            Random random = new Random();
            // Each pass appends one random symbol, so exactly three symbols are added to the empty
            // code.
            while (code.length()<3) {
                code += symbols[random.nextInt(symbols.length-1)];
            }
            pref.edit().putString("Settings_Connection_AppIdCode", code).apply();
        }
        return code;
    }

    /**
     * Maps the stored label to a ROTATION_* value; a missing or unrecognised label gives ROTATION_FULL.
     */
    public static int getRotationBehaviour(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString("Settings_rotation_setting", "");
        // The comparisons are exact and case-sensitive against the labels SettingsFragment stores
        // as entry values.
        if(value.equals("Landscape")) return ROTATION_LANDSCAPE;
        if(value.equals("Landscape Both")) return ROTATION_LANDSCAPE_BOTH;
        if(value.equals("Portrait")) return ROTATION_PORTRAIT;
        if(value.equals("Portrait Reverse")) return ROTATION_PORTRAIT_REVERSE;
        return ROTATION_FULL;
    }

}
