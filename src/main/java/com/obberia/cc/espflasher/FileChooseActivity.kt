/*
 * Lets the user pick one file per row of the layout's file list and give each a flash address,
 * then hands the filled rows to MainActivity's shared list and to preferences when the screen
 * closes. onCreate builds one FileRow per child of the list, and each row's button opens the
 * system document picker. The picker result fills the row that opened it and copies the file's
 * bytes into the app's files folder. Rows are first loaded from the JSON in preferences and then,
 * after a recreation, overwritten from the instance state.
 */
package com.obberia.cc.espflasher

import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.iterator

import com.obberia.cc.espflasher.databinding.ActivityFileChooseBinding

import java.io.File
import java.util.ArrayList

import model.DeviceEntry
import model.FileRow

import app.cysario.RootDir

import org.json.JSONArray
import org.json.JSONObject

class FileChooseActivity : AppCompatActivity() {
    lateinit var binding: ActivityFileChooseBinding
    /**
     * One entry per child of binding.llFile, in layout order; a row's index equals its button's
     * view id.
     */
    val fileRows = ArrayList<FileRow>()
    lateinit var sharedPreferences: SharedPreferences
    // Row whose button opened the file picker
    var currentIndex = 0

    /**
     * Rebuilds MainActivity.fileInfoList from scratch on each close, skipping rows with no file
     * and using "0" for an empty address, then saves the same entries as JSON under
     * file_info_list_json. Because empty rows are skipped, the saved list has no gaps: a file
     * picked only in the third row is saved first and reloads into the first row.
     */
    override fun finish() {
        MainActivity.fileInfoList.clear()
        val jsonArray = JSONArray()
        for (row in fileRows) {
            if (row.name != "") {
                val deviceEntry = DeviceEntry(
                    row.name,
                    row.size,
                    row.addressEdit.text.toString().ifEmpty { "0" }
                )
                MainActivity.fileInfoList.add(deviceEntry)
                val jsonObj = JSONObject()
                jsonObj.put("name", deviceEntry.name)
                jsonObj.put("size", deviceEntry.size)
                jsonObj.put("address", deviceEntry.address)
                jsonArray.put(jsonObj)
            }
        }
        sharedPreferences.edit {
            putString("file_info_list_json", jsonArray.toString())
        }
        super.finish()
    }

    /** A recreation, such as a rotation, keeps the rows as they stand and the row being picked. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The three arrays run in parallel by row index, and onCreate reads them back by the same
        // index.
        outState.putStringArray("names", Array(fileRows.size) { fileRows[it].name })
        outState.putLongArray("sizes", LongArray(fileRows.size) { fileRows[it].size })
        outState.putStringArray("addresses", Array(fileRows.size) { fileRows[it].addressEdit.text.toString() })
        outState.putInt("current_index", currentIndex)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFileChooseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Registered during onCreate, as the activity result API requires. It runs once per picker
        // result and returns early on a cancelled pick that carries no URI.
        val filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uri = result.data?.data ?: return@registerForActivityResult
            // The result goes to the row stored in currentIndex, so that index must survive a
            // recreation while the picker is open.
            fileRows[currentIndex].run {
                val resolver: ContentResolver = contentResolver
                val cursor = resolver.query(uri, null, null, null, null)
                // With no cursor or no rows, the row keeps its old values and no file is copied.
                if (cursor?.moveToFirst() == true) {
                    val nameIndex =
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    nameView.text = cursor.getString(nameIndex)
                    name = cursor.getString(nameIndex)
                    size = cursor.getLong(sizeIndex)
                    // The flash command reads the file from the files folder under this name.
                    resolver.openInputStream(uri)?.use { RootDir.writeFile(it, File(filesDir, name).path) }
                }
                cursor?.close()
            }
        }

        // Each child must be a ViewGroup whose children 0, 2 and 3 are the name label, address box
        // and pick button, or these casts fail.
        for (file in binding.llFile) {
            file as ViewGroup
            val nameView = file.getChildAt(0) as TextView
            val editView = file.getChildAt(2) as EditText
            val buttonView = file.getChildAt(3) as Button
            // The id is the index this row is about to take, e.g. the third child gets id 2, so
            // the click handler finds its row from the view alone.
            buttonView.id = fileRows.size
            buttonView.setOnClickListener {
                currentIndex = it.id
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                filePickerLauncher.launch(intent)
            }
            fileRows.add(FileRow(nameView, editView, buttonView))
        }
        sharedPreferences = getSharedPreferences("esp_config", MODE_PRIVATE)
        val fileInfoListJsonString =
            sharedPreferences.getString("file_info_list_json", "[]")
        val fileInfoList = JSONArray(fileInfoListJsonString)
        // Entry i fills row i, so the saved list may hold at most as many entries as there are
        // rows.
        for (i in 0 until fileInfoList.length()) {
            val jsonObj = fileInfoList.getJSONObject(i)
            fileRows[i].nameView.text = jsonObj.getString("name")
            fileRows[i].addressEdit.setText(jsonObj.getString("address"))
            fileRows[i].name = jsonObj.getString("name")
            fileRows[i].size = jsonObj.getLong("size")
        }
        // A first launch has no saved state and stops here. A recreation replaces the preference
        // values with the rows as they were left, showing the no_file text for rows without a
        // file.
        val names = savedInstanceState?.getStringArray("names") ?: return
        val addresses = savedInstanceState.getStringArray("addresses")!!
        val sizes = savedInstanceState.getLongArray("sizes")!!
        for (i in names.indices) {
            fileRows[i].nameView.text = names[i].ifEmpty { getString(R.string.no_file) }
            fileRows[i].addressEdit.setText(addresses[i])
            fileRows[i].name = names[i]
            fileRows[i].size = sizes[i]
        }
        currentIndex = savedInstanceState.getInt("current_index")
    }

    companion object {
        const val initialIndex = 0
    }
}
