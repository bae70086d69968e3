package device

import analytics.LogCategory
import analytics.LogLevel
import app.model2.EventModel
import com.galsanor.sdkeum.send.Sender
import util.Logger

/**
 * Class to track events with timestamps.
 *
 * This class is responsible for creating timestamped event logs with a timestamp.
 *
 * Usage:
 * ```
 * val eventTracker = EventTracker("com.app.ExampleActivity")
 * val event = eventTracker.track()
 * ```
 */
class EventTracker(private val className: String) {
    /**
     * Track an event with the current timestamp.
     *
     * Creates a new [EventModel] using the current Unix timestamp and
     * the log category derived from the class name. Logs the event and
     * updates the recent event in the Sender class.
     *
     * @return [EventModel] object containing the event
     */
    fun track(): EventModel {
        // Integer division truncates to whole seconds, e.g. 1700000000999 ms becomes 1700000000.
        val unixtimestamp: Long = System.currentTimeMillis() / 1000
        val category: String = LogCategory.categorize(this.className)
        val event: EventModel = EventModel(unixtimestamp, category)
        Logger.log("[EVT] Event Track. $event", LogLevel.DEBUG)
        // The event is stored before returning, so Sender holds it even if the caller ignores the
        // result; each call replaces the previous one.
        Sender.setRecentEvent(event)
        return event
    }
}
