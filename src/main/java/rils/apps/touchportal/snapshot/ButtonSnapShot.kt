/*
 * Holds one button's display settings as an immutable value: title, text colour, position,
 * alignment and size, a two-colour background with its direction, an icon string and three style
 * flags.
 */
package rils.apps.touchportal.snapshot

data class ButtonSnapShot(val title: String,
                          val textColor: Int,
                          val textPosition: Int,
                          val textAlignment: Int,
                          val textSize: Int,
                          val bgColorStart: Int,
                          val bgColorEnd: Int, 
                          val icon : String,
                          val isRounded: Boolean,
                          val isIconStretched: Boolean,
                          val isBgTransparent: Boolean, 
                          val backgroundDirection: Int)
