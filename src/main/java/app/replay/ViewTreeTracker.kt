/*
 * Tracks views being observed for replay, along with the touch and snapshot state taken from them.
 * detachView undoes a view's registration.
 */
package app.replay

import android.graphics.Point
import android.view.View
import curtains.touchEventInterceptors

internal class ViewTreeTracker {
    @Volatile
    var isTracking: Boolean = false
    var lastScreenSize: Point? = null

    val pendingViews = ArrayList<View>()
    var touchPositions = ArrayList<TouchPosition>()

    val listenerMap = HashMap<View, WindowListeners>()
    var lastTime: Long? = null
    var lastSnapshot: SnapshotNode? = null

    fun detachView(view: View) {
        pendingViews.remove(view)
        // A view with no registered listeners is only removed from the pending list.
        listenerMap[view]?.let {
            view.viewTreeObserver.removeOnPreDrawListener(it.drawListener)
            view.viewTreeObserver.removeOnGlobalLayoutListener(it.layoutListener)
            // The touch interceptor is registered on the window rather than the view, so it must
            // be removed from the window separately.
            it.window.touchEventInterceptors.remove(it.touchListener)
            // The entry is dropped only after all three listeners are removed, so a later detach
            // does nothing.
            listenerMap.remove(view)
        }
    }
}
