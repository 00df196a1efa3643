/*
 * checkTool only ever clears MainActivity.toolReady, when the esp32tool file under RootDir.root is
 * missing or not executable. extractAssets copies an asset into the files folder, and use closes
 * the asset stream even if the write fails.
 */
package com.obberia.cc.espflasher

import android.content.Context
import app.cysario.RootDir
import java.io.File

object ToolUtils {
    /** Forgets an earlier setup when the extracted tool is no longer in the files folder. */
    fun checkTool() {
        if (!File(RootDir.root, "esp32tool").canExecute()) {
            MainActivity.toolReady = false
        }
    }
}

/** Copies the asset into the files folder under the given name. */
fun extractAssets(context: Context, asset: String, file: String) {
    context.assets.open(asset).use { RootDir.writeFile(it, File(context.filesDir, file).path) }
}
