/*
 * Holds the names the app shares for page and touch-object JSON fields, for incoming update
 * requests and for communication results, plus process-wide flags and counters and three helpers.
 * Two key families describe the same touch-object properties: short keys for analysed, reduced
 * data and long "KEY_" keys for data that is not analysed. The helpers build an icon file path, a
 * version code string, and the envelope that asks for the current page.
 * getRequestCurrentPageMessage reads isFullVersion when it is called, so that flag must be set
 * before the message is built for the envelope to carry it.
 */
package rils.apps.touchportal;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Message.MessageEnvelope;

public class Api {

    /**
     * Static atomics, so any thread can read or update these values without a lock; isFullVersion
     * is read below when a page request is built.
     */
    public static final AtomicBoolean isFullVersion = new AtomicBoolean(false);
    public static final AtomicBoolean isRated = new AtomicBoolean(false);
    public static final AtomicInteger daysUsed = new AtomicInteger(0);
    /**
     * Shared request counters that start at zero; nothing in this class changes them.
     */
    public static final AtomicInteger countIncomingChangeRequests = new AtomicInteger(0);
    public static final AtomicInteger countOutgoingRequests = new AtomicInteger(0);
    //in-app product id
    public static final String PRODUCT_ID_FULL_VERSION = "touchportal_full_version";
    // Analysed and reduced data
    public static final String KEY_PAGE_SHOULD_MAXIMIZE_BUTTONS = "MAX";
    public static final String KEY_PAGE_SHOULD_GROUP_BUTTONS = "kGB";
    /**
     * Has the same value "BG" as KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR, so either name reads or
     * writes the same entry of whatever JSON object it is used on.
     */
    public static final String KEY_PAGE_BG = "BG";
    public static final String KEY_PAGE_LAYOUT_ROWS = "KEY_PAGE_LAYOUT_ROWS";
    public static final String KEY_PAGE_LAYOUT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS";
    public static final String KEY_PAGE_NEW_TOUCH_OBJECTS = "BUTTONS";
    public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR = "BE";
    public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_DIRECTION = "BD";
    public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR = "BG";
    public static final String KEY_PERF_TOUCHOBJECT_HAS_ROUNDED_CORNERS = "BiR";
    public static final String KEY_PERF_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT = "BiT";
    public static final String KEY_BACKGROUND_IMAGE = "BGI";
    public static final String KEY_PERF_TOUCHOBJECT_IS_ICON_STRETCHED = "IiS";
    public static final String KEY_PERF_TOUCHOBJECT_TEXT_POSITION= "TP";
    public static final String KEY_FIELD_MARGIN = "kFM";
    public static final String KEY_BUTTON_MARGIN = "BTN_MARGIN";
    public static final String KEY_PERF_TOUCHOBJECT_TITLE = "T";
    public static final String KEY_PERF_TOUCHOBJECT_TEXT_COLOR = "TC";
    public static final String KEY_PERF_TOUCHOBJECT_TEXT_SIZE = "TS";
    public static final String KEY_PERF_TOUCHOBJECT_IMAGE_PATH = "I";
    public static final String KEY_PERF_TOUCHOBJECT_ACTIONS = "A";
    public static final String KEY_PERF_TOUCHOBJECT_IMAGE_BASE64 = "B64I";
    public static final String KEY_PERF_TOUCHOBJECT_TEXT_ALIGNMENT = "TA";
    public static final String KEY_PERF_TOUCHOBJECT_TEXT_USE_SHADOW = "ITS";
    /**
     * True on a touch object that is drawn as a TouchSlider instead of a TouchButton.
     */
    public static final String KEY_PERF_TOUCHOBJECT_IS_SLIDER = "iSL";


    // Data Name NOT Analysed
    public static final String KEY_PAGE_ID = "KEY_ID";
    /**
     * Has the same value "KEY_TITLE" as KEY_TOUCHOBJECT_TITLE, so page and touch-object titles
     * share one JSON name.
     */
    public static final String KEY_PAGE_TITLE = "KEY_TITLE";
    public static final String KEY_PAGE_TOUCH_OBJECTS = "KEY_TOUCH_OBJECTS";

