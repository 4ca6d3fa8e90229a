/*
 * Handles one incoming socket connection on its own thread. The thread reads the request text as
 * `key=payload`, waits through several short pauses for slow data, and then routes the payload by
 * key. Page updates, title changes and refreshes go out as local broadcasts. Update packages and
 * icons go to Connection. The socket is closed in all cases.
 */
package rils.apps.touchportal.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.BufferedInputStream
import java.net.Socket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.Api
import rils.apps.touchportal.Connection
import rils.apps.touchportal.LOG_TAG
import rils.apps.touchportal.Logger

class IncomingRequestThread(val incomingSocket: Socket, val context: Context) : Thread() {

    override fun run() {
        // The socket is closed however the request ends
        try {
            val lbm = LocalBroadcastManager.getInstance(context)
            Logger.logInfo("Incoming request start")
            incomingSocket.tcpNoDelay = true
            var data = ""
            val input =BufferedInputStream(incomingSocket.getInputStream())

            // The loop runs for up to eight passes. Each pass appends any bytes already buffered
            // and then tries to check that the text collected so far parses.
            var tries = 0
            while(tries<8){
                // available() only counts bytes that can be read without blocking, so this loop
                // never waits for data that has not arrived yet.
                while (input.available() > 0){
                    val b = ByteArray(input.available() )
                    input.read(b,0,b.size)
                    data += String(b)
                }

                // The counter goes up before the length check, so waits on short data also use up
                // passes. Those waits add at most about 1.6 seconds of sleep (8 × 200 ms).
                tries++
                if (data.length < 10){
                    Logger.logInfo("Slowdown in communication...")
                    sleep(200)
                    continue
                }
                // The parse result is thrown away. A parse error or a missing "=" only logs a
                // message and pauses briefly before the next read.
                try {
                    // Test data
                    val index:Int = data.indexOf("=")
                    val messageType:String = data.substring(0, index)
                    val js = data.substring(index+1)
                    if (messageType.contains("ufp") || messageType.contains("rfp") || messageType.contains("ui")) {
                        JSONObject(js)
                    }else {
                        JSONArray(js)
                    }
                }catch (e:JSONException){
                    Logger.logInfo("Broken data found (1), trying to fix this... " + tries + " tries")
                    sleep(20)
                } catch (e:StringIndexOutOfBoundsException){
                    Logger.logInfo("Broken data found (2), trying to fix this... " + tries + " tries")
                    sleep(20)
                }
            }


            // Data that is empty or only whitespace after the read passes is ignored.
            if (data.trim().length < 1){
                return
            }


            val i = data.indexOf("=")
            // Without an "=" there is no key to route on, so the request is dropped.
            if(i<0) {
                return
            }
            val messageType = data.substring(0, i)
            if (messageType.contains("ufp")) {
                Log.i(LOG_TAG,"Found updating full page request")
                val intent = Intent(Api.ACTION_UPDATE_DEVICE)
                val js = data.substring(i+1)
                intent.putExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON, js)
                lbm.sendBroadcast(intent)
            }else if (messageType.contains("bct")) {
                Log.i(LOG_TAG,"Found updating button title request")
                val section = data.substring(i+1)
                // The first three characters are the button index and the rest is the title. For
                // example, "bct=007Hello" gives index "007" and title "Hello".
                val buttonIndex = section.substring(0, 3)
                val title = section.substring(3)
                val intent = Intent(Api.ACTION_UPDATE_DEVICE)
                intent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE, title)
                intent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_INDEX, buttonIndex)
                lbm.sendBroadcast(intent)

            }else if (messageType.contains("upkg")) {
                val js = data.substring(i+1)
                try {
                    Connection.handleUpdateMessage(context, JSONArray(js))
                } catch (e: JSONException) {
                    Logger.logInfo("Broken update package: " + e.message)
                }

            }else if (messageType == "ui") {
                // This key must match "ui" exactly, while the other branches match any key that
                // contains their marker.
                Connection.onNewIcon(context, data.substring(i+1))
            } else if (messageType.contains("rfp")) {
                Log.i(LOG_TAG,"(WIFI) Found refreshing full page request")
                val intent = Intent(Api.ACTION_REFRESH_DEVICE)
                intent.putExtra(Api.INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON, data.substring(i+1))
                lbm.sendBroadcast(intent)
            }else {
                Log.i(LOG_TAG,"Found unknown request")

            }
        } finally {
            // Closing the socket here ends the connection even after an early return or an
            // uncaught exception.
            incomingSocket.close()
        }
    }
}
