/*
 * Scans a /24 subnet for a Touch Portal server by starting one TryConnectServerThread per host
 * address. Each probe reports to a shared callback that files the address into servers (it
 * answered the ping) or serversOld (port open, other reply) and bumps a shared counter. When the
 * 255th result arrives, the listener receives servers if it has any, else serversOld.
 */
package rils.apps.touchportal.services;

import android.util.Log;

import com.google.firebase.perf.metrics.AddTrace;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FindServerThread extends Thread {

    private Listener listener;
    private int port;
    private String ipAddress;
    /**
     * Counts finished probes across all probe threads; incrementAndGet gives each result a
     * distinct value, so exactly one callback sees 255.
     */
    private AtomicInteger counter = new AtomicInteger(0);

    public FindServerThread(String ipAddress, int port, Listener listener) {
        this.listener = listener;
        this.port = port;
        this.ipAddress = ipAddress;
    }

    @AddTrace(name = "Find Server By Subnet")
    public void run() {
        super.run();

        Log.i("TP", "Touch Portal Server search started");

        String threeDigitsIp = null;

        // With a null address no probe starts and the listener is never called.
        if (ipAddress != null) {
            threeDigitsIp = ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1);
            final ArrayList<String> servers = new ArrayList<String>();
            final ArrayList<String> serversOld = new ArrayList<String>();
            for (int i = 1; i < 256; i++) {
                final String testip = threeDigitsIp + i;
                TryConnectServerThread thread = new TryConnectServerThread(testip, port, new TryConnectServerThread.Listener() {
                    @Override
                    public void onResult(int result) {
                        if (result == TryConnectServerThread.RESULT_FOUND_SERVER) {
                            Log.i("TP", "Touch Portal Server found: " + testip);
                            synchronized (servers) {
                                servers.add(testip);
                            }
                        } else if (result == TryConnectServerThread.RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL) {
                            Log.i("TP", "Touch Portal open port found: " + testip);
                            synchronized (serversOld) {
                                serversOld.add(testip);
                            }
                        }
                        // With 255 probes the 255th result is the first count above 254; NOT_FOUND
                        // and ERROR results still count toward it, but a probe that never reports
                        // holds the listener back.
                        if (counter.incrementAndGet() > 254) {
                            if (servers.size() > 0) {
                                Log.i("TP", "Server found - New pingpong communication protocol");
                                // Runs on the thread of whichever probe finished last, not on this
                                // thread.
                                listener.onResult(servers);
                            } else {
                                Log.i("TP", "Server found - Old communication protocol: " + serversOld.size());
                                listener.onResult(serversOld);
                            }
                        }
                    }
                });
                thread.start();
            }
        }
    }

    public interface Listener {
        void onResult(ArrayList<String> servers);
    }

}
