package rils.apps.touchportal.snapshot

import java.util.HashMap

/**
 * Key rule: x must stay within 0..99, or two positions share a key.
 */
data class PageSnapShot(val buttons: HashMap<Int, ButtonSnapShot>){

    // Buttons are keyed by y * 100 + x
    fun getButtonSnapshot(x: Int, y: Int) : ButtonSnapShot?{
        return buttons[y*100+x]
    }
}
