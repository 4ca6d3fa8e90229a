package rils.apps.touchportal.services;

import android.content.Context;
import android.graphics.Point;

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

import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Api;
import rils.apps.touchportal.Message.MessageEnvelope;
import rils.apps.touchportal.SettingsUtil;

/**
 * Requests one image by name over a new socket and passes the raw reply text to the listener with
 * the name and grid location.
 */
public class ThreadDownloadImage extends Thread {

    private Listener listener;
    private int port;
    private Socket customSocket;
    private String ipAddress;
    private String imageName;
    private Context context;
    private Point gridLocation;

    public static final int ERROR_CONNECTION_TIMEOUT = 1;
    public static final int ERROR_CONNECTION_FAILED = 2;

    public final static String COMMUNICATION_MSG_DOWNLOAD_IMAGE = "downloadImage";

    public ThreadDownloadImage(Context context, String ipAddress, int port, String imageName, Point gridLocation, Listener listener) {
        this.listener = listener;
        this.port = port;
        this.ipAddress = ipAddress;
        this.imageName = imageName;
        this.gridLocation = gridLocation;
        this.context = context;
    }

    @AddTrace(name = "runImageLoad")
    public void run() {
        super.run();

        try {

            SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
            customSocket = new Socket();
            // The connect timeout is 5000 ms. A timeout there is reported as
            // ERROR_CONNECTION_TIMEOUT.
            customSocket.connect(sockaddr, 5000);

            // The message type is "IMG". The image name goes in the JSON data.
            MessageEnvelope messageEnvelope = new MessageEnvelope("IMG", SettingsUtil.getAppIdCode(context), Api.isFullVersion.get());
            JSONObject joData = new JSONObject();

            try {
                joData.put("imageName", imageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            messageEnvelope.setData(joData);

            OutputStream os = customSocket.getOutputStream();
            PrintWriter out = new PrintWriter(os);
            out.println(messageEnvelope.toJsonString());
            out.flush();

            try {
                // Gives the server one second to reply. Only bytes that arrived by then are read,
                // since the loop stops as soon as available() is 0.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BufferedInputStream in = new BufferedInputStream(customSocket.getInputStream());
            String result = "";
            while (in.available() > 0) {
                int bufferSize;
                // Reads in chunks of at most 1024 bytes, for example 2500 available bytes are read
                // as 1024, 1024 and 452.
                if (in.available() < 1024) {
                    bufferSize = in.available();
                } else {
                    bufferSize = 1024;
                }
                byte buffer[] = new byte[bufferSize];
                in.read(buffer, 0, buffer.length);
                // Decodes with the platform default charset.
                result += new String(buffer);
            }
            out.close();
            os.close();
            customSocket.close();

            // Called only after the streams and socket are closed. An empty reply still arrives
            // here as an empty string.
            listener.onResult(result, imageName, gridLocation);

        } catch (SocketException | SocketTimeoutException sce) {
            listener.onPageFailed(ERROR_CONNECTION_TIMEOUT);
        } catch (IOException ioe) {
            listener.onPageFailed(ERROR_CONNECTION_FAILED);
        }

    }

    /**
     * Closing from another thread makes the running request fail with a SocketException, which is
     * reported as ERROR_CONNECTION_TIMEOUT.
     */
    public void cancel() {
        if (customSocket != null && customSocket.isConnected()) {
            try {
                customSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface Listener {
        void onResult(String result, String imageName, Point gridLocation);

        void onPageFailed(int errorType);
    }
}
