/*
 * Hosts the launcher's only window and its Compose UI. onCreate registers one receiver for
 * Bluetooth connection, discovery and bond broadcasts and one for phone-state changes, asks for
 * six runtime permissions on a first start, then sets the content. onDestroy unregisters the same
 * two receivers, so each activity instance owns exactly the pair it registered. The content is a
 * navigation rail that picks one screen, with every screen sharing the one activity-scoped
 * MainViewModel. While the view model's call state is RINGING, an incoming-call overlay is stacked
 * over the rail and the screen.
 */
package com.mitetia.carlauncher

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mitetia.carlauncher.bluetooth.BtStateReceiver
import com.mitetia.carlauncher.bluetooth.CallStateReceiver
import com.mitetia.carlauncher.ui.NavDest
import com.mitetia.carlauncher.ui.call.CallScreen
import com.mitetia.carlauncher.ui.call.IncomingCallOverlay
import com.mitetia.carlauncher.ui.contacts.ContactsScreen
import com.mitetia.carlauncher.ui.devices.DevicesScreen
import com.mitetia.carlauncher.ui.history.HistoryScreen
import com.mitetia.carlauncher.ui.music.MusicScreen
import com.mitetia.carlauncher.ui.theme.CarLauncherTheme

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to the activity, so it outlives rotation and the same
     * instance reaches every screen.
     */
    private val viewModel: MainViewModel by viewModels()
    /**
     * Both receivers are created with each activity instance, registered in onCreate and
     * unregistered in onDestroy, and unregistration needs these same objects.
     */
    private val btReceiver = BtStateReceiver()
    private val callReceiver = CallStateReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Discovery and bond broadcasts reach only receivers registered at run time.
        val btFilter = IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while system broadcasts and
        // the app's own still arrive.
        ContextCompat.registerReceiver(this, btReceiver, btFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(
            this, callReceiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Asked once, not again when the activity is recreated.
        if (savedInstanceState == null) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE,
                ),
                0,
            )
        }
        setContent { CarLauncherTheme { CarLauncherApp(viewModel) } }
    }

    override fun onDestroy() {
        // Every onCreate registers these two objects, so every onDestroy removes them; otherwise a
        // destroyed activity's receivers would stay registered and keep reacting to broadcasts.
        unregisterReceiver(btReceiver)
        unregisterReceiver(callReceiver)
        super.onDestroy()
    }
}

@Composable
private fun CarLauncherApp(viewModel: MainViewModel) {
    // rememberSaveable keeps the chosen screen across recreation, so a rotation stays on the same
    // screen while a fresh start opens the call screen.
    var dest by rememberSaveable { mutableStateOf(NavDest.CALL) }
    val callState by viewModel.callState.collectAsStateWithLifecycle()

    // Surface lays out its children like a Box, so the overlay, composed after the Row, is drawn
    // on top of the rail and the current screen.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Row(Modifier.fillMaxSize()) {
            NavigationRail {
                // The rail shows every NavDest in declaration order. A new entry appears here on
                // its own, but it also needs a branch in the when below to show a screen.
                NavDest.entries.forEach { d ->
                    NavigationRailItem(
                        selected = d == dest,
                        onClick  = { dest = d },
                        icon     = { Icon(d.icon, null) },
                        label    = { Text(d.label) },
                    )
                }
            }
            // weight(1f) gives the screen all the width the rail leaves.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when (dest) {
                    NavDest.CALL     -> CallScreen(viewModel)
                    NavDest.CONTACTS -> ContactsScreen(viewModel)
                    NavDest.HISTORY  -> HistoryScreen(viewModel)
                    NavDest.MUSIC    -> MusicScreen(viewModel)
                    NavDest.DEVICES  -> DevicesScreen(viewModel)
                }
            }
        }
        // Covers every screen while the phone rings.
        if (callState == CallState.RINGING) IncomingCallOverlay(viewModel)
    }
}
