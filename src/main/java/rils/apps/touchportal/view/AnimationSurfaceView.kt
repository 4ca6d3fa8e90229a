/*
 * Draws a Base64-encoded image once, scaled into the largest centred 16:9 box that fits the view.
 * updateImage stores the string and asks for a redraw. onDraw decodes, scales and draws it, then
 * clears the string, so later draws skip decoding until a new string arrives. The box size and
 * offsets are recomputed when the surface is created or changed, or on the first draw while they
 * still hold their 128 defaults.
 */
package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

class AnimationSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    var imageString: String = ""
    var correctedWidth = 128
    var correctedHeight = 128

    var correctedOffsetX = 0
    var correctedOffsetY = 0

    fun updateImage(base64: String) {
        imageString = base64
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 128 by 128 means the settings were never computed, because a 16:9 fit cannot produce it:
        // a width of 128 gives a height of 72.
        if(correctedWidth == 128 && correctedHeight == 128){
            updateImageSettings(width, height)
        }
        if (imageString.isNotEmpty()) {
            try {
                val decodedString = Base64.decode(
                    imageString,
                    Base64.DEFAULT
                )
                val decodedByte = BitmapFactory.decodeByteArray(
                    decodedString,
                    0,
                    decodedString.size
                )

                canvas?.drawBitmap(
                    Bitmap.createScaledBitmap(
                        decodedByte,
                        correctedWidth,
                        correctedHeight,
                        false
                    ),
                    correctedOffsetX.toFloat(),
                    correctedOffsetY.toFloat(),
                    null
                )
            } catch (e: java.lang.IllegalArgumentException) {
                // Reached when the Base64 text is malformed or the scaled size is zero.
                Log.e("OBS", "error: ${e.localizedMessage}")
            } catch (e: NullPointerException){
                // Reached when decodeByteArray cannot read the bytes and returns null, which then
                // fails inside createScaledBitmap.
                Log.e("OBS", "null error: ${e.localizedMessage}")
            }

            //set image string to empty
            imageString = ""
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        updateImageSettings(width, height)
    }

    // Fits a 16:9 area into the given size and centers it
    private fun updateImageSettings(width: Int, height: Int) {
        val idealWidth = 16.0
        val idealHeight = 9.0

        val widthRatio = width.toDouble() / idealWidth
        val heightRatio = height.toDouble() / idealHeight

        // Views wider than 16:9 are limited by height: 2000 by 900 gives ratios 125 and 100, so
        // the box is 1600 by 900 with an x offset of 200.
        if (widthRatio > heightRatio) {
            correctedWidth = (heightRatio * idealWidth).toInt()
            correctedHeight = height
            correctedOffsetY = 0
            correctedOffsetX = (0.5 * (width - correctedWidth).toDouble()).toInt()
        } else {
            // Otherwise width limits the box: 1920 by 1200 gives a 1920 by 1080 box with a y
            // offset of 60.
            correctedWidth = width
            correctedHeight = (widthRatio * idealHeight).toInt()
            correctedOffsetX = 0
            correctedOffsetY = (0.5*(height - correctedHeight).toDouble()).toInt()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        updateImageSettings(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
    }
}
