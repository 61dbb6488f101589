package com.mitetia.carlauncher.data

/**
 * Snapshot of a Bluetooth device for UI display.
 * [address] is the MAC.
 */
data class BtDeviceInfo(
    val address: String,
    val name: String,
    val isPaired: Boolean = false,
    val isConnected: Boolean = false,
    /** RSSI in dBm. */
    val rssi: Short = 0,
)
