/*
 * Inflates fragment_home and binds its three views through Views.require, which throws and names
 * any missing id; getRoot returns the inflated ConstraintLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.obberia.cc.espflasher.R;

/** The Home screen's views (fragment_home): the no-devices text, the device list, refresh. */
public final class FragmentHomeBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final TextView textView;
    public final RecyclerView recyclerView;
    public final Button button;

    private FragmentHomeBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        this.textView = Views.require(rootView, R.id.text_home);
        this.recyclerView = Views.require(rootView, R.id.recycler_devices);
        this.button = Views.require(rootView, R.id.button_refresh);
    }

    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, inflate would return the parent, and the cast and lookups
        // would then use the parent.
        return new FragmentHomeBinding((ConstraintLayout) inflater.inflate(R.layout.fragment_home, parent, attachToParent));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
