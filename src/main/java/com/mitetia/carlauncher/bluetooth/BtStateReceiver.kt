/*
 * Turns Bluetooth system broadcasts into updates of the shared flows in BtRepository. Headset and
 * A2DP profile changes and ACL link events all add or remove a device address in the same
 * connected-address set. Discovery results are appended to the discovered list, skipping addresses
 * already in it; the end of discovery clears the scanning flag; any bond change bumps a counter.
 * Each update copies the current value, edits the copy and assigns it back, so the StateFlow
 * receives a new object, and it emits only when that object differs from the old one.
 */
package com.mitetia.carlauncher.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mitetia.carlauncher.BtRepository
import com.mitetia.carlauncher.data.BtDeviceInfo

/**
 * Listens for Bluetooth profile and ACL connection/disconnection broadcasts, discovery
 * results and bond state changes, and updates [BtRepository] accordingly.
 */
class BtStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
            BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                device ?: return
                // A broadcast without the state extra is read as disconnected, so the address is
                // removed.
                val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                val current = BtRepository.connectedAddresses.value.toMutableSet()
                // Intermediate states such as connecting or disconnecting match neither branch;
                // the unchanged copy is still assigned, but since it equals the old set the
                // StateFlow does not emit.
                when (state) {
                    BluetoothProfile.STATE_CONNECTED    -> current.add(device.address)
                    BluetoothProfile.STATE_DISCONNECTED -> current.remove(device.address)
                }
                BtRepository.connectedAddresses.value = current
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                device ?: return
                // An ACL link alone is enough to mark the address connected, even without an HFP
                // or A2DP profile.
                val current = BtRepository.connectedAddresses.value.toMutableSet()
                current.add(device.address)
                BtRepository.connectedAddresses.value = current
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                device ?: return
                // This removes the address whatever profile events reported before, so the last
                // event for an address decides its entry.
                val current = BtRepository.connectedAddresses.value.toMutableSet()
                current.remove(device.address)
                BtRepository.connectedAddresses.value = current
            }

            BluetoothDevice.ACTION_FOUND -> {
                val device: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                device ?: return
                // A missing RSSI extra becomes 0.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0)
                // Reading the name can throw SecurityException when Bluetooth permission is
                // missing; then, as with a null name, the address is shown instead.
                val name = try { device.name ?: device.address } catch (_: SecurityException) { device.address }
                val info = BtDeviceInfo(
                    address = device.address,
                    name    = name,
                    rssi    = rssi,
                )
                val current = BtRepository.discoveredDevices.value.toMutableList()
                // Repeated results for one address are ignored, so the first name and RSSI are
                // kept: a device found at -60 and later at -40 stays at -60.
                if (current.none { it.address == info.address }) {
                    current.add(info)
                    BtRepository.discoveredDevices.value = current
                }
            }

            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                // Only the flag is cleared; the discovered list keeps its entries.
                BtRepository.isScanning.value = false
            }

            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // Increment refresh counter so observers reload the bonded devices.
                BtRepository.bondedRefresh.value = BtRepository.bondedRefresh.value + 1
            }
        }
    }
}
