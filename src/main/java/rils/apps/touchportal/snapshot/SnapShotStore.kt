/*
 * Keeps page snapshots in one process-wide map by page name and passes button lookups to the page,
 * with one temporary button slot alongside.
 */
package rils.apps.touchportal.snapshot

import android.util.Log

object SnapShotStore {
    val snapshots = hashMapOf<String, PageSnapShot>()
    lateinit var tempButtonSnapShot : ButtonSnapShot

    fun addPageSnapShot(pageName: String, page: PageSnapShot){
        snapshots[pageName] = page
    }

    fun getButtonSnapShot(pageName: String, x: Int, y: Int) =
        snapshots[pageName]?.getButtonSnapshot(x, y)

    fun setTempButtonSnapshot(x: Int, y: Int, buttonSnapShot: ButtonSnapShot){
        Log.e("TP", "Taking temporary screenshot...")
        tempButtonSnapShot = buttonSnapShot
    }

    /**
     * Call setTempButtonSnapshot first: reading the lateinit field before it is set throws.
     */
    fun getTempButtonSnapshot(x: Int, y: Int) : ButtonSnapShot {
        Log.e("TP", "Applying temporary screenshot...")
        return tempButtonSnapShot
    }

}
