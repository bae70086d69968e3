/*
 * On every pre-draw pass it walks the whole window tree and adds the hash code of each dirty view
 * to a set that other code reads.
 */
package app.replay

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/** Before each draw, notes the views of the tree that are about to be redrawn. */
internal class ViewPreDrawListener(private val view: View) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Single calls on the set are locked, but a reader that iterates it must hold the set's own
     * lock, as Collections.synchronizedSet requires.
     */
    val viewHashes: MutableSet<Int> = java.util.Collections.synchronizedSet(HashSet())

    override fun onPreDraw(): Boolean {
        // It starts from rootView, not from the view it was made for, so dirty views anywhere in
        // the window are recorded.
        markDirty(view.rootView)
        // Returning true lets the draw go ahead; false would cancel this frame.
        return true
    }

    private fun markDirty(v: View) {
        if (v.isDirty) viewHashes.add(v.hashCode())
        if (v is ViewGroup) for (i in 0 until v.childCount) markDirty(v.getChildAt(i))
    }
}
