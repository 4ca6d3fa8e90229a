/*
 * Shared helpers for the Robolectric tests: the application context and its default preferences, a
 * loopback WiFi address, free ports, preferences as a finished wizard leaves them, a DesktopServer
 * over the stubs/data files, and a wait that keeps running the main looper while background
 * threads work.
 */
package rils.apps.touchportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowWifiInfo;

import desktop.DesktopServer;

/** Test helpers: the device's loopback WiFi address, free ports and waiting on the main looper. */
final class Device {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** The device's WiFi address is 127.0.0.1, so a scan probes loopback only. */
    static void useLoopbackWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port. The socket is closed on return, so
        // the app or the DesktopServer can bind that number next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Set up as after the wizard, with free ports; returns port 1. */
    static int configure(String connectionType) throws Exception {
        int port = freePort();
        // commit writes synchronously, so the values are in place before any activity reads them.
        // First_Install false keeps the main activity from opening the wizard.
        prefs().edit().putBoolean("Settings_First_Install", false)
                .putString("Settings_Connection_IpAddress", "127.0.0.1")
                .putString("Settings_Connection_Port", "" + port)
                .putString("Settings_Connection_Port_2", "" + freePort())
                .putString("Settings_Connection_Port_Usb", "" + freePort())
                .putString("Settings_connection_type", connectionType).commit();
        return port;
    }

    static DesktopServer desktop(boolean refuse) {
        // The path is relative to the working directory, so the data is found only when tests run
        // from the project root.
        return new DesktopServer(Paths.get("stubs/data"), refuse);
    }

    static int port(String key) {
        // The empty default makes a missing key throw NumberFormatException rather than yield a
        // port.
        return Integer.parseInt(prefs().getString(key, ""));
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever background threads have posted, so a condition already
            // met returns after one pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The short sleep gives socket and loader threads time between passes without
            // spinning.
            Thread.sleep(50);
        }
    }
}
