/*
 * Checks the message handling behind live updates directly, without a socket. Before each test a
 * listener is registered for both update actions and collects every broadcast. The main looper is
 * idled after each call because local broadcasts are delivered through it. One test folds a batch
 * into a single button broadcast, one counts single requests that send nothing, and one pins how a
 * page snapshot finds a button by its key.
 */
package rils.apps.touchportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rils.apps.touchportal.snapshot.ButtonSnapShot;
import rils.apps.touchportal.snapshot.PageSnapShot;

/** The rules that the live updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Filled only by the receiver below, in delivery order; tests index into it, so a stray
     * broadcast would shift every later index.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // Both actions are listened for, so a batch that also sent a device update would show up
        // in the count.
        IntentFilter filter = new IntentFilter(Api.ACTION_UPDATE_BUTTON);
        filter.addAction(Api.ACTION_UPDATE_DEVICE);
        LocalBroadcastManager.getInstance(Device.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBatchFoldsIntoOneBroadcastAndABrokenElementKeepsWhatItRead() throws Exception {
        // All three elements address page P. The second title overwrites the first. The third
        // lacks its colour field, yet it still leaves its x 2 and y 3 in the one intent, and that
        // intent carries no text-colour extra.
        Connection.handleUpdateMessage(Device.context(), new JSONArray("["
                + "{\"type\":\"updateButtonTitle\",\"pageTitle\":\"P\",\"btnX\":1,\"btnY\":0,\"btnTitle\":\"A\"},"
                + "{\"type\":\"updateButtonTitle\",\"pageTitle\":\"P\",\"btnX\":1,\"btnY\":0,\"btnTitle\":\"B\"},"
                + "{\"type\":\"updateTextColor\",\"pageTitle\":\"P\",\"btnX\":2,\"btnY\":3}]"));
        idle();
        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals(Api.ACTION_UPDATE_BUTTON, intent.getAction());
        assertEquals("B", intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE));
        assertFalse(intent.hasExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR));
        assertEquals(2, intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_X, 0));
        assertEquals(3, intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_Y, 0));

        // An empty batch still sends one intent, carrying x -1 and an empty page name since
        // nothing set them.
        Connection.handleUpdateMessage(Device.context(), new JSONArray());
        idle();
        assertEquals(2, received.size());
        assertEquals(-1, received.get(1).getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_X, 0));
        assertEquals("", received.get(1).getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME));
    }

    @Test
    public void aSingleRequestIsCountedButSendsNothingWhenItsFieldIsMissing() throws Exception {
        // The counter is static and outlives each test, so only its rise from this reading is
        // checked.
        int before = Api.countIncomingChangeRequests.get();
        Connection.handleMessage(Device.context(), new JSONObject("{\"type\":\"updateButtonIcon\",\"pageTitle\":\"P\",\"btnX\":0,\"btnY\":0}"));
        idle();
        // This one carries btnIcon64, yet the test expects it to send nothing either.
        Connection.handleMessage(Device.context(), new JSONObject("{\"type\":\"updateButtonBg64\",\"pageTitle\":\"P\",\"btnX\":0,\"btnY\":0,\"btnIcon64\":\"x\"}"));
        idle();
        assertEquals(0, received.size());
        assertEquals(before + 2, Api.countIncomingChangeRequests.get());
        // With btnIcon present the request does broadcast, and it is the first intent received.
        Connection.handleMessage(Device.context(), new JSONObject("{\"type\":\"updateButtonIcon\",\"pageTitle\":\"P\",\"btnX\":0,\"btnY\":0,\"btnIcon\":\"i.png\"}"));
        idle();
        assertEquals("i.png", received.get(0).getStringExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_ICON));
    }

    @Test
    public void pageSnapshotsAreKeyedByRowTimesHundredPlusColumn() {
        ButtonSnapShot snapshot = new ButtonSnapShot("t", 0, 2, 5, -1, 0, 0, "", false, false, true, 1);
        HashMap<Integer, ButtonSnapShot> buttons = new HashMap<>();
        // Column 2, row 1 gives 1 * 100 + 2 = 102. Asking for column 1, row 2 computes 201, which
        // is absent, so null comes back.
        buttons.put(102, snapshot);
        PageSnapShot page = new PageSnapShot(buttons);
        assertSame(snapshot, page.getButtonSnapshot(2, 1));
        assertNull(page.getButtonSnapshot(1, 2));
    }
}
