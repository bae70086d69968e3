/*
 * Bundles a pre-draw listener, a global-layout listener and a touch interceptor with a window in
 * one holder.
 */
package app.replay

import android.view.ViewTreeObserver
import android.view.Window
import curtains.TouchEventInterceptor

class WindowListeners(
    val drawListener: ViewTreeObserver.OnPreDrawListener,
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val touchListener: TouchEventInterceptor,
    val window: Window,
)
