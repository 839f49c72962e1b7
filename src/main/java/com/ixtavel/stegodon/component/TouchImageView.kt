/*
 * Scales the view itself around the pinch focus and turns quick swipes into four direction
 * callbacks. onTouchEvent gives every event to the scale detector first. It passes the event to
 * the gesture detector only while no pinch is running, so a pinch never also reads as a fling. The
 * scale field is shared between the two: onScale writes it, and onFling reads it to ignore swipes
 * while the image is zoomed in.
 */
package com.ixtavel.stegodon.component

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * An ImageView that zooms with a pinch and, while not zoomed in, reports flings to its listener.
 */
class TouchImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    interface SwipeImageListener {
        fun swipePrevious()
        fun swipeNext()
        fun swipeBottom()
        fun swipeUp()
    }

    private var listener: SwipeImageListener? = null
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The product is clamped to 1..MAX_SCALE. A scale of 3 with a factor of 2 gives 4, not
            // 6, and shrinking never goes below the unzoomed size.
            scale = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event is what lets the detector see the rest of the gesture and report
        // a fling.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || scale > 1f) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            when {
                // The larger axis wins. A drag of dx -120, dy 40 is leftward and calls swipeNext.
                // dy decides only when vertical travel is at least as large, and a positive dy,
                // since y grows downward, calls swipeBottom.
                abs(dx) > abs(dy) -> if (dx < 0) listener?.swipeNext() else listener?.swipePrevious()
                dy > 0 -> listener?.swipeBottom()
                else -> listener?.swipeUp()
            }
            return true
        }
    })

    fun setSwipeListener(listener: SwipeImageListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    companion object {
        private const val MAX_SCALE = 4f
    }
}
