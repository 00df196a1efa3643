/*
 * The value must be a CharSequence or null, or the cast throws ClassCastException.
 */
package display

import android.widget.TextView

/** Shows each value it gets as the text view's text. */
class TextViewUpdater(val textView: TextView) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        textView.text = value as CharSequence?
    }
}
