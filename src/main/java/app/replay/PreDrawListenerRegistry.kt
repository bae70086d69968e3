/*
 * Shares one ViewPreDrawListener among all views whose ViewTreeObserver has the same hash code,
 * adding it to the observer once the view is attached and dropping it and its map entry when the
 * view that created it detaches.
 */
package app.replay

import android.view.View

internal class PreDrawListenerRegistry {
    private val viewRegistry = mutableMapOf<Int, ViewPreDrawListener>()

    fun register(view: View): Boolean {
        // For a view not yet attached, this is the observer handed out at this moment, which can
        // differ from the one the listener is added to on attach.
        val viewTreeObserverHash = view.viewTreeObserver.hashCode()
        var listener = viewRegistry[viewTreeObserverHash]
        if (listener == null) {
            listener = ViewPreDrawListener(view)

            if (view.isAttachedToWindow) {
                view.viewTreeObserver.addOnPreDrawListener(listener)
            } else {
                view.addOnAttachStateChangeListener(
                    object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            // This attach listener removes itself after adding, so a later
                            // reattach does not add the pre-draw listener through it again.
                            v.viewTreeObserver.addOnPreDrawListener(listener)
                            v.removeOnAttachStateChangeListener(this)
                        }

                        override fun onViewDetachedFromWindow(v: View) {
                            // do nothing
                        }
                    },
                )
            }

            val captured = listener
            // Attached now or later, on detach the listener and its entry are removed, so a later
            // register builds a fresh listener.
            view.addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // do nothing
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        v.viewTreeObserver.removeOnPreDrawListener(captured)
                        viewRegistry.remove(viewTreeObserverHash)
                    }
                },
            )
            viewRegistry[viewTreeObserverHash] = listener
        }

        // Returns the result of removing this view's hash code from the listener's viewHashes.
        return listener.viewHashes.remove(view.hashCode())
    }
}
