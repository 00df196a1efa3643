/*
 * name and size start empty and zero, and are set once a file is picked; the views are fixed at
 * construction.
 */
package model

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** The views of one file row and the file it picked. */
class FileRow(val nameView: TextView, val addressEdit: EditText, val button: Button) {
    var name = ""
    var size = 0L
}
