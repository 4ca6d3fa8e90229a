package rils.apps.touchportal.services;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import rils.apps.touchportal.Connection;
import rils.apps.touchportal.Logger;
import rils.apps.touchportal.PageInfo;

/**
 * Listens on the USB connection port and starts a request thread for each incoming connection.
 * Only the latest connection and thread are kept.
 */
public class UsbServerThread extends Thread {
    private ServerSocket serverSocket;
    private Socket communicationSocket;
    private Context context;
    private Listener listener;
    private PageInfo info;
    private IncomingUsbRequestThread communicationThread;
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    public UsbServerThread(Context context, Listener listener, PageInfo pageInfo) {
        this.context = context;
        this.listener = listener;
        this.info = pageInfo;

        try {
            Logger.INSTANCE.logInfo("(USB) trying to connect to desktop on port 12134");
            // On failure serverSocket stays null, and run polls every 300 ms until recreate
            // succeeds. A socket that recreate closed and could not bind again counts as none.
            serverSocket = new ServerSocket(Connection.getUsbConnectionPort(context));
        } catch (IOException e) {
            Logger.INSTANCE.logInfo("(USB) Could not create server socket for USB communication");
        }
    }

    public void run() {

        while (isRunning.get()) {
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    Logger.INSTANCE.logInfo("(USB) waiting for incoming calls...");
                    // Blocks until a client connects. Each new connection replaces the stored
                    // socket and thread, without closing the previous ones.
                    communicationSocket = serverSocket.accept();
                    Logger.INSTANCE.logInfo("(USB) Received incoming connection");
                    communicationThread = new IncomingUsbRequestThread(communicationSocket, context, info);
                    communicationThread.start();
                } else {
                    sleep(300);
                }
            } catch (SocketTimeoutException e) {
                // keep waiting for connections
            } catch (IOException e) {
                Logger.INSTANCE.logInfo("Error to client from server socket: " + e);
            } catch (InterruptedException e) {
                // keep waiting for connections
            }
        }

        // Reached only after isRunning becomes false.
        kill();

    }

    /**
     * Closes any existing server socket before binding the port again, so the new socket can bind.
     * On failure serverSocket may refer to the closed socket, which run then leaves alone.
     */
    private void recreate() {
        try {
            Logger.INSTANCE.logInfo("(USB) Recreating server sockets");
            if (serverSocket != null)
                serverSocket.close();
            serverSocket = new ServerSocket(Connection.getUsbConnectionPort(context));
        } catch (IOException e) {
            Logger.INSTANCE.logInfo("(USB) Could not recreate sockets");
        }
    }

    /**
     * Stops the loops, then closes the client socket and the server socket. Closing the server socket makes a blocked
     * accept throw an IOException.
     */
    public void kill() {
        isRunning.set(false);
        if (communicationThread != null)
            communicationThread.setRunning(false);
        if (communicationSocket != null) {
            try {
                communicationSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            communicationSocket = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
    }

    public void sendMessage(String message) {
        // run assigns communicationThread just after communicationSocket, so a message sent in
        // between is reported as not sent.
        if (communicationSocket != null && communicationThread != null) {
            communicationThread.addMessageToQueue(message);
        } else {
            // Error type 1 means no client is connected. The server socket is then rebound for the
            // next connection.
            if (listener != null)
                listener.onSendMessageFail(message, 1);
            recreate();
        }
    }

    public interface Listener {
        void onSendMessageFail(String message, int errorType);
    }
}
