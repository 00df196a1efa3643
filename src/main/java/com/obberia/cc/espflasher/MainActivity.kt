/*
 * Hosts the app's three bottom-navigation screens and prepares the flashing tool before they use
 * it. When toolReady is still false after ToolUtils.checkTool(), it unpacks the bundled esp32tool
 * binary and the zipped targets into the files folder, marks the binary executable and runs it
 * with -h. The tool is accepted only if that output contains its banner; otherwise a blocking
 * dialog closes the activity. A broadcast receiver reports USB attach and detach with a toast and
 * a home-screen device refresh, and passes the answer to a USB permission request on to whichever
 * requester is waiting. The options menu starts and stops log capture into one of two log files,
 * and it shares both files merged into one.
 */
package com.obberia.cc.espflasher

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.obberia.cc.espflasher.databinding.ActivityMainBinding
import com.obberia.cc.espflasher.ui.home.HomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import model.DeviceEntry

import app.usb.UsbPermissionRequester

import app.cysario.FileLogWriter
import app.cysario.RootDir

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate. Its isWriting flag decides which of the Start and Stop log items is
     * shown.
     */
    var logManager: FileLogWriter? = null
    /**
     * Holds the last toast, so each new broadcast cancels it first and toasts never queue up.
     */
    var toast: Toast? = null
    /**
     * Set by whoever asked for USB permission. The receiver calls it once with the result and then
     * clears it, so a later permission broadcast reaches no one.
     */
    var permissionCallback: UsbPermissionRequester? = null
    /**
     * Kept from onCreateOptionsMenu so the item handlers can flip the Start and Stop log items.
     */
    var optionsMenu: Menu? = null

    /**
     * The permission broadcast must carry exactly this action to pass the receiver's filter and
     * reach the branch below.
     */
    val usbPermissionAction = "com.hoho.android.usbserial.GRANT_USB"
    val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            toast?.cancel()
            val action: String? = intent.action
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                toast = Toast.makeText(context, getString(R.string.usb_detached), Toast.LENGTH_SHORT)
                toast?.show()
                refreshHomeFragment()
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                toast = Toast.makeText(context, getString(R.string.usb_attached), Toast.LENGTH_SHORT)
                toast?.show()
                refreshHomeFragment()
            }
            if (usbPermissionAction == action) {
                // A missing extra counts as denied.
                val usbPermission : Boolean = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                Log.d("MainActivity", "usbPermission: $usbPermission")
                permissionCallback?.toggleConnection(usbPermission)
                permissionCallback = null
            }
        }
    }
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Process-wide state shared with the other screens. It outlives this activity, so a recreation
     * keeps the chosen files, the serial settings and the tool check result.
     */
    companion object {
        /**
         * This file sets it only after the tool passes its -h check; while it is false, every
         * onCreate unpacks and checks the tool again.
         */
        var toolReady = false
        var retryCount = 0
        /**
         * Rebuilt by FileChooseActivity.finish from its rows; each entry holds the name, size and
         * flash address of a chosen file.
         */
        val fileInfoList = ArrayList<DeviceEntry>()
        var resetMode = "auto"
        var baudRate = "115200"
        var resetBefore = "keep"
        var resetAfter = "keep"
        var connectMode = "detect"
        var flashMode = ""
        var flashFreq = ""
        var flashSize = ""
        @JvmField var currentFragment = 0
        // 1 while a tool command runs (device data goes to its TCP client), 2 for the terminal.
        @Volatile @JvmField var dataMode = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        logManager = FileLogWriter(this)

        val navView: BottomNavigationView = binding.navView
        val navController = findNavController(R.id.nav_host_fragment_activity_main)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(R.id.navigation_home, R.id.navigation_monitor, R.id.navigation_config)
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        val intentFilter = IntentFilter()
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(usbPermissionAction)
        // Stays registered for the whole activity life and is unregistered in onDestroy.
        registerReceiver(usbReceiver, intentFilter) // Register the broadcast receiver

        sharedPreferences = getSharedPreferences("esp_config", MODE_PRIVATE)

        ToolUtils.checkTool()
        var lastErr = ""
        if (!toolReady) {
            // Set before any of the RootDir calls below.
            RootDir.root = filesDir
            extractAssets(this, "esp32tool", "esp32tool")
            extractAssets(this, "targets", "targets.zip")
            val zipFilePath = File(filesDir, "targets.zip").path
            val destinationDirectory = filesDir.path
            val destDir = File(destinationDirectory)
            if (!destDir.exists()) {
                destDir.mkdirs()
            }

            // Each entry is written under filesDir by its own name, and directories are created as
            // they appear. RootDir.writeFile reads from the open zip stream, which yields only the
            // current entry's bytes before reporting its end.
            ZipInputStream(FileInputStream(zipFilePath)).use {
                var entry: ZipEntry? = it.nextEntry
                while (entry != null) {
                    val entryPath = "$destinationDirectory${File.separator}${entry.name}"
                    if (!entry.isDirectory) {
                        RootDir.writeFile(it, entryPath)
                    } else {
                        File(entryPath).mkdirs()
                    }
                    it.closeEntry()
                    entry = it.nextEntry
                }
            }

            // A file written from a stream is not executable, so the execute bit is set before the
            // tool is run.
            val res = RootDir.runShell("chmod", listOf("+x", "esp32tool"))
            Log.d("MainActivity", "chmod res = ${res.stdout}, ${res.stderr}, ${res.exitCode}")
            val res2 = RootDir.runShell("./esp32tool", listOf("-h"))
            val stdout = res2.stdout
            val stderr = res2.stderr
            val exitCode = res2.exitCode
            Log.d("MainActivity", "esp32tool: $stdout, $stderr, $exitCode")
            // The banner is the only pass test: the exit code and stderr are shown but not
            // checked, so a run that prints the banner counts as ready whatever its exit code.
            if (!stdout.contains("Espressif chips ROM Bootloader Utility")) {
                lastErr = "stdout:$stdout, stderr:$stderr, exitCode:$exitCode"
                // Not cancellable, so the only way out is OK, which closes the activity.
                AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(
                        "esp32tool not found, please check your environment: " +
                                "stdout:${stdout}, stderr:$stderr, exitCode:$exitCode"
                    )
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, which ->
                        finish()
                    }
                    .create()
                    .show()
            }
            Thread {
                runOnUiThread {
                    Log.d("MainActivity", "lastErr: $lastErr")
                }
            }.start()
            // lastErr is set only on the failure branch above, so an empty value means the check
            // passed. A failure leaves toolReady false, and the next onCreate tries again.
            if (lastErr.isEmpty()) {
                toolReady = true
            }
        }
    }

    /**
     * Sets the Start and Stop log visibility from isWriting each time the menu is built, so a
     * rebuilt menu matches the capture state.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        optionsMenu = menu
        if (logManager?.isWriting == true) {
            menu?.findItem(R.id.action_start_log)?.isVisible = false
            optionsMenu?.findItem(R.id.action_stop_log)?.isVisible = true
        } else {
            menu?.findItem(R.id.action_start_log)?.isVisible = true
            optionsMenu?.findItem(R.id.action_stop_log)?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        unregisterReceiver(usbReceiver) // Unregister the broadcast receiver
        // Log capture ends with the activity, as Stop log ends it, so a recreated one starts none twice.
        logManager?.run { isWriting = false; writer?.close(); writer = null }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
        }
        super.onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_start_log -> {
                val logWriter = logManager
                // A second Start while writing opens nothing new, but the menu items below are
                // flipped either way.
                if (logWriter != null && !logWriter.isWriting) {
                    logWriter.isWriting = true
                    val context = logWriter.context
                    val file1 = File(context.filesDir, "logcat.log.1")
                    val file2 = File(context.filesDir, "logcat.log.2")
                    val path1 = file1.path
                    val path2 = file2.path
                    // FileLogWriter.pickLogPath chooses which of the two files takes this session,
                    // and logIndex records the choice as 1 or 2.
                    if (FileLogWriter.pickLogPath(path1, path2) == path1) {
                        logWriter.logFile = file1
                        logWriter.logIndex = 1
                        Log.d("LogManager", "getLoggerWriter: $path1")
                    } else {
                        logWriter.logFile = file2
                        logWriter.logIndex = 2
                        Log.d("LogManager", "getLoggerWriter: $path2")
                    }
                    // Opened in append mode, so the chosen file keeps its earlier lines.
                    // collectLogs runs on its own thread, off the UI thread.
                    logWriter.writer = BufferedWriter(FileWriter(logWriter.logFile, true))
                    Thread { logWriter.collectLogs() }.start()
                }
                // 隐藏开始日志按钮，显示结束日志按钮
                optionsMenu?.findItem(R.id.action_start_log)?.isVisible = false
                optionsMenu?.findItem(R.id.action_stop_log)?.isVisible = true
            }
            R.id.action_stop_log -> {
                val logWriter = logManager
                // The writer is set to null after closing, so a later Start opens a fresh one
                // instead of reusing a closed stream.
                if (logWriter != null && logWriter.isWriting) {
                    logWriter.isWriting = false
                    logWriter.writer?.close()
                    logWriter.writer = null
                }
                // 隐藏结束日志按钮，显示开始日志按钮
                optionsMenu?.findItem(R.id.action_start_log)?.isVisible = true
                optionsMenu?.findItem(R.id.action_stop_log)?.isVisible = false
            }
            R.id.action_log_file -> {
                val logWriter = logManager
                if (logWriter != null) {
                    val logFile = File(logWriter.context.filesDir, "logcat.log")
                    // The merge runs under the writer's lock, so it cannot interleave with other
                    // code holding the same lock.
                    synchronized(logWriter.lock) {
                        val file1 = File(logWriter.context.filesDir, "logcat.log.1")
                        val file2 = File(logWriter.context.filesDir, "logcat.log.2")
                        val path1 = file1.path
                        val path2 = file2.path
                        // Both rotated logs are merged into one file, the picked one first
                        val files = if (FileLogWriter.pickLogPath(path1, path2) == path1) {
                            listOf(file1, file2)
                        } else {
                            listOf(file2, file1)
                        }
                        // logcat.log is truncated and rewritten on every share, and a missing part
                        // is skipped, so with neither file present an empty file is shared. Data
                        // is copied in 102400-byte blocks until read returns -1.
                        FileOutputStream(logFile).use { output ->
                            val buffer = ByteArray(102400)
                            for (file in files) {
                                if (!file.exists()) continue
                                FileInputStream(file).use { input ->
                                    while (true) {
                                        val read = input.read(buffer)
                                        if (read == -1) break
                                        output.write(buffer, 0, read)
                                    }
                                }
                            }
                        }
                    }
                    // The authority is the package name plus .provider. It must match a
                    // FileProvider declared for the app, or getUriForFile throws.
                    val uri = FileProvider.getUriForFile(
                        logWriter.context,
                        logWriter.context.applicationContext.packageName + ".provider",
                        logFile
                    )
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        logWriter.context.applicationContext.packageName + ".log"
                    )
                    intent.type = "text/plain"
                    // The read grant lets the app picked in the chooser open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    logWriter.context.startActivity(Intent.createChooser(intent, "Share Log File"))
                }
            }
        }
        // Every item, handled above or not, also goes to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reaches the home screen only while it is among the nav host's current fragments; otherwise
     * the call does nothing.
     */
    fun refreshHomeFragment() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment
        val homeFragment = navHostFragment.childFragmentManager.fragments.find { it is HomeFragment } as? HomeFragment
        homeFragment?.refreshDevices()
    }

}
