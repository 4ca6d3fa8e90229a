/*
 * Holds a button's pixel width and height, with helpers returning the smaller or larger.
 */
package rils.apps.touchportal

data class ButtonSizeInfo(
    var width: Int,
    var height: Int
) {

    fun lowest(): Int {
        return if (width > height) height else width
    }

    fun highest(): Int {
        return if (width > height) width else height
    }

}
