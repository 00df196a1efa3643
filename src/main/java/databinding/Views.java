/*
 * Looks up a child by id and throws a NullPointerException naming the id's resource when it is
 * absent, so a layout missing a required view fails at bind time. T is not checked here, so a
 * field of the wrong view type fails with ClassCastException at the caller's assignment.
 */
package databinding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/** The lookup the bindings share: a child view by id, which must be there. */
final class Views {
    static <T extends View> T require(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
