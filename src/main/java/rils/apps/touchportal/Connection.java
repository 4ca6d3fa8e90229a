/*
 * Reads the connection settings from the default shared preferences and turns incoming JSON update
 * messages into local broadcasts. The transport choice is a stored string, "WiFi" or "USB", that
 * the three transport helpers compare against, with WiFi assumed when nothing is stored. The IP
 * address and the three ports are stored as strings, and the port getters parse them and fall back
 * to fixed defaults. handleUpdateMessage folds a whole array of requests into one
 * ACTION_UPDATE_BUTTON intent, handleMessage sends one ACTION_UPDATE_DEVICE intent per single
 * request, and onNewIcon forwards an image JSON string untouched. No state is kept in the class
 * itself: everything lives in the preferences and in whatever receives the broadcasts.
 */
package rils.apps.touchportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Connection {

    /**
     * These are the values stored under PREF_CONNECTION_TYPE. The checks below compare with
     * equals, so case and spacing must match exactly.
     */
    public static final String COMMUNICATION_THROUGH_WIFI_NAME = "WiFi";
    public static final String COMMUNICATION_THROUGH_USB_NAME = "USB";

    /**
     * True when the stored type equals "WiFi". It is also true when no type has been stored yet,
     * because the default passed to getString is the WiFi name.
     */
    public static boolean isUsingWifi(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Connection.PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME).equals(COMMUNICATION_THROUGH_WIFI_NAME);
    }

    /**
     * Only an exact "USB" makes this true. A stored value that matches neither name, say
     * "Bluetooth", makes both this and isUsingWifi false, while getCurrentCommunicationType still
     * reports WiFi for it.
     */
    public static boolean isUsingUsb(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Connection.PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME).equals(COMMUNICATION_THROUGH_USB_NAME);
    }

    /**
     * These are the numeric forms of the two transports returned by getCurrentCommunicationType.
     * They are separate from the string names kept in preferences, so changing one set does not
     * change the other.
     */
    public static final int COMMUNICATION_THROUGH_WIFI = 1;
    public static final int COMMUNICATION_THROUGH_USB = 2;

    /**
     * Maps the stored string to a number by testing only for USB. An unset key, "WiFi" or any
     * unknown string all give COMMUNICATION_THROUGH_WIFI (1), and only "USB" gives 2.
     */
    public static int getCurrentCommunicationType(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getString(Connection.PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME).equals(COMMUNICATION_THROUGH_USB_NAME)) return COMMUNICATION_THROUGH_USB;
        else return COMMUNICATION_THROUGH_WIFI;
    }

    /**
     * This preference key is shared by all three transport helpers; the stored value is expected
     * to be one of the two *_NAME strings.
     */
    public static final String PREF_CONNECTION_TYPE = "Settings_connection_type";

    /**
     * Keys for the server address and the ports. All of them are stored as strings, which is why
     * each port default below exists both as an int and as a string.
     */
    public static final String PREF_IP_ADDRESS = "Settings_Connection_IpAddress";
    public static final String PREF_PORT = "Settings_Connection_Port";
    public static final String PREF_PORT_TWO = "Settings_Connection_Port_2";
    public static final String PREF_PORT_USB = "Settings_Connection_Port_Usb";

    /**
     * The int and string forms of each default must stay equal. The string is what getString falls
     * back to when nothing is stored, and the int is what a getter returns when the stored text
     * fails to parse.
     */
    public static final int DEFAULT_PORT_ONE = 12134;
    public static final String DEFAULT_PORT_ONE_STRING = "12134";

    public static final int DEFAULT_PORT_TWO = 12135;
    public static final String DEFAULT_PORT_TWO_STRING = "12135";

    public static final int DEFAULT_PORT_USB = 13145;
    public static final String DEFAULT_PORT_USB_STRING = "13145";

    /**
     * Returns the empty string when no address has been stored, so callers should treat "" as
     * unset.
     */
    public static String getIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_IP_ADDRESS, "");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getIp call right after this already sees the new value.
     */
    public static void setIp(Context context, String ip) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_IP_ADDRESS, ip).apply();
    }

    /**
     * Parses the stored first port after trimming it, so " 12200 " gives 12200. An unset key
     * yields the string default and so 12134. Any integer that parses is returned unchanged.
     */
    public static int getConnectionPortOne(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Integer.parseInt(preferences.getString(PREF_PORT, DEFAULT_PORT_ONE_STRING).trim());
        } catch(NumberFormatException e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs later on the UI thread, after the getter has already returned,
                    // which is why context is declared final.
                    if(context != null) ToolUtil.showMessage(context, context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_title), context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_body));
                }
            });
            // Text that does not parse, including an empty string, ends up here. The context is
            // cast to Activity so the warning can be posted to the UI thread, and the default is
            // returned without waiting for the dialog. The bad value stays stored, so every later
            // call shows the warning again.
            return DEFAULT_PORT_ONE;
        }
    }

    /**
     * Uses the same parse-and-fallback scheme as getConnectionPortOne for the second port, with
     * 12135 as both the unset value and the fallback.
     */
    public static int getConnectionPortTwo(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Integer.parseInt(preferences.getString(PREF_PORT_TWO, DEFAULT_PORT_TWO_STRING).trim());
        } catch(NumberFormatException e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(context != null) ToolUtil.showMessage(context, context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_title), context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_body));
                }
            });
            return DEFAULT_PORT_TWO;
        }
    }

    /**
     * Uses the same scheme for the port used over USB, with 13145 as both the unset value and the
     * fallback.
     */
    public static int getUsbConnectionPort(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return Integer.parseInt(preferences.getString(PREF_PORT_USB, DEFAULT_PORT_USB_STRING).trim());
        } catch(NumberFormatException e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(context != null) ToolUtil.showMessage(context, context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_title), context.getResources().getString(R.string.Msg_cannot_connect_wrong_port_number_body));
                }
            });
            return DEFAULT_PORT_USB;
        }
    }


    /**
     * Merges every request in the array into one intent and sends it once at the end. For example,
     * two elements for button 2,3, one of type updateButtonTitle with btnTitle "Play" and one of
     * type updateTextColor with btnTextColor 255, yield a single broadcast carrying the title, the
     * text colour, X 2 and Y 3.
     */
    public static void handleUpdateMessage(@NotNull Context context, @NotNull JSONArray jsonArray) {
        // Receivers get -1 for X and Y when the array is empty or no element supplies coordinates.
        // In that case the page name stays "", and the broadcast is still sent.
        int buttonX = -1;
        int buttonY = -1;

        // LocalBroadcastManager keeps the broadcast inside this app's process; receivers
        // registered with it pick the intent up by its action.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // One intent is shared by all iterations, so an element can overwrite an extra set by an
        // earlier element but can never remove it.
        Intent updateDeviceIntent = new Intent(Api.ACTION_UPDATE_BUTTON);
        String pageName = "";
        if(jsonArray.length() > 0) {
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject;
                String requestType;
                try {
                    // A missing or mistyped field throws JSONException, and the empty catch
                    // swallows it. That abandons only the rest of this element, and the loop moves
                    // on to the next one.
                    jsonObject = jsonArray.getJSONObject(i);
                    // Fields are read in order and assigned straight away. An element that has
                    // btnX but no btnY has therefore already replaced buttonX before the
                    // exception, and the sent coordinates are the last values read successfully.
                    buttonX = jsonObject.getInt("btnX");
                    buttonY = jsonObject.getInt("btnY");
                    requestType = jsonObject.getString("type");
                    pageName = jsonObject.getString("pageTitle");

                    // Each known type adds its own extras, and an extra under the same key from a
                    // later element replaces the earlier one. For example, updateButtonBackground
                    // and updateButtonTransparency both set the transparency extra, and the later
                    // of the two wins.
                    switch(requestType) {
                        case "updateButtonTitle":
                            String btnTitle = jsonObject.getString("btnTitle");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE, btnTitle);
                            break;
                        case "updateButtonBackground":
                            int btnBgStart = jsonObject.getInt("btnBgStart");
                            int btnBgEnd = jsonObject.getInt("btnBgEnd");
                            boolean btnTransparency = jsonObject.getBoolean("btnTransparency");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_START, btnBgStart);
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_END, btnBgEnd);
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY, btnTransparency);
                            break;
                        case "updateButtonIcon":
                            String btnIcon = jsonObject.getString("btnIcon");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ICON, btnIcon);
                            break;
                        case "updateButtonTextPosition":
                            int btnTextPosition = jsonObject.getInt("btnTextPosition");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION, btnTextPosition);
                            break;
                        case "updateButtonTransparency":
                            boolean btnTransparency1 = jsonObject.getBoolean("btnTransparency");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY, btnTransparency1);
                            break;
                        case "updateButtonBgStretched":
                            boolean bgStretched = jsonObject.getBoolean("btnBgStretched");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED, bgStretched);
                            break;
                        case "updateButtonCorners":
                            boolean hasRoundedCorner = jsonObject.getBoolean("btnHasRoundedCorners");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS, hasRoundedCorner);
                            break;
                        case "updateTextShadow":
                            boolean useTextShadow = jsonObject.getBoolean("useTextShadow");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW, useTextShadow);
                            break;
                        case "updateTextColor":
                            int textColor = jsonObject.getInt("btnTextColor");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR, textColor);
                            break;
                        case "updateButtonSpans":
                            int btnCols = jsonObject.getInt("btnCols");
                            int btnRows = jsonObject.getInt("btnRows");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_COLS, btnCols);
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROWS, btnRows);
                            break;
                        case "updateButtonTextAlignment":
                            int textAligment = jsonObject.getInt("btnTextAlignment");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT, textAligment);
                            break;
                        case "updatePageBackground":
                            String backgroundName = jsonObject.getString("backgroundImageName");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND, backgroundName);
                            break;
                        case "updateButtonTextSize":
                            int textSize = jsonObject.getInt("btnTextSize");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE, textSize);
                            break;
                        case "updateBgDirection":
                            int bgDirection = jsonObject.getInt("btnBgDirection");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION, bgDirection);
                            break;
                        case "updateButtonIcon64":
                            String btnIcon64 = jsonObject.getString("btnIcon64");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE, btnIcon64);
                            break;
                        case "updateButtonBg64":
                            String btnBg64 = jsonObject.getString("btnIcon64");
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER, btnBg64);
                            break;
                        // The three flag cases below only ever set true in this method, so once
                        // such a flag is present it stays in the intent for the whole array.
                        case "resetButton":
                            // This uses the literal key "resetButton" rather than an Api constant,
                            // so receivers must look up that exact string.
                            updateDeviceIntent.putExtra("resetButton", true);
                            break;
                        case "tempStoreButtonVisuals":
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_TEMP_STORE_VISUALS, true);
                            break;
                        case "restoreButtonVisuals":
                            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_RESTORE_TEMP_VISUALS, true);
                            break;
                        // Unknown types are logged and skipped, but this element's coordinates and
                        // page name have already been taken.
                        default:
                            Log.i("TP", "Unknown message type: "+requestType);
                            break;
                    }
                } catch(JSONException e) {
                }
            }
        }
        // The location extras are added after the loop, so they carry the final values of the
        // three locals.
        updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME, pageName);
        updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_X, buttonX);
        updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_Y, buttonY);
        // Exactly one broadcast goes out per call, whatever the array holds.
        localBroadcastManager.sendBroadcast(updateDeviceIntent);
    }

    /**
     *
     * @param context The context
     * @param request The message
     */
    public static void handleMessage(@NotNull Context context, @Nullable JSONObject request) {
        // Handles one request and broadcasts it under ACTION_UPDATE_DEVICE, unlike the array form,
        // which uses ACTION_UPDATE_BUTTON. The page name and coordinates go into the intent before
        // the switch, and each known case adds its extras and sends at once, so one request gives
        // at most one broadcast.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent updateDeviceIntent = new Intent(Api.ACTION_UPDATE_DEVICE);

        try {
            if (request.has("btnIndex")) request.getString("btnIndex");
            // btnX, btnY, type and pageTitle are required. If any of them is missing, the catch
            // prints the stack trace and nothing is counted or sent.
            int buttonX = request.getInt("btnX");
            int buttonY = request.getInt("btnY");
            String requestType = request.getString("type");

            String pageName = request.getString("pageTitle");

            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME, pageName);
            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_X, buttonX);
            updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_Y, buttonY);

            // The counter goes up before the type is checked. Unknown types, and requests whose
            // type-specific field is missing, are therefore counted even though no broadcast
            // follows.
            Api.countIncomingChangeRequests.addAndGet(1);

            // Fewer types are handled here than in handleUpdateMessage. updateButtonBg64,
            // tempStoreButtonVisuals and restoreButtonVisuals fall through to the default branch
            // and are only logged.
            switch(requestType) {
                case "updateButtonTitle":
                    String btnTitle = request.getString("btnTitle");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE, btnTitle);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonBackground":
                    int btnBgStart = request.getInt("btnBgStart");
                    int btnBgEnd = request.getInt("btnBgEnd");
                    boolean btnTransparency = request.getBoolean("btnTransparency");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_START, btnBgStart);
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_END, btnBgEnd);
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY, btnTransparency);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonIcon":
                    String btnIcon = request.getString("btnIcon");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ICON, btnIcon);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonTextPosition":
                    int btnTextPosition = request.getInt("btnTextPosition");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION, btnTextPosition);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonTransparency":
                    boolean btnTransparency1 = request.getBoolean("btnTransparency");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY, btnTransparency1);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonBgStretched":
                    boolean bgStretched = request.getBoolean("btnBgStretched");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED, bgStretched);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonCorners":
                    boolean hasRoundedCorner = request.getBoolean("btnHasRoundedCorners");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS, hasRoundedCorner);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateTextShadow":
                    boolean useTextShadow = request.getBoolean("useTextShadow");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW, useTextShadow);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateTextColor":
                    int textColor = request.getInt("btnTextColor");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR, textColor);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonSpans":
                    int btnCols = request.getInt("btnCols");
                    int btnRows = request.getInt("btnRows");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_COLS, btnCols);
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROWS, btnRows);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonTextAlignment":
                    int textAligment = request.getInt("btnTextAlignment");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT, textAligment);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updatePageBackground":
                    String backgroundName = request.getString("backgroundImageName");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND, backgroundName);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonTextSize":
                    int textSize = request.getInt("btnTextSize");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE, textSize);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateBgDirection":
                    int bgDirection = request.getInt("btnBgDirection");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION, bgDirection);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "updateButtonIcon64":
                    String btnIcon64 = request.getString("btnIcon64");
                    updateDeviceIntent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE, btnIcon64);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                case "resetButton":
                    updateDeviceIntent.putExtra("resetButton", true);
                    localBroadcastManager.sendBroadcast(updateDeviceIntent);
                    break;
                // An unknown type produces no broadcast.
                default:
                    Log.i("TP", "Unknown message type: "+requestType);
                    break;
            }
        } catch(JSONException e) {
            // The error is only logged; the caller gets no sign that the request failed.
            e.printStackTrace();
        }
    }

    /**
     * A new image as string has arrived. Broadcast it to the listeners.
     * @param context the context
     * @param jsonRequest the json as string of the new image
     */
    public static void onNewIcon(@NotNull Context context, @NotNull String jsonRequest) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The JSON text is forwarded as is, without parsing, so receivers get exactly the string
        // that arrived.
        Intent updateDeviceIntent = new Intent(Api.ACTION_NEW_IMAGE);
        updateDeviceIntent.putExtra(Api.COMMUNICATION_RESULT_IMAGE_JSON, jsonRequest);
        localBroadcastManager.sendBroadcast(updateDeviceIntent);
    }

}
