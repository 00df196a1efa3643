/*
 * Inflates activity_main with no parent, then keeps the root as a ConstraintLayout along with the
 * bottom navigation view found by nav_view; getRoot returns that root for the caller to attach.
 */
package com.obberia.cc.espflasher.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obberia.cc.espflasher.R;

/** activity_main: the bottom navigation under the nav host. */
public final class ActivityMainBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final BottomNavigationView navView;

    private ActivityMainBinding(ConstraintLayout rootView, BottomNavigationView navView) {
        this.rootView = rootView;
        this.navView = navView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // The cast needs the layout's root to be a ConstraintLayout, or it throws
        // ClassCastException.
        return new ActivityMainBinding((ConstraintLayout) root, root.findViewById(R.id.nav_view));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
