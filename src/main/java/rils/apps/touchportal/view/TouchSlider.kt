/*
 * Draws a vertical slider as a background rectangle with a filled rectangle over it whose height
 * follows the progress value. onSizeChanged and setProgressValue both compute the filled rectangle
 * from progress and the current height, and onDraw paints whatever those methods last stored.
 * Touches turn the finger's y position into a value, store it, notify the listener and recompute
 * the rectangles. The companion factory sizes and places the view on the page grid and takes its
 * colours from JSON.
 */
package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject
import rils.apps.touchportal.Api
import rils.apps.touchportal.PageInfo

class TouchSlider(context: Context, val listener: SliderListener) : View(context) {

    /**
     * Called from setProgressValue on every down, move and up event, even when the value has not
     * changed.
     */
    interface SliderListener {
        fun onProgressValueChanged(newValue: Int)
    }
    /**
     * Used as a percentage of the height when drawing, so the default 40 fills the lower 40%
     * before any touch.
     */
    var progress = 40
    var max = 100
    /**
     * Both rectangles are only filled in by onSizeChanged or setProgressValue, so they stay empty
     * until the view has a size.
     */
    var fullsizeRect = Rect()
    var progressRect = Rect()
    var bgPaint: Paint
    var progressPaint: Paint

    init {
        bgPaint = Paint()
        bgPaint.isAntiAlias = true
        bgPaint.color = Color.RED
        bgPaint.style = Paint.Style.FILL

        progressPaint = Paint()
        progressPaint.isAntiAlias = true
        progressPaint.color = Color.BLUE
        progressPaint.style = Paint.Style.FILL
    }

    private fun setProgressColor(progressColor:Int){
        progressPaint.color = progressColor
    }

    private fun setBackColor(backgroundColor:Int){
        bgPaint.color = backgroundColor
    }

    /**
     * The value is not clamped here, because onTouchEvent clamps it before calling. With progress
     * 40 and height 200, top is 200 - 80 = 120, so rows 120 to 200 are filled.
     */
    fun setProgressValue(value:Int){
        Log.i("TP SLIDER","Progress Value: $value")
        progress = value
        listener.onProgressValueChanged(progress)
        // Filled part grows upwards from the bottom edge
        progressRect.top = height - (0.01f*progress*height).toInt()
        progressRect.bottom = height
        progressRect.left = 0
        progressRect.right = width
        invalidate()
    }

    /**
     * Runs on real size changes and also after each touch, with the current size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.i("TP SLIDER","Slider size changed $w - $h")
        super.onSizeChanged(w, h, oldw, oldh)
        fullsizeRect.top = h
        fullsizeRect.bottom = 0
        fullsizeRect.left = 0
        fullsizeRect.right = w
        // The filled part follows the new size, and shows the progress before any touch
        progressRect.top = h - (0.01f*progress*h).toInt()
        progressRect.bottom = h
        progressRect.left = 0
        progressRect.right = w
        super.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    }

    /**
     * The background is drawn first so the progress rectangle covers it.
     */
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        Log.i("TP SLIDER","Rendering slider")
        c.drawRect(fullsizeRect,bgPaint)
        c.drawRect(progressRect,progressPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed, so the slider ignores touches while
        // disabled.
        if (!this.isEnabled) {
            return false
        }
        when (event.action) {
            // A touch above or below the view gives max or 0. With max 100, height 200 and y 50
            // the value is 75.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Touch position measured from the top maps to max..0
                setProgressValue((max-(max*event.y/height).toInt()).coerceIn(0, max))
                // Recomputes both rectangles at the current size and measures again right after
                // the new value is set.
                onSizeChanged(width, height, 0, 0)
            }
        }
        // Other actions, such as cancel, are still consumed but leave the value unchanged.
        return true
    }

    companion object {
        @JvmStatic
        fun fromJson(
            context: Context,
            sliderObject: JSONObject,
            pageInfo: PageInfo,
            x: Int,
            y: Int,
            useSnapshot: Boolean,
            listener: SliderListener
        ): TouchSlider {
            // Slider occupies a fixed span of 1 x 2 buttons
            val span = Point(1,2)
            val result = TouchSlider(context, listener)
            // Position is the grid index times the cell pitch. With x 2, button width 100 and
            // spacing 10, left is 220.
            val left = x * (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace)
            val top = y * (pageInfo.buttonSizeVerticalWithoutSpace + pageInfo.verticalButtonSpace)
            // The first cell counts without spacing and each extra cell adds
            // maxButtonSizeHorizontal, so the one-column span gives just the button width.
            val width = pageInfo.buttonSizeHorizontalWithoutSpace + (span.x - 1) * pageInfo.maxButtonSizeHorizontal
            val height = pageInfo.buttonSizeVerticalWithoutSpace + (span.y - 1) * pageInfo.maxButtonSizeVertical
            val layoutParams = LinearLayout.LayoutParams(width, height)
            layoutParams.setMargins(left, top,0,0)
            result.layoutParams = layoutParams
            val keyBackgroundColor = if (sliderObject.has(Api.KEY_TOUCHOBJECT_BACKGROUND_COLOR)) sliderObject.getInt(Api.KEY_TOUCHOBJECT_BACKGROUND_COLOR) else -1
            val bg = if(sliderObject.has(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR)) sliderObject.getInt(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR) else keyBackgroundColor
            // This end colour becomes the progress fill, falling back to -1.
            val be = if(sliderObject.has(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR)) sliderObject.getInt(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR) else -1
            result.setBackColor(bg)
            result.setProgressColor(be)
            return result
        }
    }

}
