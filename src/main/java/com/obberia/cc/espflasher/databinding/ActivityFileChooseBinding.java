/*
 * Inflates activity_file_choose with no parent and keeps its root and the ll_file container;
 * getRoot returns that root so the caller can set it as content.
 */
package com.obberia.cc.espflasher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.obberia.cc.espflasher.R;

/** activity_file_choose: llFile holds one row per file. */
public final class ActivityFileChooseBinding implements ViewBinding {
    private final View rootView;
    public final LinearLayout llFile;

    private ActivityFileChooseBinding(View rootView, LinearLayout llFile) {
        this.rootView = rootView;
        this.llFile = llFile;
    }

    public static ActivityFileChooseBinding inflate(LayoutInflater inflater) {
        // With a null parent and attach false, the root comes back unattached and its layout
        // params are left for the container it is later added to.
        View root = inflater.inflate(R.layout.activity_file_choose, null, false);
        return new ActivityFileChooseBinding(root, root.findViewById(R.id.ll_file));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
