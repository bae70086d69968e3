package app.replay

internal class TimedTouchEvent(eventData: TouchEventData, time: Long, uptimeMillis: Long) :
    MessageData(EventType.IncrementalSnapshot.code(), time, eventData, uptimeMillis)
