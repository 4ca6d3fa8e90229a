/*
 * Requests the current page from the server over a fresh TCP socket: run clamps the port,
 * connects, writes the request that Api builds from context and pageInfo, reads until the server
 * closes or pauses, and passes the text reply to the listener before closing. Connection and
 * transfer failures go to onPageFailed with ERROR_CONNECTION_TIMEOUT or ERROR_CONNECTION_FAILED.
 * cancel closes the socket from another thread.
 */
package rils.apps.touchportal.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.metrics.AddTrace;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import rils.apps.touchportal.Api;
import rils.apps.touchportal.PageInfo;

public class ThreadGetPage extends Thread {

    private Listener listener;
    private int port;
    /**
     * Written by run and read by cancel on another thread; null until run starts.
     */
    private Socket customSocket;
    private String ipAddress;
    private Context context;
    private PageInfo pageInfo;

    public static final int ERROR_CONNECTION_TIMEOUT = 1;
    public static final int ERROR_CONNECTION_FAILED = 2;

    public ThreadGetPage(Context context, String ipAddress, int port, PageInfo pageInfo, Listener listener) {
        this.listener = listener;
        this.port = port;
        this.ipAddress = ipAddress;
        this.context = context;
        this.pageInfo = pageInfo;
    }

    @AddTrace(name = "getPageFromDevice-run")
    public void run() {

        Log.i("TP", "Start Thread ThreadGetPage");

        super.run();

        try {
            // Clamping keeps InetSocketAddress from throwing IllegalArgumentException on an
            // out-of-range port; such a port is tried as 1 or 65535 instead.
            SocketAddress sockaddr = new InetSocketAddress(ipAddress, sanitizePort(port));
            customSocket = new Socket();
            // Only this 5000 ms connect timeout reaches the outer SocketTimeoutException catch;
            // read timeouts end the loop below instead.
            customSocket.connect(sockaddr, 5000);

            OutputStream os = customSocket.getOutputStream();
            PrintWriter out = new PrintWriter(os);
            out.println(Api.getRequestCurrentPageMessage(this.context, this.pageInfo).toJsonString());
            out.flush();

            // The reply may start up to five seconds after the request and come in parts: it is
            // over when the server closes the socket or sends nothing more for a second.
            customSocket.setSoTimeout(5000);
            BufferedInputStream in = new BufferedInputStream(customSocket.getInputStream());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                byte buffer[] = new byte[1024];
                int read;
                while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                    reply.write(buffer, 0, read);
                    customSocket.setSoTimeout(1000);
                }
            } catch (SocketTimeoutException e) {
                // nothing more came
            }
            // Decoded once, so a character split between two reads stays whole
            String result = reply.toString();

            // Called before the streams and socket are closed; the finally below closes the socket
            // when it throws.
            listener.onResult(result);

            Log.i("TP", "ThreadGetPage closing all sockets and streams");

            out.close();
            os.close();
            customSocket.close();

        } catch (SocketTimeoutException sce) {
            listener.onPageFailed(ERROR_CONNECTION_TIMEOUT);
        } catch (IOException ioe) {
            // such as a refused or reset connection
            listener.onPageFailed(ERROR_CONNECTION_FAILED);
        } finally {
            if (customSocket != null) {
                try {
                    customSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Logged after success and failure alike, since it follows the whole try.
        Log.i("TP", "End refreshPageWithJsonData");

    }

    /**
     * Only a connected socket is closed, so during connect or before run this does nothing;
     * closing while run waits for the reply makes the read throw a SocketException, reported as
     * ERROR_CONNECTION_FAILED.
     */
    public void cancel() {
        Log.i("TP", "Cancel refreshPageWithJsonData");
        if (this.customSocket != null && this.customSocket.isConnected()) {
            try {
                this.customSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps into 1..65535: 70000 becomes 65535, 0 and negatives become 1, 8080 stays 8080.
     */
    private int sanitizePort(int port) {
        if (port > 65535) {
            return 65535;
        } else if (port < 1) {
            return 1;
        } else {
            return port;
        }
    }

    public interface Listener {
        void onResult(String result);

        void onPageFailed(int errorType);
    }
}
