package rils.apps.touchportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class ToolUtil {

    /**
     * Shows a dialog with an OK button. Callers on other threads (the USB request thread) get it
     * posted to the main thread.
     */
    public static void showMessage(final Context context, final String title, final String body) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                new AlertDialog.Builder(context).setTitle(title).setMessage(body)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    /**
     * The device's own WiFi address in dotted form, such as "192.168.1.20"; "" without one.
     */
    public static String getWifiIpAddress(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) return "";
        // WifiInfo holds the address with its first byte lowest
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
