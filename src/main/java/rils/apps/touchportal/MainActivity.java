/*
 * Connects in onResume and disconnects in onPause, over USB (a UsbServerThread that also carries
 * outgoing messages) or over WiFi (an IncomingServerThread for pushes, plus a ThreadGetPage
 * request that replies through PageReplyListener). showPage turns a page JSON into TouchButton and
 * TouchSlider views on a grid and writes the geometry into the PageInfo the threads also hold.
 * Presses go out through send on a single-threaded executor. Missing icons are requested once per
 * name, and the waiting cells sit in pendingImages until onImageReply saves and shows them. Local
 * broadcasts redraw the page or single buttons, and a main-thread timer starts the screensaver
 * after idle time.
 */
package rils.apps.touchportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rils.apps.touchportal.Message.MessageEnvelope;
import rils.apps.touchportal.screensaver.ScreensaverActivity;
import rils.apps.touchportal.screensaver.ScreensaverModel;
import rils.apps.touchportal.services.IncomingServerThread;
import rils.apps.touchportal.services.ThreadDownloadImage;
import rils.apps.touchportal.services.ThreadGetPage;
import rils.apps.touchportal.services.UsbServerThread;
import rils.apps.touchportal.snapshot.ButtonSnapShot;
import rils.apps.touchportal.snapshot.PageSnapShot;
import rils.apps.touchportal.snapshot.SnapShotStore;
import rils.apps.touchportal.view.TouchButton;
import rils.apps.touchportal.view.TouchSlider;

