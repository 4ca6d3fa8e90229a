/*
 * Accepts incoming network connections on a configured port and gives each one to its own
 * IncomingRequestThread. The run loop first tries to bind a ServerSocket, retrying every 500 ms
 * while the port is taken, then blocks in accept until a client connects. kill() clears the
 * running flag and closes the server, which breaks a waiting accept so the loop can see the flag
 * and stop.
 */
package rils.apps.touchportal.services

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.BindException
import java.net.ServerSocket
import rils.apps.touchportal.Connection

class IncomingServerThread(val context: Context) : Thread() {

    /**
     * Assigned only once a bind succeeds, so isInitialized tells the loop whether to bind or to
     * accept.
     */
    lateinit var server: ServerSocket

    var isRunning = true

    override fun run() {
        while (isRunning) {
            if (!this::server.isInitialized) {
                val port = Connection.getConnectionPortTwo(context)
                try {
                    Log.i("TP", "Starting accepting incoming requests via WiFi")
                    server = ServerSocket(port)
                    Log.i("TP", "Starting accepting incoming requests setup")
                } catch (e: BindException) {
                    Log.i("TP", "Could not connect to the selected port: $port")
                    Thread.sleep(500)
                }
            } else {
                Log.i("TP", "Waiting for requests...")
                // kill() closes the server, which ends a waiting accept
                val socket = try { server.accept() } catch (e: java.net.SocketException) { continue }
                Log.i("TP", "New request received...")
                // Each connection runs on its own thread, so this loop goes straight back to
                // accept.
                IncomingRequestThread(socket, context).start()
                Log.i("TP", "Request handling started")
            }
        }
        // Covers an exit where the flag was cleared without kill() closing the server.
        if (this::server.isInitialized) server.close()
    }

    @Throws(IOException::class)
    fun kill() {
        isRunning = false
        if (this::server.isInitialized) server.close()
    }
}
