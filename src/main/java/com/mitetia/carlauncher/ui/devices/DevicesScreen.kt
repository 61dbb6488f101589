/*
 * Shows the Bluetooth devices screen as one scrolling list with a paired section and a scan
 * section. It reads four flows from MainViewModel (paired devices, discovered devices, the
 * scanning flag and the connected addresses), and each button sends the user's action back to a
 * view model call. A local showScan flag keeps discovered results hidden until the scan button is
 * first pressed. The private composables below it take only plain values and callbacks and hold no
 * state of their own.
 */
package com.mitetia.carlauncher.ui.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.mitetia.carlauncher.MainViewModel
import com.mitetia.carlauncher.data.BtDeviceInfo

/**
 * Shared palette for the headers and rows; the other greys are written inline where they are used.
 */
private val TextDim = Color(0xFF777777)
private val TextBright = Color(0xFFEEEEEE)
private val Divider = Color(0xFF1A1A1A)
private val BtBlue = Color(0xFF2196F3)

@Composable
fun DevicesScreen(viewModel: MainViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and any
    // new value from these four flows recomposes the list.
    val paired by viewModel.pairedDevices.collectAsStateWithLifecycle()
    val discovered by viewModel.discoveredDevices.collectAsStateWithLifecycle()
    val isScanning by viewModel.isScanning.collectAsStateWithLifecycle()
    val connected by viewModel.connectedAddresses.collectAsStateWithLifecycle()
    // This uses plain remember, not rememberSaveable, so the flag returns to false when the
    // composable leaves composition or the configuration changes. Nothing shown here sets it back
    // to false.
    var showScan by remember { mutableStateOf(false) }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Header paired
        item {
            SectionHeader(title = "DISPOSITIVI ACCOPPIATI") {
                if (paired.isEmpty()) {
                    // The three calls run in this order on every click. The button shows only
                    // while the paired list is empty, so it disappears once a paired device
                    // arrives.
                    TextButton(onClick = { viewModel.addPermission(); viewModel.updatePermissionState(); viewModel.refreshPairedDevices() },
                        contentPadding = PaddingValues(8.dp)) {
                        Text("Cerca", color = BtBlue, fontSize = 11.sp)
                    }
                }
            }
        }

        // A single placeholder row replaces the device rows, so the paired section never looks
        // blank.
        if (paired.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), contentAlignment = Alignment.Center) {
                    Text("Nessun dispositivo accoppiato", color = TextDim, fontSize = 12.sp)
                }
            }
        } else {
            // LazyColumn needs item keys to be unique across all its items, and that includes the
            // discovered rows keyed by the same address below. A stable key keeps each row's
            // identity when the list is reordered.
            items(paired, key = { it.address }) { dev ->
                PairedDeviceRow(
                    device = dev,
                    isConnected = connected.contains(dev.address),
                    onConnect = { viewModel.connectDevice(dev) },
                    onDisconnect = { viewModel.disconnectDevice(dev) },
                    onUnpair = { viewModel.unpairDevice(dev) }
                )
            }
        }

        // Cerca nuovi dispositivi
        item {
            SectionHeader(title = "CERCA NUOVI DISPOSITIVI") {
                // The flag is set before discovery starts, so results appear as they arrive. The
                // button stays active while a scan runs, so each press calls startScan
                // again.
                TextButton(onClick = { showScan = true; viewModel.startScan() },
                    contentPadding = PaddingValues(8.dp)) {
                    // Only the label depends on isScanning. The results below are gated by
                    // showScan, so results stay visible after a scan ends.
                    Text(if (isScanning) "Scansione..." else "Cerca", color = BtBlue, fontSize = 11.sp)
                }
            }
        }

        // While showScan is false, discovered devices are kept out of the list even if the view
        // model already holds some.
        if (showScan) {
            items(discovered, key = { it.address }) { dev ->
                DiscoveredDeviceRow(device = dev, onPair = { viewModel.pairDevice(dev.address) })
            }
        }
    }
}

/**
 * Puts the title on the left and the action slot on the right with SpaceBetween. If the action
 * emits nothing, as the paired header's does when devices exist, only the title shows.
 */
@Composable
private fun SectionHeader(title: String, action: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF080808)).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, color = TextDim, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
        action()
    }
}

/**
 * The isConnected flag controls the background tint, the icon and its colour, the name's font
 * weight, the status text and which action button appears. The unpair button shows in both states.
 */
@Composable
private fun PairedDeviceRow(
    device: BtDeviceInfo,
    isConnected: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onUnpair: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (isConnected) Color(0xFF0A1018) else Color.Transparent)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(42.dp).background(Color(0xFF141414), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(
                if (isConnected) Icons.Filled.BluetoothConnected else Icons.Filled.PhoneAndroid,
                null, Modifier.size(22.dp), tint = if (isConnected) BtBlue else Color(0xFF444444)
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the leftover width, which keeps the buttons against
        // the right edge even when names are long.
        Column(Modifier.weight(1f)) {
            Text(device.name, color = TextBright, fontSize = 14.sp, fontWeight = if (isConnected) FontWeight.Medium else FontWeight.Normal)
            Text(
                if (isConnected) "Connesso" else "Accoppiato",
                color = if (isConnected) BtBlue else TextDim,
                fontSize = 11.sp
            )
        }
        // Exactly one of connect or disconnect is offered, chosen by the current connection state.
        if (isConnected) {
            TextButton(onClick = onDisconnect) {
                Text("Scollega", color = Color(0xFFF87171), fontSize = 11.sp)
            }
        } else {
            TextButton(onClick = onConnect) {
                Text("Connetti", color = BtBlue, fontSize = 11.sp)
            }
        }
        IconButton(onClick = onUnpair, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = TextDim)
        }
    }
}

/**
 * A tap anywhere on the row and a tap on the button both call the same onPair, so the whole row
 * works as the pair action.
 */
@Composable
private fun DiscoveredDeviceRow(device: BtDeviceInfo, onPair: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onPair() }.padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(42.dp).background(Color(0xFF111111), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.BluetoothDisabled, null, Modifier.size(22.dp), tint = Color(0xFF333333))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(device.name, color = Color(0xFFAAAAAA), fontSize = 14.sp)
            // This address is the same value used as the row's list key and passed to pairDevice.
            Text(device.address, color = Color(0xFF444444), fontSize = 10.sp)
        }
        FilledTonalButton(onClick = onPair) {
            Text("Accoppia", fontSize = 11.sp)
        }
    }
}
