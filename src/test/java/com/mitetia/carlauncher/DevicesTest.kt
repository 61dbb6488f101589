/*
 * Tests the devices screen and the connection count on the music screen against Robolectric's
 * Bluetooth shadows. Bonded devices, profile proxies and bond results are arranged on the adapter
 * before launch. The tests then either press the screen's buttons and check the shadows'
 * connection and bond states, or send the Bluetooth broadcasts MainActivity registers for and
 * check the text they produce.
 */
package com.mitetia.carlauncher

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import com.mitetia.carlauncher.ui.NavDest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.mitetia.carlauncher.bluetooth.MediaNotificationListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class DevicesTest : AppTest() {
    /**
     * The default adapter is the shadowed one, which the test and the app both reach.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    private fun device(address: String, name: String, bonded: Boolean): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            // The device accepts pairing and unpairing.
            shadowOf(it).setCreatedBond(bonded)
            shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        }

    @Test fun pairedListConnectDisconnectUnpairScanAndPair() {
        val alpha = device("00:11:22:33:44:01", "Alpha", bonded = true)
        val zed = device("00:11:22:33:44:02", "Zed", bonded = true)
        // Both devices are bonded, only Zed is connected on the headset profile and the A2DP proxy
        // has none, so the list should show one Connesso label and one Connetti button.
        shadowOf(adapter).setBondedDevices(setOf(alpha, zed))
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(headset).addConnectedDevice(zed)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))

        launch()
        open(NavDest.DEVICES)
        // Connected devices are listed first, whatever the order of the names.
        assertTrue("the connected device is listed first", top("Zed") < top("Alpha"))
        compose.onNodeWithText("Connesso").assertExists()

        // Connetti appears on Alpha's row only, and connecting goes through the headset proxy.
        compose.onNodeWithText("Connetti").performClick()
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(alpha))
        compose.onNodeWithText("Scollega").performClick()
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(zed))

        val unpairZed = hasClickAction() and hasAnySibling(hasText("Zed")) and
            // The unpair buttons are icon-only: they have a click action but no Text, and each
            // sits beside its device's name.
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        // Zed's row is the first, so its unpair button is the first of them.
        compose.onAllNodes(unpairZed)[0].performClick()
        assertEquals(BluetoothDevice.BOND_NONE, zed.bondState)

        compose.onNodeWithText("Cerca").performClick()
        compose.waitForIdle()
        // Discovery starts on the adapter, and the button switches to its scanning label.
        assertTrue(adapter.isDiscovering)
        compose.onNodeWithText("Scansione...").assertExists()
        val phone = device("00:11:22:33:44:03", "Telefono", bonded = false)
        // device() ties the bond result to the bonded flag, so the unbonded device is set here to
        // accept pairing.
        shadowOf(phone).setCreatedBond(true)
        // The same device found twice must still be listed only once.
        repeat(2) {
            broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        }
        compose.onAllNodesWithText("Telefono").assertCountEquals(1)
        compose.onNodeWithText("Telefono").performClick()
        assertEquals(BluetoothDevice.BOND_BONDED, phone.bondState)

        // When discovery finishes, the search button comes back.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        compose.onNodeWithText("Cerca").assertExists()
    }

    @Test fun theEmptyPairedListSearchesAgainOnceThePermissionIsGranted() {
        // Without the connect permission, the paired list stays empty and searching opens the
        // app's details settings instead.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        launch()
        open(NavDest.DEVICES)
        // This drains the activities started by the launch.
        startedActivities()
        compose.onNodeWithText("Nessun dispositivo accoppiato").assertExists()
        compose.onAllNodesWithText("Cerca")[0].performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedActivities().single().action)

        // After the grant, the same button reads the adapter again: no settings screen opens, the
        // headset proxy is live and the bonded device is listed.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setBondedDevices(setOf(device("00:11:22:33:44:04", "Auto", bonded = true)))
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        compose.onAllNodesWithText("Cerca")[0].performClick()
        compose.waitForIdle()
        assertEquals(emptyList<Intent>(), startedActivities())
        assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET))
        compose.onNodeWithText("Auto").assertExists()
    }

    @Test fun profileAndAclBroadcastsKeepTheConnectedDevicesThatMusicCounts() {
        val phone = device("00:11:22:33:44:05", "Telefono", bonded = true)
        val tablet = device("00:11:22:33:44:06", "Tablet", bonded = true)
        // The listener is created so it exists for the music screen, since the base class clears
        // its instance before each test.
        Robolectric.buildService(MediaNotificationListener::class.java).create()
        launch()
        open(NavDest.MUSIC)
        compose.onNodeWithText("Nessun dispositivo connesso").assertExists()

        fun profile(action: String, device: BluetoothDevice, state: Int) =
            broadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state))
        // The phone connects through a headset profile event and the tablet through an ACL event,
        // and both add to the same set of connected addresses.
        profile(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, phone, BluetoothProfile.STATE_CONNECTED)
        compose.onNodeWithText("A2DP · 1 dispositivo connesso").assertExists()
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, tablet))
        compose.onNodeWithText("A2DP · 2 dispositivi connessi").assertExists()
        // Connecting states leave the set as it is.
        profile(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, tablet, BluetoothProfile.STATE_DISCONNECTING)
        compose.onNodeWithText("A2DP · 2 dispositivi connessi").assertExists()
        // Only disconnect events remove a device. The ACL disconnect drops the tablet, the headset
        // disconnect then empties the set, and the text moves from singular to none.
        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, tablet))
        compose.onNodeWithText("A2DP · 1 dispositivo connesso").assertExists()
        profile(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, phone, BluetoothProfile.STATE_DISCONNECTED)
        compose.onNodeWithText("Nessun dispositivo connesso").assertExists()
    }
}
