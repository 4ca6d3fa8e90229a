/*
 * Serves one socket connection on its own thread, alternating between reading requests and sending
 * queued replies. On start it queues a request for the current page, so that is the first thing
 * sent. While bytes are waiting it assembles a message of the form type=payload, then broadcasts
 * it locally or passes it to Connection according to the type. When nothing is waiting it sends at
 * most one queued message per 100 ms pass. addMessageToQueue lets callers add outgoing messages,
 * and the socket is closed however run ends.
 */
package rils.apps.touchportal.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.PrintWriter
import java.net.Socket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.Api
import rils.apps.touchportal.Connection
import rils.apps.touchportal.Logger
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.ToolUtil

class IncomingUsbRequestThread(val incomingSocket: Socket, val context: Context, val pageInfo: PageInfo) : Thread() {

    lateinit var inputStream: BufferedInputStream
    lateinit var outputStream: BufferedOutputStream

    var isRunning = true
    /**
     * Outgoing lines, oldest first; run removes the head one at a time.
     */
    val messages = ArrayList<String>()

    override fun run() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        Log.i("TP", "(USB) Incoming request start")
        inputStream = BufferedInputStream(incomingSocket.getInputStream())
        outputStream = BufferedOutputStream(incomingSocket.getOutputStream())

        messages.add(Api.getRequestCurrentPageMessage(context, pageInfo).toJsonString())

        // UsbServerThread.kill closes the socket under this loop; it is closed however the loop ends
        try {
        while (isRunning) {
            if(inputStream.available() > 0) {
                var message = ""
                // Gather the incoming data over up to 8 read passes, until the payload parses
                loop@ for (it in 1..8) {
                    while (inputStream.available() > 0) {
                        // Reads in chunks of at most 1024 bytes; for example, 1500 available bytes
                        // are read as 1024 and then 476.
                        val messageBuffer = ByteArray(if (inputStream.available() < 1024) inputStream.available() else 1024)
                        inputStream.read(messageBuffer, 0, messageBuffer.size)
                        message += String(messageBuffer)
                    }

                    // Under ten characters is treated as not yet arrived: wait 200 ms and read
                    // again without trying to parse.
                    if (message.length < 10) {
                        Thread.sleep(200)
                        continue
                    }
                    try {
                        val type = message.substring(0, message.indexOf("="))
                        // Only the first '=' splits, so any '=' inside the JSON stays in the
                        // payload.
                        val jsonData = message.substring( message.indexOf("=") + 1 )
                        // Full-page and icon payloads must be a JSON object; every other type is
                        // checked as a JSON array.
                        if (type.contains("ufp") || type.contains("rfp") || type.contains("ui")) {
                            JSONObject(jsonData)
                        } else {
                            JSONArray(jsonData)
                        }
                        // The message is whole: what comes next is the next message
                        break@loop
                    } catch (e: JSONException) {
                        Logger.logInfo("(USB) Broken data found (1), trying to fix this... $it tries")
                        Thread.sleep(20)
                    } catch (e: StringIndexOutOfBoundsException) {
                        Logger.logInfo("(USB) Broken data found (2), trying to fix this... $it tries")
                        Thread.sleep(20)
                    } catch (e: Exception) {
                        Logger.logInfo("(USB) Broken data found (3), trying to fix this... $it tries")
                        Thread.sleep(20)
                    }
                }

                Log.i("TP", "(USB) Incoming request: $message")

                // Returning ends the thread; the finally block still closes the socket.
                if(message.trim().length < 1) {
                    return
                }
                val eqIndex = message.indexOf("=")
                if(eqIndex < 0) {
                    return
                }

                // This marker anywhere in the text takes precedence over the type prefix.
                if (message.contains("TPNotAllowedTP")) {
                    ToolUtil.showMessage(context, context.getString(R.string.title_secure_connection_not_allowed), context.getString(R.string.body_secure_connection_not_allowed, SettingsUtil.getAppIdCode(context)))
                } else {
                    val type = message.substring(0, message.indexOf("="))
                    // Types are matched with contains and tried in this order, so the first branch
                    // whose tag appears inside the type wins.
                    if (type.contains("ufp")) {
                        Log.i("TP", "(USB) Found updating full page request")
                        val intent = Intent(Api.ACTION_UPDATE_DEVICE)
                        val extra = message.substring(eqIndex + 1)
                        intent.putExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON, extra)

                        broadcastManager.sendBroadcast(intent)
                    } else if (type.contains("bct")) {
                        Log.i("TP", "(USB) Found updating button title request")
                        val extra = message.substring(eqIndex + 1)
                        // The first three characters are the button index and the rest is the
                        // title: "bct=007Play" gives index "007" and text "Play".
                        val buttonIndex = extra.substring(0, 3)
                        val text = extra.substring(3)
                        val intent = Intent(Api.ACTION_UPDATE_DEVICE)
                        intent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_TITLE, text)
                        intent.putExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_INDEX, buttonIndex)

                        broadcastManager.sendBroadcast(intent)
                    } else if (type.contains("upkg")) {
                        val extra = message.substring(eqIndex + 1)
                        try {
                            // Each object in the array goes to Connection.handleMessage in order;
                            // an unparsable package is only logged.
                            val jsonArray = JSONArray(extra)
                            if (jsonArray.length() > 0)
                                for (i in 0..jsonArray.length() - 1) {
                                    Connection.handleMessage(context, jsonArray.getJSONObject(i))
                                }
                        } catch (e: JSONException) {
                            Logger.logInfo("(USB) Broken update package: ${e.message}")
                        }
                    } else if (type == "ui") {
                        Connection.onNewIcon(context, message.substring(eqIndex + 1))
                    } else if (type.contains("rfp")) {
                        Log.i("TP", "(USB) Found refreshing full page request")
                        val intent = Intent(Api.ACTION_REFRESH_DEVICE)
                        val extra = message.substring(eqIndex + 1)
                        intent.putExtra(Api.INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON, extra)

                        broadcastManager.sendBroadcast(intent)
                    } else {
                        Log.i("TP", "(USB) Found unknown request")
                    }
                }
            } else {
                // Sending happens only when no input is waiting, so incoming requests take
                // priority over the queue.
                if(messages.size > 0) {
                    Log.i("TP", "(USB) Send: ${messages[0]}")
                    val pw = PrintWriter(outputStream)
                    // println ends the line with a separator, and flush pushes it through the
                    // buffered stream.
                    pw.println(messages.removeAt(0))
                    pw.flush()
                }
                Thread.sleep(100)
            }
        }
        } catch (e: java.io.IOException) {
            Log.i("TP", "(USB) Connection closed")
        } finally {
            incomingSocket.close()
        }
    }

    /**
     * Queued lines go out only on an idle pass of run, one per 100 ms.
     */
    fun addMessageToQueue(msg: String) {
        messages.add(msg)
    }
}
