/*
 * Tests ExpandableHelper's save and restore on a view inside a CoordinatorLayout, next to a
 * sibling whose behaviour depends on that view and records each dependent-view change. Restoring a
 * collapsed state keeps the saved id hint and dispatches nothing. Restoring an expanded one marks
 * the widget expanded and dispatches once to its dependents.
 */
package widget

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.expandable.ExpandableWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpandableHelperTest {
    /**
     * isExpanded reads the helper and setExpanded does nothing, so only restoreState changes what
     * the widget reports.
     */
    private class Widget(context: Context) : View(context), ExpandableWidget {
        val helper = ExpandableHelper(this)
        override fun isExpanded() = helper.isExpanded
        override fun setExpanded(expanded: Boolean) = false
    }

    @Test
    fun restoresTheSavedStateAndRedispatchesDependentsOnlyWhenExpanded() {
        val context = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = CoordinatorLayout(context)
        val widget = Widget(context)
        val changes = mutableListOf<View>()
        val dependent = View(context)
        parent.addView(widget)
        parent.addView(dependent, CoordinatorLayout.LayoutParams(10, 10).apply {
            behavior = object : CoordinatorLayout.Behavior<View>() {
                override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View) = dependency === widget
                override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View) =
                    changes.add(dependency)
            }
        })
        parent.measure(100, 100)
        parent.layout(0, 0, 100, 100)
        // The first layout already reports the widget to the dependent; clearing leaves only the
        // changes caused by the helper.
        changes.clear()

        widget.helper.setExpandedComponentIdHint(7)
        val collapsed = widget.helper.saveState()
        widget.helper.restoreState(collapsed)
        assertFalse(widget.isExpanded)
        assertEquals(7, widget.helper.expandedComponentIdHint)
        assertTrue(changes.isEmpty())

        // Editing the saved bundle's expanded flag turns the same state into an expanded one
        // without calling setExpanded.
        collapsed.putBoolean("expanded", true)
        widget.helper.restoreState(collapsed)
        assertTrue(widget.isExpanded)
        assertEquals(listOf<View>(widget), changes)
        assertTrue(widget.helper.saveState().getBoolean("expanded"))
    }
}
