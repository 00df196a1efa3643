/*
 * Hosts the dashboard screen that lists the devices queued in MainActivity.fileInfoList, and its
 * buttons and spinners for the flash tool's settings. onCreateView builds the binding, attaches
 * listeners, creates the dialog and main-thread handler, and restores saved spinner choices into
 * MainActivity's static fields. refreshInfo rebuilds the info text through appendColoredText,
 * which schedules a TargetRunnable after every append. startFlashing disables the controls and
 * runs a ToolCommandRunner on a new thread. The binding exists only between onCreateView and
 * onDestroyView, and every member that dereferences it needs that window.
 */
package com.obberia.cc.espflasher.ui.dashboard

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.cysario.SerialConnection
import app.cysario.TargetRunnable

import com.obberia.cc.espflasher.MainActivity
import com.obberia.cc.espflasher.R

import databinding.FragmentDashboardBinding

import dashboard.ButtonClickListener
import dashboard.DashboardViewModel
import dashboard.SpinnerSelectionListener
import dashboard.ToolCommandRunner

import model.DeviceEntry

class DashboardFragment : Fragment() {

    /**
     * Created in onCreateView as non-cancelable, so the user cannot dismiss it with back or an
     * outside tap.
     */
    lateinit var progressDialog : ProgressDialog

    /**
     * Non-null only while the view exists; every binding!! use outside onCreateView..onDestroyView
     * throws.
     */
    var binding: FragmentDashboardBinding? = null

    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread even if posted
     * from a worker thread.
     */
    lateinit var mainHandler: Handler

    /**
     * Sets MainActivity.currentFragment to 1 and rebuilds the info text so it reflects the current
     * MainActivity.fileInfoList.
     */
    override fun onResume() {
        super.onResume()
        MainActivity.currentFragment = 1
        refreshInfo()
    }

    /**
     * Disabling shows the progress bar and rebuilds the device list; enabling hides the bar and
     * leaves the text unchanged.
     */
    fun setControlsEnabled(enabled: Boolean) {
        binding!!.buttonScan.isEnabled = enabled
        binding!!.buttonAdd.isEnabled = enabled
        binding!!.buttonClear.isEnabled = enabled
        binding!!.buttonErase.isEnabled = enabled
        binding!!.buttonRead.isEnabled = enabled
        binding!!.buttonFlash.isEnabled = enabled
        val visibility = if (enabled) View.INVISIBLE else View.VISIBLE
        binding!!.progressBar.visibility = visibility
        if (!enabled){
            refreshInfo()
        }
    }

    /**
     * Starts from the app name, then appends a green header and one numbered line per device. With
     * two entries, the lines are "1 <name> 0x<address>" and "2 <name> 0x<address>". The address is
     * printed as stored after a literal 0x prefix.
     */
    fun refreshInfo(){
        var infoText = getString(R.string.app_name)
        binding!!.textInfo.text = infoText
        if (MainActivity.fileInfoList.isEmpty()){
            infoText = getString(R.string.no_devices)
            appendColoredText(binding!!.textInfo, "$infoText\n", requireContext().getColor(R.color.green))
        } else {
            infoText = getString(R.string.devices_to_be_flashed)
            appendColoredText(binding!!.textInfo, "$infoText\n", requireContext().getColor(R.color.green))
            var index = 1
            for (device in MainActivity.fileInfoList){
                appendColoredText(binding!!.textInfo, "$index ${device.name} 0x${device.address}\n", requireContext().getColor(R.color.green))
                index ++
            }
        }
    }

    /**
     * Must run on the UI thread, since setControlsEnabled touches views before the worker thread
     * is started with this fragment.
     */
    fun startFlashing(deviceList: List<DeviceEntry>, serialConnection: SerialConnection){
        progressDialog.setTitle("提示")
        progressDialog.setMessage("请稍后...")
        setControlsEnabled(false)
        val t = Thread(ToolCommandRunner(serialConnection, deviceList, this, 4))
        t.start()
    }