    /**
     * Long-form grid size keys, separate from the KEY_PAGE_LAYOUT_ROWS and KEY_PAGE_LAYOUT_COLUMNS
     * keys of the analysed family.
     */
    public static final String KEY_COLUMNS = "KEY_COLUMNS";
    public static final String KEY_ROWS = "KEY_ROWS";
    public static final String KEY_TOUCHOBJECT_HAS_ROUNDED_CORNERS = "KEY_BACKGROUND_IS_ROUNDED";
    public static final String KEY_TOUCHOBJECT_TITLE = "KEY_TITLE";
    public static final String KEY_TOUCHOBJECT_IMAGE_PATH = "KEY_IMAGE_NAME";
    public static final String KEY_TOUCHOBJECT_IMAGE_BASE64 = "KEY_BASE64_IMAGE";
    public static final String KEY_TOUCHOBJECT_IS_ICON_STRETCHED = "KEY_IS_ICON_STRETCHED";
    public static final String KEY_TOUCHOBJECT_ACTIONS = "KEY_ACTIONS";
    public static final String KEY_TOUCHOBJECT_TEXT_COLOR = "KEY_TEXT_COLOR";
    public static final String KEY_TOUCHOBJECT_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR";
    public static final String KEY_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT = "KEY_BACKGROUND_IS_TRANSPARENT";
    public static final String KEY_TOUCHOBJECT_TEXT_POSITION = "KEY_TEXT_POSITION";
    /**
     * Span keys use the short values "COLS" and "ROWS" even though they sit among the long-form
     * keys.
     */
    public static final String KEY_TOUCHOBJECT_COLUMN_SPAN = "COLS";
    public static final String KEY_TOUCHOBJECT_ROW_SPAN = "ROWS";



    //Tp Network

    public static final String INCOMING_MESSAGE_NEW_IMAGE = "INCOMING_MESSAGE_NEW_IMAGE";
    /**
     * Each incoming-request name has itself as its value, so the constant name and the string on
     * the wire match.
     */
    public static final String INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON= "INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON";
    public static final String INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON= "INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON";

    public static final String INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND= "INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_COLS= "INCOMING_REQUEST_UPDATE_BUTTON_COLS";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_ROWS= "INCOMING_REQUEST_UPDATE_BUTTON_ROWS";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_TITLE= "INCOMING_REQUEST_UPDATE_BUTTON_TITLE";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR= "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_ICON = "INCOMING_REQUEST_UPDATE_BUTTON_ICON";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION= "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE= "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY= "INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION= "INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED= "INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_BG_START= "INCOMING_REQUEST_UPDATE_BUTTON_BG_START";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_BG_END= "INCOMING_REQUEST_UPDATE_BUTTON_BG_END";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS= "INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_X= "INCOMING_REQUEST_UPDATE_BUTTON_X";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_Y= "INCOMING_REQUEST_UPDATE_BUTTON_Y";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME= "INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER= "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE= "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW= "INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_INDEX= "INCOMING_REQUEST_UPDATE_BUTTON_INDEX";
    public static final String INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT= "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT";

    /**
     * Paired requests: one stores the current visuals temporarily and the other puts them back.
     */
    public static final String INCOMING_REQUEST_RESTORE_TEMP_VISUALS = "INCOMING_REQUEST_RESTORE_TEMP_VISUALS";
    public static final String INCOMING_REQUEST_TEMP_STORE_VISUALS = "INCOMING_REQUEST_TEMP_STORE_VISUALS";

