package app.replay

import android.view.ViewTreeObserver
import android.view.Window
import curtains.e_2

/**
 * Groups the listeners registered for one window together with that window.
 */
class WindowListeners(
    val drawListener: ViewTreeObserver.OnPreDrawListener,
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val touchListener: e_2,
    val window: Window,
)