    /**
     * Colors only the newly appended range, so earlier colored text keeps its own spans. Each call
     * posts its own delayed TargetRunnable, so one refreshInfo with three devices posts five.
     */
    fun appendColoredText(tv: TextView, text: String, color: Int) {
        val current = tv.text
        // Reuses the existing builder when the text already is one; otherwise copies the current
        // text, spans included, into a new builder.
        val builder = if (current is SpannableStringBuilder) current else SpannableStringBuilder(current)
        val start = builder.length
        builder.append(text)
        val end = builder.length
        builder.setSpan(
            ForegroundColorSpan(color),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv.text = builder
        mainHandler.postDelayed(TargetRunnable(9, this), 200)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val dashboardViewModel = ViewModelProvider(this).get(
            DashboardViewModel::class.java
        )
        binding = FragmentDashboardBinding.inflate(inflater, container, false)
        val textView: TextView = binding!!.textDashboard
        dashboardViewModel.text.observe(viewLifecycleOwner) {
            textView.text = it
        }

        binding!!.buttonScan.setOnClickListener(ButtonClickListener(this, 0))
        binding!!.buttonAdd.setOnClickListener(ButtonClickListener(this, 1))
        binding!!.buttonClear.setOnClickListener(ButtonClickListener(this, 2))
        binding!!.buttonErase.setOnClickListener(ButtonClickListener(this, 3))
        binding!!.buttonFlash.setOnClickListener(ButtonClickListener(this, 4))
        binding!!.buttonRead.setOnClickListener(ButtonClickListener(this, 5))

        progressDialog = ProgressDialog(context)
        progressDialog.setCancelable(false)
        binding!!.progressBar.visibility = View.INVISIBLE
        binding!!.textInfo.text = ""
        mainHandler = Handler(Looper.getMainLooper())

        // Each stored value is an index into the matching string array, so a saved value outside
        // that array's bounds throws here. Missing keys fall back to 0, except the frequency,
        // which falls back to 4.
        val mainActivity = activity as MainActivity
        // Restore the saved spinner positions
        val spinnerSelected = intArrayOf(
            mainActivity.sharedPreferences.getInt(mainActivity.resources.getString(R.string._mode), 0),
            mainActivity.sharedPreferences.getInt(mainActivity.resources.getString(R.string._freq), 4),
            mainActivity.sharedPreferences.getInt(mainActivity.resources.getString(R.string._size), 0),
            mainActivity.sharedPreferences.getInt(mainActivity.resources.getString(R.string._before), 0),
            mainActivity.sharedPreferences.getInt(mainActivity.resources.getString(R.string._after), 0)
        )
        // The static settings are written directly from the restored indexes, so they hold values
        // before the spinners' listener is attached.
        MainActivity.flashMode = mainActivity.resources.getStringArray(R.array.mode_choose)[spinnerSelected[0]]
        MainActivity.flashFreq = mainActivity.resources.getStringArray(R.array.flash_freq_choose)[spinnerSelected[1]]
        MainActivity.flashSize = mainActivity.resources.getStringArray(R.array.flash_size_choose)[spinnerSelected[2]]
        MainActivity.resetBefore = mainActivity.resources.getStringArray(R.array.before_choose)[spinnerSelected[3]]
        MainActivity.resetAfter = mainActivity.resources.getStringArray(R.array.after_choose)[spinnerSelected[4]]
        binding!!.spinnerMode.setSelection(spinnerSelected.get(0))
        binding!!.spinnerFreq.setSelection(spinnerSelected.get(1))
        binding!!.spinnerSize.setSelection(spinnerSelected.get(2))
        binding!!.spinnerBefore.setSelection(spinnerSelected.get(3))
        binding!!.spinnerAfter.setSelection(spinnerSelected.get(4))

        // One listener instance serves all five spinners.
        val onItemSelectedListener = SpinnerSelectionListener(2, this)
        binding!!.spinnerMode.onItemSelectedListener = onItemSelectedListener
        binding!!.spinnerFreq.onItemSelectedListener = onItemSelectedListener
        binding!!.spinnerSize.onItemSelectedListener = onItemSelectedListener
        binding!!.spinnerBefore.onItemSelectedListener = onItemSelectedListener
        binding!!.spinnerAfter.onItemSelectedListener = onItemSelectedListener

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view hierarchy; it is rebuilt on the next
        // onCreateView.
        binding = null
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
