/*
 * Records touch gestures for session replay. On a move event, onTouchEvent appends a position to
 * the shared replayState buffer and stamps the gesture's start time. On down, up and cancel it
 * swaps the buffer out and hands it, with a copy of the event, to the background processor. There
 * flushTouchEvents turns the buffer and event into snapshot messages with increasing sequence
 * numbers and stores them for the current session.
 */
package app.replay

import android.os.SystemClock
import android.view.MotionEvent
import com.amplitude.android.sessionreplay.SessionReplay
import curtains.OnTouchEventListener

internal class TouchListener(private val sessionReplay: SessionReplay) : OnTouchEventListener {

    override fun onTouchEvent(motionEvent: MotionEvent) {

        // While recording is off nothing is buffered, so no moves collect for a later flush.
        if (!sessionReplay.shouldRecord()) {
            return
        }
        when (motionEvent.actionMasked) {

            MotionEvent.ACTION_MOVE -> {
                // Only the first move of a gesture sets lastTime, to the gesture's wall-clock down
                // time.
                if (sessionReplay.replayState.lastTime == null) {
                    // Event times count from device uptime; adding wall clock minus uptime
                    // converts them. For example, wall 1,000,000 and uptime 5,000 give a base of
                    // 995,000, so a downTime of 4,800 maps to 999,800.
                    val baseTime = System.currentTimeMillis() - SystemClock.uptimeMillis()
                    val down = baseTime + motionEvent.downTime

                    sessionReplay.replayState.lastTime = down
                }

                val touchPoint = if (motionEvent.pointerCount >= 1) {

                    val rawX = MotionEventUtils.getRawXCompat(motionEvent).toInt()
                    val rawY = MotionEventUtils.getRawYCompat(motionEvent).toInt()
                    // For an eventTime of 4,950 and a downTime of 4,800, the offset is 150 ms.
                    val timeOffset =
                        motionEvent.eventTime - motionEvent.downTime // elapsed since the gesture began
                    TouchPosition(
                        rawX,
                        rawY,
                        id = NodeDescriptor.newId(),
                        timeOffset
                    )

                } else {
                    null
                }

                touchPoint?.let {
                    sessionReplay.replayState.touchPositions.add(it)
                }
            }
            // A down flushes too, so moves left from an earlier unfinished gesture are sent before
            // the new one starts.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                val baseTime = System.currentTimeMillis() - SystemClock.uptimeMillis()
                val up = baseTime + motionEvent.eventTime

                val touchEvents = sessionReplay.replayState.touchPositions
                val now = sessionReplay.replayState.lastTime

                // A new list is assigned instead of clearing the old one, because the submitted
                // task still reads the old list. Resetting lastTime lets the next gesture's first
                // move set it again.
                sessionReplay.replayState.touchPositions = ArrayList()
                sessionReplay.replayState.lastTime = null
                // The framework recycles the event after dispatch, so the task gets its own copy.
                val event = MotionEvent.obtain(motionEvent)
                // The flush runs off the touch thread; the event copy is recycled only after
                // flushTouchEvents is done with it.
                sessionReplay.backgroundProcessor.submit {
                    flushTouchEvents(
                        touchEvents,
                        now,
                        sessionReplay,
                        event,
                        up
                    )
                    event.recycle()
                }
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * Builds at most two messages: a move snapshot, then the touch event from
         * MotionEventUtils. Each takes the next sequence number, so the move always numbers lower.
         */
        fun flushTouchEvents(
            touchEvents: ArrayList<TouchPosition>,
            timestamp: Long?,
            sessionReplay: SessionReplay,
            motionEvent: MotionEvent,
            up: Long
        ) {
            val events = mutableListOf<MessageData>()
            val sequence = sessionReplay.snapshotSequence

            // Moves are sent only when both positions and a start time exist; a tap without
            // movement sends only the touch event.
            if (touchEvents.isNotEmpty() && timestamp != null) {
                events.add(
                    MouseInteractionSnapshot(
                        TouchMoveData(
                            InteractionType.TouchMove.value,
                            touchEvents
                        ),
                        timestamp,
                        sequence.incrementAndGet()
                    )
                )
            }
            val touchEvent = MotionEventUtils.createTouchEvent(
                motionEvent,
                up,
                sequence.incrementAndGet()
            )

            touchEvent?.let {
                events.add(touchEvent)
            }

            // Storage is skipped when there were no moves and createTouchEvent returned null.
            if (events.isNotEmpty()) {
                sessionReplay.storeEventsForSession(events, sessionReplay.sessionId)
            }
        }
    }
}
