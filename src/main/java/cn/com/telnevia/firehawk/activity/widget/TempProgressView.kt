/*
 * Each setter stores its value and invalidates the view. onDraw then paints a grey background, a
 * red bar from the left and, when hasTarget is set, a 4 px black mark.
 */
package cn.com.telnevia.firehawk.activity.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * How far a probe's temperature has come, 0 to 100 %, as a bar; with a target, a mark at 90 %,
 * where the probe pages put the target.
 */
class TempProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var progress = 0
        set(value) {
            field = value
            invalidate()
        }

    var hasTarget = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.LTGRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = Color.rgb(0xC6, 0x28, 0x28)
        // Example: width 200 and progress 45 give a bar 90 px wide; progress is used without
        // clamping.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
        if (hasTarget) {
            paint.color = Color.BLACK
            // On a 200 px view the mark spans 178 to 182 px.
            canvas.drawRect(width * 0.9f - 2, 0f, width * 0.9f + 2, height.toFloat(), paint)
        }
    }
}
