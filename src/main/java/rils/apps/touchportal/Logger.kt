/*
 * Writes informational messages to the Android log under one shared tag.
 */
package rils.apps.touchportal

import android.util.Log

val LOG_TAG = "TP"
object Logger {
    fun logInfo(msg:String){
        Log.i(LOG_TAG, msg)
    }

}