/**
 * Shows the desktop's current page and sends presses back, over WiFi or USB. Its listeners
 * PageReplyListener (page) and ImageReplyListener (icons) are classes of their own.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for the wizard and settings activities; reconnecting after either closes comes
     * from onResume, not from a result.
     */
    static final int REQUEST_GET_STARTED = 1;
    static final int REQUEST_SETTINGS = 2;
    /**
     * Item id of the single menu entry added in onCreateOptionsMenu.
     */
    private static final int MENU_SETTINGS = 1;

    private RelativeLayout pageContainer;
    private TextView statusText;
    /**
     * The same object is handed to the server threads in connect, so showPage and measurePage
     * update it in place and never replace it.
     */
    private PageInfo pageInfo = new PageInfo();
    /**
     * Buttons of the current page, searched by grid cell in findButton; sliders are not kept here.
     */
    private final ArrayList<TouchButton> buttons = new ArrayList<>();
    /**
     * One entry per waiting cell, so several cells can wait on the same image name; (-1, -1) marks
     * the page background.
     */
    private final ArrayList<StringIntPair> pendingImages = new ArrayList<>();
    /**
     * Wanted page background name, compared in showImage when an image arrives; empty means none.
     */
    private String pageBackgroundImage = "";

    private IncomingServerThread incomingServerThread;
    private UsbServerThread usbServerThread;
    private ThreadGetPage threadGetPage;
    /**
     * A new single-thread executor per connect, so messages leave in the order they were sent;
     * while it is null, send drops messages.
     */
    private ExecutorService sender;
    /**
     * Registered in connect and unregistered in disconnect, so broadcasts only arrive while the
     * activity is resumed.
     */
    private final BroadcastReceiver updateReceiver = new UpdateReceiver();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel the start that postDelayed queued.
     */
    private final Runnable screensaverStarter = this::startScreensaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pageContainer = findViewById(R.id.page_container);
        statusText = findViewById(R.id.status_text);
        Api.daysUsed.set(SettingsUtil.getDaysUsed(this));
        Api.isRated.set(SettingsUtil.isAppRated(this));
        // On first launch the wizard runs, and onResume skips connecting while the stored flag is
        // still true.
        if (isFirstInstall()) {
            startActivityForResult(new Intent(this, GetStartedActivity.class), REQUEST_GET_STARTED);
        }
    }

    private boolean isFirstInstall() {
        // A missing preference counts as a first install.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Settings_First_Install", true);
    }

    /**
     * Connects with the current settings each time the page shows, so coming back from the
     * settings or the wizard reconnects.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so a rotation setting changed elsewhere takes effect.
        applyRotation();
        if (!isFirstInstall()) {
            connect();
        }
        resetScreensaver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending screensaver start so it can't fire while paused.
        handler.removeCallbacks(screensaverStarter);
        disconnect();
    }

    private void applyRotation() {
        // Any other stored value falls back to full sensor rotation.
        switch (SettingsUtil.getRotationBehaviour(this)) {
            case SettingsUtil.ROTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case SettingsUtil.ROTATION_LANDSCAPE_BOTH:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case SettingsUtil.ROTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case SettingsUtil.ROTATION_PORTRAIT_REVERSE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    private void connect() {
        statusText.setVisibility(View.GONE);
        // A fresh executor is needed here because disconnect shuts the old one down.
        sender = Executors.newSingleThreadExecutor();
        IntentFilter filter = new IntentFilter(Api.ACTION_UPDATE_DEVICE);
        filter.addAction(Api.ACTION_UPDATE_BUTTON);
        filter.addAction(Api.ACTION_REFRESH_DEVICE);
        filter.addAction(Api.ACTION_NEW_IMAGE);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
        // Measured before the threads start so they get a size in pageInfo; before layout the
        // container is 0 by 0 and the display size is used instead.
        measurePage();
        if (Connection.getCurrentCommunicationType(this) == Connection.COMMUNICATION_THROUGH_USB) {
            // The failure callback may run off the main thread, hence runOnUiThread for the Toast.
            usbServerThread = new UsbServerThread(this, (message, errorType) -> runOnUiThread(() ->
                    Toast.makeText(this, R.string.usb_send_failed, Toast.LENGTH_LONG).show()), pageInfo);
            usbServerThread.start();
        } else {
            // The incoming server receives pushes from the desktop, and ThreadGetPage asks for the
            // current page.
            incomingServerThread = new IncomingServerThread(this);
            incomingServerThread.start();
            threadGetPage = new ThreadGetPage(this, Connection.getIp(this), Connection.getConnectionPortOne(this), pageInfo, new PageReplyListener(this));
            threadGetPage.start();
        }
    }

    private void disconnect() {
        // Undoes connect; each thread field is nulled so that send and requestImageIfMissing see
        // only the current transport.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        if (threadGetPage != null) {
            threadGetPage.cancel();
            threadGetPage = null;
        }
        if (incomingServerThread != null) {
            // A failure to close is only logged, so the remaining shutdown steps still run.
            try {
                incomingServerThread.kill();
            } catch (IOException e) {
                Logger.INSTANCE.logInfo("Could not close the incoming server: " + e);
            }
            incomingServerThread = null;
        }
        if (usbServerThread != null) {
            usbServerThread.kill();
            usbServerThread = null;
        }
        if (sender != null) {
            // shutdown lets messages already queued run but accepts no new ones.
            sender.shutdown();
            sender = null;
        }
    }

    /**
     * The request is over without a page: stop trying and show the not-connected state.
     */
    void showNotConnected() {
        // Only the page request is cancelled; the server threads keep running until disconnect.
        if (threadGetPage != null) {
            threadGetPage.cancel();
            threadGetPage = null;
        }
        statusText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- Page ----

    private void measurePage() {
        int width = pageContainer.getWidth();
        int height = pageContainer.getHeight();
        if (width <= 0 || height <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }
        pageInfo.setWidth(width);
        pageInfo.setHeight(height);
    }

    /**
     * Reads shortKey when it is present and otherwise longKey; a value that is missing or not
     * numeric gives fallback, even when shortKey is present, so longKey is not tried in that case.
     */
    private static int optInt(JSONObject page, String shortKey, String longKey, int fallback) {
        return page.has(shortKey) ? page.optInt(shortKey, fallback) : page.optInt(longKey, fallback);
    }

    /**
     * Draws a page JSON object: from the page reply and "ufp" without snapshots, from "rfp" with
     * the stored snapshots of the page.
     */
    void showPage(String json, boolean applySnapshots) {
        JSONObject page;
        try {
            // A page that can't be parsed counts as not connected.
            page = new JSONObject(json.trim());
        } catch (JSONException e) {
            showNotConnected();
            return;
        }
        statusText.setVisibility(View.GONE);
        measurePage();
        // Column and row counts are kept at least 1 so the divisions below can't divide by zero.
        int columns = Math.max(1, optInt(page, Api.KEY_PAGE_LAYOUT_COLUMNS, Api.KEY_COLUMNS, 1));
        int rows = Math.max(1, optInt(page, Api.KEY_PAGE_LAYOUT_ROWS, Api.KEY_ROWS, 1));
        int fieldMargin = page.optInt(Api.KEY_FIELD_MARGIN, 0);
        int buttonMargin = page.optInt(Api.KEY_BUTTON_MARGIN, 0);
        boolean maximize = page.optBoolean(Api.KEY_PAGE_SHOULD_MAXIMIZE_BUTTONS, false);
        // Example: width 1000, height 600, field margin 20, 5 columns, 3 rows gives steps of (1000
        // - 40) / 5 = 192 and (600 - 40) / 3 = 186; without maximize both become 186, so cells are
        // square.
        int stepHorizontal = (pageInfo.getWidth() - 2 * fieldMargin) / columns;
        int stepVertical = (pageInfo.getHeight() - 2 * fieldMargin) / rows;
        if (!maximize) {
            stepHorizontal = stepVertical = Math.min(stepHorizontal, stepVertical);
        }
        pageInfo.setColumns(columns);
        pageInfo.setRows(rows);
        pageInfo.setPageName(page.optString(Api.KEY_PAGE_TITLE, ""));
        pageInfo.setFieldMargin(fieldMargin);
        pageInfo.setMargin(buttonMargin);
        pageInfo.setHasMaximizedButtonSize(maximize);
        pageInfo.setShouldGroupButtons(page.optBoolean(Api.KEY_PAGE_SHOULD_GROUP_BUTTONS, false));
        pageInfo.setMaxButtonSizeHorizontal(stepHorizontal);
        pageInfo.setMaxButtonSizeVertical(stepVertical);
        pageInfo.setHorizontalButtonSpace(buttonMargin);
        pageInfo.setVerticalButtonSpace(buttonMargin);
        // Button size is the step minus one margin, e.g. 186 - 10 = 176 with a button margin of
        // 10.
        pageInfo.setButtonSizeHorizontalWithoutSpace(stepHorizontal - buttonMargin);
        pageInfo.setButtonSizeVerticalWithoutSpace(stepVertical - buttonMargin);

        // Views, the button list and the pending requests are cleared together, so findButton and
        // showImage see only the new page. A reply for an old icon is still saved, but it finds no
        // pending entry.
        pageContainer.removeAllViews();
        buttons.clear();
        pendingImages.clear();
        if (page.has(Api.KEY_PAGE_BG)) {
            // Only set when present; otherwise the previous background stays.
            pageContainer.setBackgroundColor(page.optInt(Api.KEY_PAGE_BG));
        }
        setPageBackgroundImage(page.optString(Api.KEY_BACKGROUND_IMAGE, ""));

        // The new key takes precedence over the old one; with neither key, no objects are drawn.
        JSONArray objects = page.has(Api.KEY_PAGE_NEW_TOUCH_OBJECTS) ? page.optJSONArray(Api.KEY_PAGE_NEW_TOUCH_OBJECTS) : page.optJSONArray(Api.KEY_PAGE_TOUCH_OBJECTS);
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject object = objects.optJSONObject(i);
            // Empty entries are skipped but still use up their index, so later objects keep their
            // positions.
            if (object == null || object.length() == 0) {
                continue;
            }
            // Row-major: element i sits at x = i % columns, y = i / columns
            final int x = i % columns;
            // With 4 columns, element 6 lands at x = 2, y = 1; UpdateReceiver decodes a button
            // index the same way.
            final int y = i / columns;
            // Sliders send their value as BUTTON_VALUE_ACTION and are not added to buttons, so
            // button updates, snapshots and icons never reach them.
            if (object.optBoolean(Api.KEY_PERF_TOUCHOBJECT_IS_SLIDER, false)) {
                pageContainer.addView(TouchSlider.fromJson(this, object, pageInfo, x, y, applySnapshots,
                        value -> sendPress(MessageEnvelope.MESSAGE_TYPE_BUTTON_VALUE_ACTION, x, y, value)));
                continue;
            }
            final TouchButton button = TouchButton.fromJson(this, object, pageInfo, x, y, applySnapshots);
            // Returning false lets the view handle the touch itself, so a tap sends a down
            // message, an up message and then a click message.
            button.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendPress(MessageEnvelope.MESSAGE_TYPE_BUTTON_DOWN_ACTION, x, y, null);
                    button.doAnimation();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendPress(MessageEnvelope.MESSAGE_TYPE_BUTTON_UP_ACTION, x, y, null);
                }
                return false;
            });
            button.setOnClickListener(v -> sendPress(MessageEnvelope.MESSAGE_TYPE_BUTTON_ACTION, x, y, null));
            pageContainer.addView(button);
            buttons.add(button);
            // The newer icon key takes precedence over the older one.
            String icon = object.has(Api.KEY_PERF_TOUCHOBJECT_IMAGE_PATH) ? object.optString(Api.KEY_PERF_TOUCHOBJECT_IMAGE_PATH) : object.optString(Api.KEY_TOUCHOBJECT_IMAGE_PATH, "");
            // The cell is recorded so the icon can be put on this button when it arrives.
            requestImageIfMissing(icon, new Point(x, y));
        }
    }

    /**
     * Linear search by cell; returns null for an empty cell, a slider or a cell outside the grid.
     */
    private TouchButton findButton(int x, int y) {
        for (TouchButton button : buttons) {
            if (button.getButtonLocation().x == x && button.getButtonLocation().y == y) {
                return button;
            }
        }
        return null;
    }

    private void storePageSnapShot() {
        HashMap<Integer, ButtonSnapShot> snapshots = new HashMap<>();
        for (TouchButton button : buttons) {
            // Key is y * 100 + x, e.g. cell (3, 2) gives 203; keys stay distinct as long as x is
            // below 100.
            snapshots.put(button.getButtonLocation().y * 100 + button.getButtonLocation().x, button.snapshot());
        }
        SnapShotStore.INSTANCE.addPageSnapShot(pageInfo.getPageName(), new PageSnapShot(snapshots));
    }

    // ---- Images ----

    private void setPageBackgroundImage(String imageName) {
        // Stored before the checks so a background image that arrives later can be matched; an
        // empty name clears the match.
        pageBackgroundImage = imageName;
        if (imageName.trim().isEmpty()) {
            return;
        }
        if (ImageUtil.isImageAvailableOnDisc(this, imageName)) {
            pageContainer.setBackground(Drawable.createFromPath(Api.getIconPathByFilename(this, imageName)));
        } else {
            // The cell (-1, -1) matches no button in showImage; the background is found again
            // through pageBackgroundImage.
            requestImageIfMissing(imageName, new Point(-1, -1));
        }
    }

    /**
     * Asks the desktop once for an icon that is not on disk; the buttons waiting for it are kept
     * in pendingImages.
     */
    private void requestImageIfMissing(String imageName, Point gridLocation) {
        if (imageName.trim().isEmpty() || ImageUtil.isImageAvailableOnDisc(this, imageName)) {
            return;
        }
        // Every call adds a pending entry, but only the first call for a name sends a request;
        // e.g. two buttons sharing an icon give two entries and one request.
        boolean requested = false;
        for (StringIntPair pair : pendingImages) {
            requested |= pair.imageName.equals(imageName);
        }
        pendingImages.add(new StringIntPair(gridLocation, imageName));
        if (requested) {
            return;
        }
        // Over USB the request travels as a message on the same connection; over WiFi each image
        // gets its own ThreadDownloadImage, which replies through ImageReplyListener.
        if (usbServerThread != null) {
            MessageEnvelope envelope = new MessageEnvelope(MessageEnvelope.MESSAGE_TYPE_REQUEST_IMAGE, SettingsUtil.getAppIdCode(this), Api.isFullVersion.get());
            try {
                envelope.setData(new JSONObject().put("imageName", imageName));
            } catch (JSONException e) {
                return;
            }
            send(envelope);
        } else {
            new ThreadDownloadImage(this, Connection.getIp(this), Connection.getConnectionPortOne(this), imageName, gridLocation, new ImageReplyListener(this)).start();
        }
    }

    /**
     * An image reply (from the IMG request or "ui="): saved to disk, then shown where it is used.
     */
    void onImageReply(String json) {
        // Can run on a download thread through ImageReplyListener, so only the display step is
        // posted to the UI thread; nothing is shown when saving fails.
        try {
            JSONObject image = new JSONObject(json.trim());
            // getString throws when either key is missing, which lands in the catch.
            final String name = image.getString(Api.COMMUNICATION_RESULT_IMAGE_NAME);
            if (ImageUtil.saveImage(this, image.getString(Api.COMMUNICATION_RESULT_IMAGE), name)) {
                runOnUiThread(() -> showImage(name));
            }
        } catch (JSONException e) {
            Logger.INSTANCE.logInfo("Broken image reply");
        }
    }

    private void showImage(String imageName) {
        String path = Api.getIconPathByFilename(this, imageName);
        // Removes every entry for this name through the iterator and updates each waiting button.
        for (Iterator<StringIntPair> it = pendingImages.iterator(); it.hasNext(); ) {
            StringIntPair pair = it.next();
            if (pair.imageName.equals(imageName)) {
                it.remove();
                TouchButton button = findButton(pair.gridLocation.x, pair.gridLocation.y);
                // Null for the background entry or when the cell no longer holds a button.
                if (button != null) {
                    button.setImageFile(path);
                }
            }
        }
        // The file is on disk now, so setPageBackgroundImage draws it instead of requesting it
        // again.
        if (imageName.equals(pageBackgroundImage)) {
            setPageBackgroundImage(imageName);
        }
    }

    // ---- Presses ----

    private void sendPress(String type, int x, int y, Integer value) {
        // The data holds the page title and the cell, e.g. btnX 2 and btnY 1; only slider moves
        // add value.
        MessageEnvelope envelope = new MessageEnvelope(type, SettingsUtil.getAppIdCode(this), Api.isFullVersion.get());
        try {
            JSONObject data = new JSONObject();
            data.put("pageTitle", pageInfo.getPageName());
            data.put("btnX", x);
            data.put("btnY", y);
            if (value != null) {
                data.put("value", value);
            }
            envelope.setData(data);
        } catch (JSONException e) {
            return;
        }
        send(envelope);
    }

    /**
     * One line to IP:port 1 over WiFi, or the USB socket's queue; off the UI thread, in order.
     */
    private void send(MessageEnvelope envelope) {
        // Null while disconnected, so presses in that state are dropped.
        if (sender == null) {
            return;
        }
        // Everything the task needs is read here on the UI thread, so the executor never reads the
        // activity's fields, and a later disconnect doesn't change where messages already queued
        // go.
        final String message = envelope.toJsonString();
        final UsbServerThread usb = usbServerThread;
        final String ip = Connection.getIp(this);
        final int port = Connection.getConnectionPortOne(this);
        // Counted when queued, even if the send fails later.
        Api.countOutgoingRequests.incrementAndGet();
        sender.execute(() -> {
            if (usb != null) {
                usb.sendMessage(message);
                return;
            }
            // WiFi opens a new connection per message with a 5-second connect timeout, writes one
            // line, and closes it through try-with-resources; any error is only logged.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), 5000);
                PrintWriter out = new PrintWriter(socket.getOutputStream());
                out.println(message);
                out.flush();
            } catch (Exception e) {
                Logger.INSTANCE.logInfo("Could not send " + message + ": " + e);
            }
        });
    }

    // ---- Screensaver ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch restarts the idle timer before normal dispatch.
        resetScreensaver();
        return super.dispatchTouchEvent(ev);
    }

    private void resetScreensaver() {
        // Removed first so at most one start is ever pending.
        handler.removeCallbacks(screensaverStarter);
        if (ScreensaverModel.TYPE_NORMAL.equals(ScreensaverModel.getType(this))) {
            // The stored duration is a string of seconds, e.g. "30" gives 30000 ms; the timer is
            // only set for the normal screensaver type.
            handler.postDelayed(screensaverStarter, Integer.parseInt(ScreensaverModel.getDuration(this).trim()) * 1000L);
        }
    }

    private void startScreensaver() {
        startActivity(new Intent(this, ScreensaverActivity.class));
    }

    // ---- Live updates ----

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With this behaviour setting, incoming updates also count as activity and delay the
            // screensaver.
            if (ScreensaverModel.BEHAVIOR_BUTTON_AND_FEEDBACK_PRESS.equals(ScreensaverModel.getBehavior(MainActivity.this))) {
                resetScreensaver();
            }
            // The checks run in order: new image, page update without snapshots, page refresh with
            // snapshots, title by index, then a change to one cell of the page currently shown.
            if (Api.ACTION_NEW_IMAGE.equals(intent.getAction())) {
                onImageReply(intent.getStringExtra(Api.COMMUNICATION_RESULT_IMAGE_JSON));
            } else if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON)) {
                showPage(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON), false);
            } else if (intent.hasExtra(Api.INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON)) {
                showPage(intent.getStringExtra(Api.INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON), true);
            } else if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_INDEX)) {
                // The index is decoded like in showPage, e.g. index 7 with 5 columns is cell (2,
                // 1).
                int index = Integer.parseInt(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_INDEX).trim());
                TouchButton button = findButton(index % pageInfo.getColumns(), index / pageInfo.getColumns());
                if (button != null) {
                    button.setText(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE), null);
                    button.reDraw();
                    // A snapshot is stored after each change so a later refresh of this page can
                    // apply it again.
                    storePageSnapShot();
                }
            } else if (pageInfo.getPageName().equals(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME))) {
                int x = intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_X, -1);
                int y = intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_Y, -1);
                TouchButton button = findButton(x, y);
                if (button != null) {
                    updateButton(button, x, y, intent);
                    button.reDraw();
                    storePageSnapShot();
                }
            }
        }
    }

    /**
     * Applies every change that Connection puts into an update broadcast; reDraw shows them.
     */
    private void updateButton(TouchButton button, int x, int y, Intent intent) {
        // Storing runs before any other change, so it keeps the look from before this update.
        if (intent.getBooleanExtra(Api.INCOMING_REQUEST_TEMP_STORE_VISUALS, false)) {
            SnapShotStore.INSTANCE.setTempButtonSnapshot(x, y, button.snapshot());
        }
        if (intent.getBooleanExtra(Api.INCOMING_REQUEST_RESTORE_TEMP_VISUALS, false)) {
            button.applySnapshot(SnapShotStore.INSTANCE.getTempButtonSnapshot(x, y));
        }
        // Reset runs before the specific settings, so those settings apply on top of it.
        if (intent.getBooleanExtra("resetButton", false)) {
            button.reset();
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE)) {
            button.setText(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE), null);
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR)) {
            button.setText(null, intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR, 0));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY)) {
            button.setCustomBackgroundIsTransparant(intent.getBooleanExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY, true));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION)) {
            button.setBackgroundDirection(intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION, 1));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS)) {
            button.setRoundedCorners(intent.getBooleanExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS, false));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_START)) {
            // The end colour is 0 when only the start colour is sent.
            button.setCustomBackgroundColor(intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_START, 0), intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_END, 0));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED)) {
            button.setCustomIconIsStretched(intent.getBooleanExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED, false));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW)) {
            button.setUseTextShadow(intent.getBooleanExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW, true));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION)) {
            button.setTextPosition(intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION, TouchButton.TEXT_POSITION_MIDDLE));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE)) {
            button.setTextSize(intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE, -1));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT)) {
            button.setTextAlign(intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT, TouchButton.TEXT_ALIGNMENT_CENTER));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_COLS)) {
            // Rows are only read when columns are present and default to 1.
            button.changeButtonSize(x, y, intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_COLS, 1), intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ROWS, 1), pageInfo);
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ICON)) {
            String icon = intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ICON);
            // The path is set right away; when the file is missing it is requested, and showImage
            // sets it again on arrival.
            button.setImageFile(Api.getIconPathByFilename(this, icon));
            requestImageIfMissing(icon, new Point(x, y));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND)) {
            // A page background change can arrive inside a button update.
            setPageBackgroundImage(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE)) {
            button.updateImageFast(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE));
        }
        if (intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER)) {
            button.updateAnimationLayer(intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER));
        }
    }
}
