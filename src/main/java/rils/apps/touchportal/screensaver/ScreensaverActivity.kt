/*
 * Shows a full-screen view that keeps the display awake until the user taps it. Tapping closes the
 * activity and returns to whatever screen lies beneath it.
 */
package rils.apps.touchportal.screensaver

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import rils.apps.touchportal.R

class ScreensaverActivity : Activity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_saver)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The listener sits on the root layout, so a tap anywhere on it dismisses the screensaver.
        findViewById<LinearLayout>(R.id.screensaverView).setOnClickListener {
            finish()
        }


    }


}
