package model

/** One file to flash: its name in the files folder, its size and its hex address. */
data class DeviceEntry(val name: String, val size: Long, val address: String)
