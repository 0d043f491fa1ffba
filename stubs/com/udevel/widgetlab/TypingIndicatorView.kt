// Stand-in for widgetlab's TypingIndicatorView (not served): three dots shown while loading; the
// animation is a blink of the dots.
package com.udevel.widgetlab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * attrs goes only to View: none of the library's dot attributes are read, so three grey dots are
 * fixed.
 */
class TypingIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    var isAnimating = false
        private set
    private var lit = 0
    private val step = object : Runnable {
        override fun run() {
            lit = (lit + 1) % 3
            invalidate()
            if (isAnimating) postDelayed(this, 300)
        }
    }

    fun startDotAnimation() {
        if (!isAnimating) { isAnimating = true; post(step) }
    }

    fun stopDotAnimation() {
        isAnimating = false
        removeCallbacks(step)
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 4f
        for (i in 0..2) {
            paint.alpha = if (i == lit) 255 else 110
            canvas.drawCircle(width / 2f + (i - 1) * r * 3, height / 2f, r, paint)
        }
    }
}
