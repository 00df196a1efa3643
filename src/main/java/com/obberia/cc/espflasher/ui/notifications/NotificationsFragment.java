/*
 * Runs a serial terminal screen that lays out its views, restores saved terminal settings and
 * applies a chosen baud rate to the first known USB serial connection. onCreateView builds the
 * binding by looking up each required view, then loads values from the "esp_config" preferences
 * and attaches listeners. binding and preferences are set there, so applyBaudRate must only run
 * after onCreateView and before onDestroyView clears binding. onResume and onPause set and clear
 * the static activeInstance under the static lock. appendColored adds colored text to the shared
 * terminalText buffer.
 */
package com.obberia.cc.espflasher.ui.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBindings;

import app.collections.CollectionUtils;
import app.collections.Checks;

import com.obberia.cc.espflasher.MainActivity;
import com.obberia.cc.espflasher.R;
import com.obberia.cc.espflasher.ui.home.HomeFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import dashboard.SpinnerSelectionListener;

import databinding.NotificationsBinding;

import display.TextViewUpdater;

import java.util.ArrayList;

import observers.TextUpdateObserver;

import kotlin.jvm.internal.Reflection;

import app.cysario.SerialConnection;

import terminal.ButtonClickListener;
import terminal.CheckChangeListener;
import terminal.ClearTerminalListener;
import terminal.FormatChangeListener;
import terminal.TerminalViewModel;

import kotlin.text.StringsKt;

public final class NotificationsFragment extends Fragment {
    private static final String TAG = "NotificationsFragment";

    public static int receivedBytes;
    /**
     * Only ever written while holding lock. onResume sets it to this fragment and onPause clears it.
     */
    public static NotificationsFragment activeInstance;
    /**
     * Static and final, so every instance shares one list and the list itself is never replaced.
     */
    public static final ArrayList messageBacklog = new ArrayList<>();
    /**
     * The one monitor that onResume and onPause take around their writes to activeInstance.
     */
    public static final Object lock = new Object(); // Mutex for synchronization
    /**
     * Set in onCreateView and nulled in onDestroyView; applyBaudRate and the listeners wired here
     * read it, so they need a live view.
     */
    public NotificationsBinding binding;
    /**
     * Posts to the main thread's looper; created in onCreateView.
     */
    public Handler handler;
    /**
     * Loaded from "esp_config" in onCreateView and written by applyBaudRate, so the saved baud
     * choice outlives the view.
     */
    public SharedPreferences preferences;
    /**
     * Starts from the saved setting but is forced false in onCreateView whenever newlineEnabled is
     * false.
     */
    public boolean timestampEnabled = true;
    public boolean newlineEnabled = true;
    /**
     * Holds the colored terminal text; appendColored adds to it and nothing here clears it.
     */
    public final SpannableStringBuilder terminalText = new SpannableStringBuilder();

