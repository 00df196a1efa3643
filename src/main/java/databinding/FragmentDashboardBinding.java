/*
 * Inflates fragment_dashboard and binds every Config control at construction through
 * Views.require, so a layout missing any of these ids fails at once with that id's resource name.
 * ButtonClickListener and SpinnerSelectionListener act on these views, and textInfo collects the
 * tool output.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obberia.cc.espflasher.R;

/** The Config screen's views (fragment_dashboard). */
public final class FragmentDashboardBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final TextView textDashboard;
    public final TextView textInfo;
    public final ProgressBar progressBar;
    public final Button buttonScan;
    public final Button buttonAdd;
    public final Button buttonClear;
    public final Button buttonErase;
    public final Button buttonRead;
    public final Button buttonFlash;
    public final Spinner spinnerMode;
    public final Spinner spinnerFreq;
    public final Spinner spinnerSize;
    public final Spinner spinnerBefore;
    public final Spinner spinnerAfter;

    private FragmentDashboardBinding(ConstraintLayout root) {
        rootView = root;
        textDashboard = Views.require(root, R.id.text_dashboard);
        textInfo = Views.require(root, R.id.text_info);
        progressBar = Views.require(root, R.id.progress_bar);
        buttonScan = Views.require(root, R.id.button_scan);
        buttonAdd = Views.require(root, R.id.button_add);
        // The field is buttonClear but the layout id is button_clear_files.
        buttonClear = Views.require(root, R.id.button_clear_files);
        buttonErase = Views.require(root, R.id.button_erase);
        buttonRead = Views.require(root, R.id.button_read);
        buttonFlash = Views.require(root, R.id.button_flash);
        // SpinnerSelectionListener tells the spinners apart by these same ids, and one it does not
        // match is treated as the after-reset spinner.
        spinnerMode = Views.require(root, R.id.spinner_mode);
        spinnerFreq = Views.require(root, R.id.spinner_freq);
        spinnerSize = Views.require(root, R.id.spinner_size);
        spinnerBefore = Views.require(root, R.id.spinner_before);
        spinnerAfter = Views.require(root, R.id.spinner_after);
    }

    public static FragmentDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, inflate returns the parent rather than the new root, so the
        // cast and the lookups would apply to the parent; the root must be a ConstraintLayout.
        return new FragmentDashboardBinding((ConstraintLayout) inflater.inflate(R.layout.fragment_dashboard, parent, attachToParent));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
