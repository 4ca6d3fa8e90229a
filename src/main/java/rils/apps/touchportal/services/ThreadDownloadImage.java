/*
 * Fetches one image from the server over a fresh TCP socket: run connects, sends a request-image
 * envelope naming imageName, reads until the server closes or pauses, then hands the text reply to
 * the listener with imageName and gridLocation passed back unchanged. Connection and transfer
 * failures go to onPageFailed with ERROR_CONNECTION_TIMEOUT or ERROR_CONNECTION_FAILED. cancel may
 * be called from another thread to close the socket while a request runs.
 */
package rils.apps.touchportal.services;

import android.content.Context;
import android.graphics.Point;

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

import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Api;
import rils.apps.touchportal.Message.MessageEnvelope;
import rils.apps.touchportal.SettingsUtil;

public class ThreadDownloadImage extends Thread {

    private Listener listener;
    private int port;
    /**
     * Set by run and read by cancel on another thread; null until run starts connecting.
     */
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
            // A connect taking over 5000 ms throws SocketTimeoutException, which reaches the outer
            // catch as ERROR_CONNECTION_TIMEOUT; read timeouts are caught inside and never get
            // there.
            customSocket.connect(sockaddr, 5000);

            // Besides the request type, the envelope carries the app id code and the current value
            // of Api.isFullVersion.
            MessageEnvelope messageEnvelope = new MessageEnvelope(MessageEnvelope.MESSAGE_TYPE_REQUEST_IMAGE, SettingsUtil.getAppIdCode(context), Api.isFullVersion.get());
            JSONObject joData = new JSONObject();

            // A JSONException here is only printed; the envelope is still sent with whatever
            // joData holds.
            try {
                joData.put("imageName", imageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            messageEnvelope.setData(joData);

            OutputStream os = customSocket.getOutputStream();
            PrintWriter out = new PrintWriter(os);
            // println ends the JSON with a line separator and encodes it with the platform default
            // charset.
            out.println(messageEnvelope.toJsonString());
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
            // Decodes once, with the platform default charset.
            String result = reply.toString();
            out.close();
            os.close();
            customSocket.close();

            // If nothing arrives within the first five seconds, the inner catch ends the read with
            // an empty reply, so onResult receives an empty string rather than a failure.
            listener.onResult(result, imageName, gridLocation);

        } catch (SocketTimeoutException sce) {
            listener.onPageFailed(ERROR_CONNECTION_TIMEOUT);
        } catch (IOException ioe) {
            // such as a refused or reset connection
            listener.onPageFailed(ERROR_CONNECTION_FAILED);
        } finally {
            // Closing an already closed socket has no effect; this close matters on the paths
            // where an exception skipped the one above.
            if (customSocket != null) {
                try {
                    customSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Closing from another thread makes the running request fail with a SocketException, which is
     * reported as ERROR_CONNECTION_FAILED.
     */
    public void cancel() {
        // Before run has created and connected the socket this does nothing, and the request then
        // goes ahead.
        if (customSocket != null && customSocket.isConnected()) {
            try {
                customSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both methods are called on the download thread, at most one of them per run: onResult with
     * the reply text, or onPageFailed with one of the ERROR_ codes.
     */
    public interface Listener {
        void onResult(String result, String imageName, Point gridLocation);

        void onPageFailed(int errorType);
    }
}
