// Stand-in for androidx.viewbinding (the Android build tools' view binding runtime, not served on
// Maven Central): the type that generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
