/*
 * Each invoke registers one detach listener for the view. On detach, the listener removes the
 * entry keyed by the view's identity hash from builder.viewCache.nodeIds and unregisters itself,
 * so it runs at most once.
 */
package app.replay

import android.view.View

/** Forgets a view's id once it leaves its window, so a reused identity hash gets a new id. */
internal class NewViewIdHandler(private val view: View, private val builder: ViewTreeBuilder) {
    operator fun invoke(id: Int) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                builder.viewCache.nodeIds.value.remove(System.identityHashCode(view))
                view.removeOnAttachStateChangeListener(this)
            }
        })
    }
}
