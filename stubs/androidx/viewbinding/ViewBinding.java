// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: only what
// ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

/** A generated binding of a layout's views. */
public interface ViewBinding {
    /** The layout's root view. */
    View getRoot();
}
