/*
 * Holds the Monitor terminal's views, all passed in ready-made to the public constructor with no
 * lookup or null check. Other classes read these fields directly. Checks reads formatGroup and
 * scrolls scrollView, and the terminal listeners read inputText and the check boxes.
 * ClearTerminalListener sets textNotifications again after clearing.
 */
package databinding;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/** The Monitor terminal's views (fragment_notifications), as view binding would hold them. */
public final class NotificationsBinding implements ViewBinding {
    public final ConstraintLayout rootView;
    public final Button clearButton;
    public final Button applyBaudButton;
    public final ImageButton sendButton;
    public final CheckBox clearCheck;
    public final CheckBox newlineCheck;
    /**
     * When checked, sent bytes are also echoed to the terminal as type 1 entries.
     */
    public final CheckBox sendCheck;
    /**
     * CheckChangeListener disables and unchecks this box whenever newlineCheck is cleared.
     */
    public final CheckBox timestampCheck;
    public final EditText customBaudInput;
    /**
     * The send button reads this text as hex pairs or raw text, depending on the format, and
     * empties it when clearCheck is checked.
     */
    public final EditText inputText;
    /**
     * Its checked id is compared with R.id.radio_hex, and any other id means text;
     * FormatChangeListener saves that id.
     */
    public final RadioGroup formatGroup;
    public final RadioButton radioHex;
    public final RadioButton radioAscii;
    public final ScrollView scrollView;
    public final Spinner baudSpinner;
    /**
     * Shows the fragment's terminalText; after a clear the text is set again so the empty terminal
     * appears.
     */
    public final TextView textNotifications;
    public final TextView headerText;
    public final TextView statusText;

    public NotificationsBinding(ConstraintLayout rootView, Button clearButton, Button applyBaudButton,
            ImageButton sendButton, CheckBox clearCheck, CheckBox newlineCheck, CheckBox sendCheck,
            CheckBox timestampCheck, EditText customBaudInput, EditText inputText, RadioGroup formatGroup,
            RadioButton radioHex, RadioButton radioAscii, ScrollView scrollView, Spinner baudSpinner,
            TextView textNotifications, TextView headerText, TextView statusText) {
        this.rootView = rootView;
        this.clearButton = clearButton;
        this.applyBaudButton = applyBaudButton;
        this.sendButton = sendButton;
        this.clearCheck = clearCheck;
        this.newlineCheck = newlineCheck;
        this.sendCheck = sendCheck;
        this.timestampCheck = timestampCheck;
        this.customBaudInput = customBaudInput;
        this.inputText = inputText;
        this.formatGroup = formatGroup;
        this.radioHex = radioHex;
        this.radioAscii = radioAscii;
        this.scrollView = scrollView;
        this.baudSpinner = baudSpinner;
        this.textNotifications = textNotifications;
        this.headerText = headerText;
        this.statusText = statusText;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