    /**
     * Both constants hold "getCurrentPage"; getRequestCurrentPageMessage sends it as the pageId
     * value.
     */
    public static final String OUTGOING_REQUEST_COMMUNICATION_MSG_GET_CURRENT_PAGE = "getCurrentPage";
    public static final String COMMUNICATION_MSG_GET_CURRENT_PAGE = "getCurrentPage";
    public static final String COMMUNICATION_NEEDS_PING = "NEED_PING";
    public static final String ACTION_UPDATE_BUTTON = "ACTION_UPDATE_BUTTON";
    public static final String ACTION_UPDATE_DEVICE = "ACTION_UPDATE_DEVICE";
    public static final String ACTION_REFRESH_DEVICE = "ACTION_REFRESH_DEVICE";
    public static final String ACTION_NEW_IMAGE = "ACTION_NEW_IMAGE";
    public static final String COMMUNICATION_RESULT_PAGE = "COMMUNICATION_RESULT_PAGE";
    public static final String COMMUNICATION_RESULT_CODE = "COMMUNICATION_RESULT_CODE";

    public static final String COMMUNICATION_RESULT_IMAGE = "COMMUNICATION_RESULT_IMAGE";
    public static final String COMMUNICATION_RESULT_IMAGE_NAME = "COMMUNICATION_RESULT_IMAGE_NAME";
    public static final String COMMUNICATION_RESULT_IMAGE_JSON = "COMMUNICATION_RESULT_IMAGE_JSON";
    /**
     * These reuse the strings of KEY_PAGE_LAYOUT_ROWS and KEY_PAGE_LAYOUT_COLUMNS, so a result
     * read with either name finds the same entry.
     */
    public static final String COMMUNICATION_RESULT_LAYOUT_ROWS = "KEY_PAGE_LAYOUT_ROWS";
    public static final String COMMUNICATION_RESULT_LAYOUT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS";

    /**
     * Turns an icon file name into an absolute path under the app's internal files directory.
     */
    public static String getIconPathByFilename(Context context, String filename){
        // A name that is empty or only whitespace gives "" instead of a directory path; a null
        // filename throws NullPointerException here because trim is called on it.
        if(filename.trim().isEmpty())
            return "";
        // The untrimmed name is appended, so "a.png" becomes "<filesDir>/icons/a.png", while "
        // a.png" keeps its leading space.
        return context.getFilesDir().getAbsolutePath()+"/icons/"+filename;
    }

    /**
     * Builds a code string from a fixed four-digit prefix, the connection flag, a constant "1" and
     * the app id code.
     */
    public static String generateCodePrefix(Context context, boolean connected) {
        // zero-padded to four digits
        String prefix = Integer.toString(83);
        // Pads on the left until there are four characters: "83" becomes "083" and then "0083".
        while (prefix.length() < 4)
            prefix = "0" + prefix;


        // For connected = true this gives "0083" + "1" + "1" + app id code, that is "008311"
        // followed by the id; for false it gives "008301" followed by the id.
        String fullVersionCode =  prefix + (connected?"1":"0") +"1" + SettingsUtil.getAppIdCode(context);
        return fullVersionCode;
    }

    /**
     * Builds the request-page envelope sent to ask for the current page, sized to the given page.
     */
    public static MessageEnvelope getRequestCurrentPageMessage(Context context, PageInfo pageInfo){

        // The full-version flag is sampled once here, so a later change to isFullVersion does not
        // alter an envelope that has already been built.
        MessageEnvelope resultMessage = new MessageEnvelope(MessageEnvelope.MESSAGE_TYPE_REQUEST_PAGE, SettingsUtil.getAppIdCode(context), isFullVersion.get());
        // The resolution comes from pageInfo's width and height; pageInfo must be non-null or this
        // throws NullPointerException.
        resultMessage.setResolutionX(pageInfo.getWidth());
        resultMessage.setResolutionY(pageInfo.getHeight());
        JSONObject data = new JSONObject();
        try {
            // The payload is a single entry whose value is the fixed "getCurrentPage" string, not
            // the id of a real page.
            data.put("pageId", Api.COMMUNICATION_MSG_GET_CURRENT_PAGE);
        } catch (JSONException e) {
            // A failed put is only printed, and the envelope still goes out with whatever the data
            // object holds.
            e.printStackTrace();
        }
        // The data object is attached after it is filled, so the envelope carries the pageId
        // entry.
        resultMessage.setData(data);

        return resultMessage;

    }

}
