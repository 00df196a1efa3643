/*
 * @JvmField lets Java read terminalOutput as a plain field, as Checks does when it publishes the
 * terminal text.
 */
package terminal

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class TerminalViewModel : ViewModel() {
    @JvmField val terminalOutput = MutableLiveData<CharSequence>()
}
