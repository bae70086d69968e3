/*
 * Tracks the expanded state and an expanded-component id hint for a view that implements
 * ExpandableWidget, saving and restoring both through a Bundle under fixed keys. Restoring an
 * expanded state notifies a parent CoordinatorLayout so that its dependent views can react.
 */
package widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {
   private boolean expanded = false;
   private int expandedComponentIdHint = 0;
   @NonNull
   private final View widget;

   public ExpandableHelper(ExpandableWidget expandable) {
      // The cast assumes the ExpandableWidget is a View; if it is not, a ClassCastException is
      // thrown here.
      this.widget = (View)expandable;
   }

   private void requestParentLayout() {
      ViewParent parent = this.widget.getParent();
      // A parent of any other type, or no parent at all, is skipped without notice.
      if (parent instanceof CoordinatorLayout) {
         ((CoordinatorLayout)parent).dispatchDependentViewsChanged(this.widget);
      }

   }

   public int getExpandedComponentIdHint() {
      return this.expandedComponentIdHint;
   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public void restoreState(Bundle bundle) {
      // Missing keys default to collapsed and a hint of 0, matching the field initializers.
      this.expanded = bundle.getBoolean("expanded", false);
      this.expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
      if (this.expanded) {
         this.requestParentLayout();
      }

   }

   public Bundle saveState() {
      Bundle bundle = new Bundle();
      bundle.putBoolean("expanded", this.expanded);
      bundle.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
      return bundle;
   }

   public void setExpandedComponentIdHint(int componentId) {
      this.expandedComponentIdHint = componentId;
   }
}
