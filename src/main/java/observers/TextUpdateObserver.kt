/*
 * Lets a plain function such as TextViewUpdater observe LiveData, passing each value through
 * unchanged.
 */
package observers

import androidx.lifecycle.Observer

/** Hands each new value to the function. */
class TextUpdateObserver(val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)
}
