// Stand-in for androidx.viewbinding's ViewBinding (that artifact is not served): a generated
// binding's view root.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    fun getRoot(): View
}
