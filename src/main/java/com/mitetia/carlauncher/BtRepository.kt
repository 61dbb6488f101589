package com.mitetia.carlauncher

import com.mitetia.carlauncher.data.BtDeviceInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared in-process state repository for Bluetooth device data.
 *
 * [com.mitetia.carlauncher.bluetooth.BtStateReceiver] writes here from the main thread.
 */
object BtRepository {

    /** MAC addresses of devices currently connected via HFP / A2DP / ACL. */
    val connectedAddresses = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Devices discovered during the active scan session.
     * Populated by [android.bluetooth.BluetoothDevice.ACTION_FOUND] broadcasts.
     */
    val discoveredDevices = MutableStateFlow<List<BtDeviceInfo>>(emptyList())

    /** True while a [android.bluetooth.BluetoothAdapter.startDiscovery] session is active. */
    val isScanning = MutableStateFlow(false)

    /**
     * Incremented each time a device's pairing (bond) state changes.
     */
    val bondedRefresh = MutableStateFlow(0)
}
