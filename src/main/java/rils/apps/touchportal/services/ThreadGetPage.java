package rils.apps.touchportal.services;

import android.content.Context;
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

import rils.apps.touchportal.Api;
import rils.apps.touchportal.PageInfo;

/**
 * Requests the current page from the server and passes the raw reply text to the listener.
 */
public class ThreadGetPage extends Thread {

    private Listener listener;
    private int port;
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
            // The port is clamped into 1..65535 so InetSocketAddress does not throw for an
            // out-of-range value.
            SocketAddress sockaddr = new InetSocketAddress(ipAddress, sanitizePort(port));
            customSocket = new Socket();
            customSocket.connect(sockaddr, 5000);

            OutputStream os = customSocket.getOutputStream();
            PrintWriter out = new PrintWriter(os);
            // The request body comes from the Api message for this page.
            out.println(Api.getRequestCurrentPageMessage(this.context, this.pageInfo).toJsonString());
            out.flush();

            try {
                // The reply must arrive within this one-second pause. Later bytes are not read,
                // since reading stops when nothing is available.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BufferedInputStream in = new BufferedInputStream(customSocket.getInputStream());
            String result = "";
            while (in.available() > 0) {
                int bufferSize;
                // Chunks hold at most 1024 bytes, so 1500 available bytes are read as 1024 then
                // 476.
                if (in.available() < 1024) {
                    bufferSize = in.available();
                } else {
                    bufferSize = 1024;
                }
                byte buffer[] = new byte[bufferSize];
                in.read(buffer, 0, buffer.length);
                result += new String(buffer);
            }

            // Called before the streams and socket are closed, so a listener that throws skips the
            // closing.
            listener.onResult(result);

            Log.i("TP", "ThreadGetPage closing all sockets and streams");

            out.close();
            os.close();
            customSocket.close();

        } catch (SocketException | SocketTimeoutException sce) {
            listener.onPageFailed(ERROR_CONNECTION_TIMEOUT);
        } catch (IOException ioe) {
            listener.onPageFailed(ERROR_CONNECTION_FAILED);
        }


        Log.i("TP", "End refreshPageWithJsonData");

    }

    /**
     * Closing the socket makes the request in progress end through onPageFailed.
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
     * Clamps, for example 70000 to 65535 and 0 to 1.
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
