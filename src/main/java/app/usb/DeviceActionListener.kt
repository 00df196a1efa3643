package app.usb

import com.obberia.cc.espflasher.ui.home.HomeFragment

/** Carries the Home screen to the device rows' click handlers. */
class DeviceActionListener(val fragment: HomeFragment)
