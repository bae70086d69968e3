/*
 * Keeps one Matrix that every pinch scales and every one-finger drag moves, and sets it on the
 * view after each change. The scale detector sees every touch first, and drags apply only while no
 * pinch is in progress.
 */
package com.galvetia.bizmob.core.view.image

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * The image viewer's picture: pinch to zoom (1x to 5x), drag to move.
 */
@SuppressLint("AppCompatCustomView")
class ImageViewerTouch(context: Context) : ImageView(context) {
    private val imageMatrix = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is whatever is left within the bounds: at scale 4, a pinch factor of 1.5
            // asks for 6, is capped at 5, and gives 5 / 4 = 1.25.
            val factor = (scale * detector.scaleFactor).coerceIn(1f, 5f) / scale
            scale *= factor
            // Scaling about the focus point keeps the spot between the fingers still.
            imageMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            setImageMatrix(imageMatrix)
            return true
        }
    })

    init {
        // ImageView applies setImageMatrix only in MATRIX mode.
        scaleType = ScaleType.MATRIX
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) {
                imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                setImageMatrix(imageMatrix)
                lastX = event.x
                lastY = event.y
            }
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true
    }

    /** Lets go of the picture when the viewer closes. */
    fun release() {
        setImageDrawable(null)
    }
}
