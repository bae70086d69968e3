/*
 * Exposes each of the four safe-inset distances of a DisplayCutout as a separate Int getter,
 * reading the platform values directly without caching or adjustment.
 */
package display

import android.view.DisplayCutout

object DisplayCutoutHelper {
    fun getSafeInsetLeft(displayCutout: DisplayCutout): Int {
        return displayCutout.safeInsetLeft
    }

    fun getSafeInsetRight(displayCutout: DisplayCutout): Int {
        return displayCutout.safeInsetRight
    }

    fun getSafeInsetBottom(displayCutout: DisplayCutout): Int {
        return displayCutout.safeInsetBottom
    }

    fun getSafeInsetTop(displayCutout: DisplayCutout): Int {
        return displayCutout.safeInsetTop
    }
}
