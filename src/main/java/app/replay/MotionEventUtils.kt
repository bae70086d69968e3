/*
 * Turns Android motion events into timed touch events for replay. Only down, up and cancel actions
 * produce an event. Coordinates are the raw ones of the first pointer, truncated to whole numbers.
 */
package app.replay

import android.os.Build
import android.view.MotionEvent

internal object MotionEventUtils {

    /**
     * From API 29 the indexed overload is read with pointer index 0; older releases offer only the
     * unindexed rawX.
     */
    fun getRawXCompat(event: MotionEvent): Float =
        if (Build.VERSION.SDK_INT >= 29) event.getRawX(0) else event.rawX

    fun getRawYCompat(event: MotionEvent): Float =
        if (Build.VERSION.SDK_INT >= 29) event.getRawY(0) else event.rawY

    fun createTouchEvent(
        motionEvent: MotionEvent,
        time: Long,
        sequence: Long
    ): TimedTouchEvent? {
        // Move and every other action return null here, so only gesture start, cancel and end are
        // recorded.
        val touchActionCode = when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> TouchAction.TouchStart.code()
            MotionEvent.ACTION_CANCEL -> TouchAction.TouchCancel.code()
            MotionEvent.ACTION_UP -> TouchAction.TouchEnd.code()
            else -> return null
        }
        // An event with no pointers yields null; toInt truncates toward zero, so a raw x of 12.9
        // becomes 12.
        if (motionEvent.pointerCount < 1) {
            return null
        }

        val touchData = TouchEventData(
            id = SessionIdProvider.sessionId(),
            type = touchActionCode,
            x = getRawXCompat(motionEvent).toInt(),
            y = getRawYCompat(motionEvent).toInt(),
            source = InteractionType.MouseInteraction.code(),
            pointerType = PointerType.Touch.code(),
        )
        return TimedTouchEvent(
            eventData = touchData,
            time = time,
            sequence = sequence
        )
    }
}
