/*
 * Touch event wrapped as an incremental snapshot message, carrying its time and sequence.
 */
package app.replay

internal class TimedTouchEvent(eventData: TouchEventData, time: Long, sequence: Long) :
    MessageData(EventType.IncrementalSnapshot.code(), time, eventData, sequence)
