/*
 * Probes one host for a Touch Portal server: it connects with a 500 ms timeout, sends the line
 * "pingtp", waits a second, reads whatever has arrived, and reports one of the RESULT_ codes. A
 * reply of exactly "pongtp" gives RESULT_FOUND_SERVER; any other reply, including none, gives
 * RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL.
 */
package rils.apps.touchportal.services;

import android.util.Log;

import com.google.firebase.perf.metrics.AddTrace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TryConnectServerThread extends Thread {
    private Listener listener;
    private int port;
    private String ipAddress;

    /**
     * FindServerThread keeps the hosts that report FOUND_SERVER or PORT_FOUND_BUT_NO_TOUCH_PORTAL
     * and only counts the other results.
     */
    public static final int RESULT_FOUND_SERVER = 1;
    public static final int RESULT_NOT_FOUND = 2;
    public static final int RESULT_ERROR_OCCURED = 3;
    public static final int RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL = 4;

    public TryConnectServerThread(String ipAddress, int port, Listener listener) {
        this.listener = listener;
        this.port = port;
        this.ipAddress = ipAddress;
    }

    @AddTrace(name = "getPageFromDevice-run")
    public void run() {

        super.run();

        try {
            // A port outside 1..65535 skips the probe entirely, and the listener is never called.
            if (port >= 1 && port <= 65535) {
                SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
                Socket tempSocket = new Socket();
                tempSocket.connect(sockaddr, 500);

                OutputStream os = tempSocket.getOutputStream();
                PrintWriter out = new PrintWriter(os);
                out.println("pingtp");
                out.flush();

                try {
                    // The reads below take only bytes already available, so a reply arriving after
                    // this second is not seen; an interrupt cuts the wait short.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BufferedInputStream in = new BufferedInputStream(tempSocket.getInputStream());
                String result = "";
                while (in.available() > 0) {
                    int bufferSize;
                    // Chunks are at most 1024 bytes, and each is decoded on its own with the
                    // default charset.
                    if (in.available() < 1024) {
                        bufferSize = in.available();
                    } else {
                        bufferSize = 1024;
                    }
                    byte buffer[] = new byte[bufferSize];
                    in.read(buffer, 0, buffer.length);
                    result += new String(buffer);
                }
                tempSocket.close();
                Log.i("TP", "Findserver result: " + result);
                // The comparison is exact, so "pongtp" followed by a line break does not match.
                if (result.equals("pongtp")) {
                    listener.onResult(RESULT_FOUND_SERVER);
                } else {
                    listener.onResult(RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL);
                }

            }

        } catch (SocketException | SocketTimeoutException sce) {
            // SocketException covers refused or unreachable connections; SocketTimeoutException is
            // listed too because it is not a SocketException subclass.
            listener.onResult(RESULT_NOT_FOUND);
        } catch (IOException ioe) {
            // Any other IOException, such as an unresolved host name failing the connect.
            listener.onResult(RESULT_ERROR_OCCURED);
        }

    }

    public interface Listener {
        void onResult(int result);
    }
}
