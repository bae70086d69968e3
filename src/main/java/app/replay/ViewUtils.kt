/*
 * Two view checks: one tests whether a view is attached, visible, non-empty, not near-transparent
 * and not a stub; the other tests whether its string tag matches case-insensitively.
 */
package app.replay

import android.view.View
import android.view.ViewStub

internal object ViewUtils {
  fun isVisibleOnScreen(view: View): Boolean {
    return view.isAttachedToWindow &&
      view.visibility == View.VISIBLE &&
      (view.width > 0 && view.height > 0) &&
      view.alpha >= 0.001 &&
      view !is ViewStub
  }

  fun hasTag(view: View, tag: String): Boolean {
    val viewTag = (view.tag as? String)
    // A missing tag or a tag that is not a string gives false.
    return viewTag?.equals(tag, ignoreCase = true) ?: false
  }
}