    @Override
    public final void onPause() {
        Log.d(TAG, "onPause: ");
        // Cleared before super.onPause, so the instance is no longer active while the rest of the
        // pause runs.
        synchronized (lock) {
            activeInstance = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainActivity.currentFragment = 2;
        Log.d(TAG, "onResume: ");
        synchronized (lock) {
            // Checks.notifyTerminalVisible is called only after activeInstance points at this
            // fragment.
            activeInstance = this;
        }
        Checks.notifyTerminalVisible();
    }

    /**
     * baudIndex is a position in the baud spinner. The choice is saved before any connection
     * check, so it is kept even with no device attached. A custom rate that is no int is shown as
     * invalid and changes nothing more. Any other exception, such as a port error, is rethrown
     * unchecked.
     */
    public final void applyBaudRate(int baudIndex) {
        try {
            binding.statusText.setText(getString(R.string.notifications_updating));

            // Saving the index comes before any parsing or connection work, so a bad custom rate
            // or a missing device still keeps it.
            preferences.edit().putInt("spinner_baud_terminal_selection", baudIndex).apply();

            int baudRate;
            // The last spinner entry selects a custom baud rate
            if (baudIndex == 8) {
                binding.customBaudInput.setVisibility(View.VISIBLE);
                binding.applyBaudButton.setVisibility(View.VISIBLE);
                // An empty field falls back to 115200 without touching the saved custom value.
                if (binding.customBaudInput.getText().toString().length() > 0) {
                    // Text that is no int, such as one out of range, throws here and is caught below.
                    baudRate = Integer.parseInt(binding.customBaudInput.getText().toString());
                    preferences.edit().putInt("terminal_custom_baud", baudRate).apply();
                } else {
                    baudRate = 115200;
                }
            } else {
                binding.customBaudInput.setVisibility(View.GONE);
                binding.applyBaudButton.setVisibility(View.GONE);
                Context context = getContext();
                Resources resources = context != null ? context.getResources() : null;
                // Reads the entry at the spinner position from the baud_rates array; with the
                // default saved index 4 this is the fifth entry, parsed as an int.
                baudRate = Integer.parseInt(resources.getStringArray(R.array.baud_rates)[baudIndex]);
            }

            // Takes the first value of HomeFragment.deviceStates. With no device the method
            // returns, so the status stays at "updating".
            SerialConnection activeConnection = (SerialConnection) CollectionUtils.firstOf(HomeFragment.deviceStates.values());
            if (activeConnection == null) return;
            // A live port is reconfigured in place at 8 data bits, 1 stop bit and no parity, and
            // only then is the rate recorded on the connection.
            if (activeConnection.connected) {
                UsbSerialPort port = activeConnection.port;
                if (port != null) {
                    port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
                    activeConnection.baudRate = baudRate;
                }
            }
            // A closed connection is opened with connect(). The new rate was not stored on the
            // connection on this path.
            if (!activeConnection.connected) {
                activeConnection.connect();
            }

            // The status line is rebuilt only if the connection is open at this point. Otherwise
            // it keeps the "updating" text.
            if (activeConnection.connected) {
                StringBuilder builder = new StringBuilder().append(getString(R.string.notifications_serial_port)).append(':');
                UsbSerialPort port = activeConnection.port;
                UsbSerialDriver driver = port != null ? port.getDriver() : null;
                String driverName = "";
                if (driver != null) {
                    String simpleName = Reflection.getOrCreateKotlinClass(driver.getClass()).getSimpleName();
                    // Drops the "SerialDriver" suffix from the driver class name, so
                    // CdcAcmSerialDriver becomes "CdcAcm" and the status reads like "<serial
                    // port>:CdcAcm <baud rate>:115200".
                    String shortName = simpleName != null ? StringsKt.replace(simpleName, "SerialDriver", "", false) : null;
                    if (shortName != null) {
                        driverName = shortName;
                    }
                }
                binding.statusText.setText(builder.append(driverName).append(' ').append(getString(R.string.notifications_baud_rate)).append(':').append(baudRate).toString());
            }
        } catch (NumberFormatException e) {
            binding.statusText.setText(getString(R.string.invalid_baud));
        } catch (Throwable thrown) {
            // Passes every other throwable on unchanged without declaring it, so callers see the
            // original exception.
            throw sneakyThrow(thrown);
        }
    }

    public final void appendColored(String text, int color) {
        SpannableStringBuilder terminalText = this.terminalText;
        // The span covers only the newly added text: with 10 chars already present, appending "ok"
        // colors 10 to 12. An empty text adds a zero-length span.
        int start = terminalText.length();
        terminalText.append(text);
        int end = terminalText.length();
        terminalText.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so it outlives view recreation within the
        // fragment's life.
        TerminalViewModel viewModel = new ViewModelProvider(this).get(TerminalViewModel.class);

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        int id;
        // Each lookup sets id before its null check, so a break leaves id naming the view that was
        // missing. layout_options and layout_send are only checked for presence and not kept in
        // the binding.
        missingId: {
            id = R.id.button_clear;
            Button clearButton = (Button) ViewBindings.findChildViewById(view, id);
            if (clearButton == null) break missingId;
            id = R.id.button_apply_baud;
            Button applyBaudButton = (Button) ViewBindings.findChildViewById(view, id);
            if (applyBaudButton == null) break missingId;
            id = R.id.button_send;
            ImageButton sendButton = (ImageButton) ViewBindings.findChildViewById(view, id);
            if (sendButton == null) break missingId;
            id = R.id.check_clear;
            CheckBox clearCheck = (CheckBox) ViewBindings.findChildViewById(view, id);
            if (clearCheck == null) break missingId;
            id = R.id.check_newline;
            CheckBox newlineCheck = (CheckBox) ViewBindings.findChildViewById(view, id);
            if (newlineCheck == null) break missingId;
            id = R.id.check_send;
            CheckBox sendCheck = (CheckBox) ViewBindings.findChildViewById(view, id);
            if (sendCheck == null) break missingId;
            id = R.id.check_timestamp;
            CheckBox timestampCheck = (CheckBox) ViewBindings.findChildViewById(view, id);
            if (timestampCheck == null) break missingId;
            id = R.id.edit_custom_baud;
            EditText customBaudInput = (EditText) ViewBindings.findChildViewById(view, id);
            if (customBaudInput == null) break missingId;
            id = R.id.edit_input;
            EditText inputText = (EditText) ViewBindings.findChildViewById(view, id);
            if (inputText == null) break missingId;
            id = R.id.layout_options;
            if ((LinearLayout) ViewBindings.findChildViewById(view, id) == null) break missingId;
            id = R.id.layout_send;
            if ((LinearLayout) ViewBindings.findChildViewById(view, id) == null) break missingId;
            id = R.id.radio_group_format;
            RadioGroup formatGroup = (RadioGroup) ViewBindings.findChildViewById(view, id);
            if (formatGroup == null) break missingId;
            id = R.id.radio_hex;
            RadioButton radioHex = (RadioButton) ViewBindings.findChildViewById(view, id);
            if (radioHex == null) break missingId;
            id = R.id.radio_ascii;
            RadioButton radioAscii = (RadioButton) ViewBindings.findChildViewById(view, id);
            if (radioAscii == null) break missingId;
            id = R.id.scroll_terminal;
            ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, id);
            if (scrollView == null) break missingId;
            id = R.id.spinner_baud;
            Spinner baudSpinner = (Spinner) ViewBindings.findChildViewById(view, id);
            if (baudSpinner == null) break missingId;
            id = R.id.text_notifications;
            TextView textNotifications = (TextView) ViewBindings.findChildViewById(view, id);
            if (textNotifications == null) break missingId;
            id = R.id.text_header;
            TextView headerText = (TextView) ViewBindings.findChildViewById(view, id);
            if (headerText == null) break missingId;
            id = R.id.text_status;
            TextView statusText = (TextView) ViewBindings.findChildViewById(view, id);
            if (statusText == null) break missingId;

            ConstraintLayout root = (ConstraintLayout) view;
            binding = new NotificationsBinding(root, clearButton, applyBaudButton, sendButton, clearCheck,
                    newlineCheck, sendCheck, timestampCheck, customBaudInput, inputText, formatGroup,
                    radioHex, radioAscii, scrollView, baudSpinner, textNotifications, headerText, statusText);

            final TextView textViews = binding.textNotifications;
            // The observer is tied to the view lifecycle, so updates to textNotifications stop
            // once the view is destroyed.
            viewModel.terminalOutput.observe(getViewLifecycleOwner(), new TextUpdateObserver(new TextViewUpdater(textViews)));

            // Initialize the Handler
            handler = new Handler(Looper.getMainLooper());

            // The send and apply buttons share one listener class, told apart by the int passed
            // with this fragment.
            binding.sendButton.setOnClickListener(new ButtonClickListener(this, 0));

            Context context = getContext();
            preferences = context == null ? null : context.getSharedPreferences("esp_config", Context.MODE_PRIVATE);
            // Default index 4 applies until a baud choice has been saved.
            int savedBaudIndex = preferences.getInt("spinner_baud_terminal_selection", 4);
            int savedCustomBaud = preferences.getInt("terminal_custom_baud", 115200); // Default to 115200
            // The custom field is filled even when a listed rate is selected, so switching to the
            // custom entry shows the last saved value.
            binding.customBaudInput.setText(String.valueOf(savedCustomBaud));

            binding.applyBaudButton.setOnClickListener(new ButtonClickListener(this, 1));

            binding.clearButton.setOnClickListener(new ClearTerminalListener());

            // The saved index is applied to the spinner before its listener is attached.
            binding.baudSpinner.setSelection(savedBaudIndex);
            binding.baudSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(3, this));

            // Load saved configuration checkboxes
            timestampEnabled = preferences.getBoolean("terminal_check_timestamp", true);
            newlineEnabled = preferences.getBoolean("terminal_check_newline", true);
            binding.timestampCheck.setChecked(timestampEnabled);
            binding.newlineCheck.setChecked(newlineEnabled);

            // Add listeners to save configuration changes
            binding.timestampCheck.setOnCheckedChangeListener(new CheckChangeListener(0, this));
            binding.newlineCheck.setOnCheckedChangeListener(new CheckChangeListener(1, this));
            // The stored timestamp preference is left as it is here. Only the field and the check
            // box are forced off and the box is disabled.
            if (!newlineEnabled) {
                timestampEnabled = false; // Timestamps stay off while newlines are off
                binding.timestampCheck.setEnabled(false);
                binding.timestampCheck.setChecked(false);
            }

            boolean sendEnabled = preferences.getBoolean("terminal_check_send", true);
            binding.sendCheck.setChecked(sendEnabled);
            binding.sendCheck.setOnCheckedChangeListener(new CheckChangeListener(2, this));

            boolean clearEnabled = preferences.getBoolean("terminal_check_clear", true);
            binding.clearCheck.setChecked(clearEnabled);
            binding.clearCheck.setOnCheckedChangeListener(new CheckChangeListener(3, this));

            // Restore selected format
            int formatType = preferences.getInt("terminal_check_format", R.id.radio_ascii);
            binding.formatGroup.check(formatType);
            binding.formatGroup.setOnCheckedChangeListener(new FormatChangeListener(this));

            return root;
        }
        // Reached only by a break from the block above, with id still holding the view that
        // failed.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed views be released while the fragment itself
        // lives on.
        binding = null;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
