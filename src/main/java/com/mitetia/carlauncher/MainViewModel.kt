/*
 * Backs the launcher's screens by exposing Bluetooth, call, media, contact, call-log and dialer
 * state as read-only flows and turning UI actions into platform calls. Shared state lives in the
 * BtRepository, CallRepository and MediaRepository singletons, which this class re-exposes and
 * partly writes. Bluetooth connection status comes from headset and A2DP profile proxies obtained
 * asynchronously, and each proxy arrival recomputes the connected set and then the paired list.
 * Contacts and the call log are read from content providers on the IO dispatcher only when their
 * load methods are called. A coroutine polls the notification listener every 1.5 s for the
 * lifetime of the view model.
 */
package com.mitetia.carlauncher

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Settings
import android.view.KeyEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mitetia.carlauncher.bluetooth.MediaNotificationListener
import com.mitetia.carlauncher.call.CarInCallService
import com.mitetia.carlauncher.data.BtDeviceInfo
import com.mitetia.carlauncher.data.CallLogEntry
import com.mitetia.carlauncher.data.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A getter, so each use fetches the Application again rather than holding a stored reference.
     */
    private val ctx get() = getApplication<Application>()
    /**
     * Null on hardware without Bluetooth, which is why every adapter use below goes through a safe
     * call and falls back to doing nothing or to an empty list.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // ── Calls ────────────────────────────────────────────────────────────────
    val callState     = CallRepository.callState.asStateFlow()
    val callerNumber  = CallRepository.callerNumber.asStateFlow()
    val callerName    = CallRepository.callerName.asStateFlow()

    // ── Bluetooth ────────────────────────────────────────────────────────────
    val connectedAddresses = BtRepository.connectedAddresses.asStateFlow()
    val isScanning         = BtRepository.isScanning.asStateFlow()
    val discoveredDevices  = BtRepository.discoveredDevices.asStateFlow()

    // ── Media ────────────────────────────────────────────────────────────────
    val nowPlaying = MediaRepository.nowPlaying.asStateFlow()
    val isPlaying  = MediaRepository.isPlaying.asStateFlow()

    // ── Paired devices ───────────────────────────────────────────────────────
    private val _pairedDevices = MutableStateFlow<List<BtDeviceInfo>>(emptyList())
    val pairedDevices = _pairedDevices.asStateFlow()

    // ── Contacts ─────────────────────────────────────────────────────────────
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts = _contacts.asStateFlow()

    // ── Call log ─────────────────────────────────────────────────────────────
    private val _callLog = MutableStateFlow<List<CallLogEntry>>(emptyList())
    val callLog = _callLog.asStateFlow()

    // ── Dialer ───────────────────────────────────────────────────────────────
    private val _dialNumber = MutableStateFlow("")
    val dialNumber = _dialNumber.asStateFlow()

    // ── Notification listener enabled check ──────────────────────────────────
    private val _notifListenerEnabled = MutableStateFlow(false)
    val notifListenerEnabled = _notifListenerEnabled.asStateFlow()

    // ── BluetoothProfile proxies ─────────────────────────────────────────────
    private var headsetProxy: BluetoothHeadset? = null
    /**
     * Set only by the service listener once the platform binds the profile, and cleared when it
     * unbinds. While null, connect, disconnect and the connected-set update silently skip that
     * profile.
     */
    private var a2dpProxy: BluetoothA2dp?       = null

    init {
        connectProxies()
        // At this point the proxies have usually not arrived, so connected flags are all false.
        // The list is rebuilt again when each proxy connects.
        refreshPairedDevices()
        observeBondedRefresh()
        startMediaPolling()
    }

    // ════════════════════════════════════════════════════════════════════════
    //  BT proxy connections
    // ════════════════════════════════════════════════════════════════════════
    private fun connectProxies() {
        // A fresh listener per call. Both profiles share it, and the profile id picks which field
        // to fill.
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                when (profile) {
                    BluetoothProfile.HEADSET -> { headsetProxy = proxy as BluetoothHeadset; updateConnectedFromProxies() }
                    BluetoothProfile.A2DP    -> { a2dpProxy    = proxy as BluetoothA2dp;    updateConnectedFromProxies() }
                }
            }
            override fun onServiceDisconnected(profile: Int) {
                when (profile) {
                    BluetoothProfile.HEADSET -> headsetProxy = null
                    BluetoothProfile.A2DP    -> a2dpProxy    = null
                }
            }
        }
        // Only missing proxies are requested, so calling this again from updatePermissionState
        // does not rebind a profile that is already held.
        if (headsetProxy == null) adapter?.getProfileProxy(ctx, listener, BluetoothProfile.HEADSET)
        if (a2dpProxy == null)    adapter?.getProfileProxy(ctx, listener, BluetoothProfile.A2DP)
    }

    /** Before Android 12 the Bluetooth permission is granted at install. */
    private fun hasBtPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** Opens this app's settings page, where the Bluetooth permission is granted, while it is missing. */
    fun addPermission() {
        if (hasBtPermission()) return
        ctx.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Once the Bluetooth permission is granted, asks again for the proxies that are not connected. */
    fun updatePermissionState() {
        if (hasBtPermission()) connectProxies()
    }

    /**
     * Takes the union of devices connected on either profile. A headset linked for both calls and
     * audio appears once because a set is used. Then it rebuilds the paired list so its
     * isConnected flags match.
     */
    private fun updateConnectedFromProxies() {
        val connected = mutableSetOf<String>()
        headsetProxy?.connectedDevices?.forEach { connected.add(it.address) }
        a2dpProxy?.connectedDevices?.forEach    { connected.add(it.address) }
        BtRepository.connectedAddresses.value = connected
        refreshPairedDevices()
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Paired devices
    // ════════════════════════════════════════════════════════════════════════
    fun refreshPairedDevices() {
        // Reads the connected set written by updateConnectedFromProxies, so the flags are only as
        // current as the last proxy update.
        val connected = BtRepository.connectedAddresses.value
        // Connected devices sort first, then by name. For example, connected "Zed" and unconnected
        // "Alpha" give [Zed, Alpha]. A null name, or a SecurityException when the name is read
        // without permission, falls back to the address.
        _pairedDevices.value = adapter?.bondedDevices?.map {
            BtDeviceInfo(
                address     = it.address,
                name        = try { it.name ?: it.address } catch (e: SecurityException) { it.address },
                isPaired    = true,
                isConnected = connected.contains(it.address)
            )
        }?.sortedWith(compareByDescending<BtDeviceInfo> { it.isConnected }.thenBy { it.name }) ?: emptyList()
    }

    /**
     * Each emission re-reads the bonded list. The collector runs until viewModelScope is
     * cancelled.
     */
    private fun observeBondedRefresh() {
        viewModelScope.launch { BtRepository.bondedRefresh.collect { refreshPairedDevices() } }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  BT scan / pair / connect
    // ════════════════════════════════════════════════════════════════════════
    fun startScan() {
        // Clears old results before discovery starts, so the list shows only devices found in this
        // scan.
        BtRepository.discoveredDevices.value = emptyList()
        BtRepository.isScanning.value = true
        adapter?.startDiscovery()
    }

    fun stopScan() {
        adapter?.cancelDiscovery()
        BtRepository.isScanning.value = false
    }

    fun pairDevice(address: String) {
        // Starts bonding asynchronously. Completion is not awaited here, and the paired list
        // changes only on a later refresh.
        adapter?.getRemoteDevice(address)?.createBond()
    }

    fun unpairDevice(info: BtDeviceInfo) {
        try {
            val device = adapter?.getRemoteDevice(info.address) ?: return
            // removeBond is looked up by name at run time. Any failure, including a missing method
            // or a denied call, is swallowed, so the refresh below still runs.
            device.javaClass.getMethod("removeBond").invoke(device)
        } catch (_: Exception) {}
        // Re-reads the bonded list 500 ms later instead of at once, since the removal request
        // returns before the bond state changes.
        viewModelScope.launch { delay(500); refreshPairedDevices() }
    }

    fun connectDevice(info: BtDeviceInfo) {
        val device = adapter?.getRemoteDevice(info.address) ?: return
        try {
            // Each profile is tried on its own with a reflected connect(BluetoothDevice). If one
            // throws, the other is still attempted. A null proxy skips that profile.
            headsetProxy?.javaClass?.getMethod("connect", BluetoothDevice::class.java)
                ?.invoke(headsetProxy, device)
        } catch (_: Exception) {}
        try {
            a2dpProxy?.javaClass?.getMethod("connect", BluetoothDevice::class.java)
                ?.invoke(a2dpProxy, device)
        } catch (_: Exception) {}
    }

    fun disconnectDevice(info: BtDeviceInfo) {
        val device = adapter?.getRemoteDevice(info.address) ?: return
        try {
            headsetProxy?.javaClass?.getMethod("disconnect", BluetoothDevice::class.java)
                ?.invoke(headsetProxy, device)
        } catch (_: Exception) {}
        try {
            a2dpProxy?.javaClass?.getMethod("disconnect", BluetoothDevice::class.java)
                ?.invoke(a2dpProxy, device)
        } catch (_: Exception) {}
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Calls
    // ════════════════════════════════════════════════════════════════════════
    fun answerCall() {
        CarInCallService.answer()
        // Fallback: headset hook key
        if (CallRepository.activeCall == null) {
            // When CallRepository has no active call after the service attempt, a headset-hook
            // press (down then up) is sent as a media key instead.
            audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
            audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_HEADSETHOOK))
        }
    }

    fun hangUp() {
        CarInCallService.hangUp()
        // Same fallback as answerCall. The hook key press is sent only while CallRepository
        // reports no active call.
        if (CallRepository.activeCall == null) {
            audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
            audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_HEADSETHOOK))
        }
    }

    // ── Dialer ────────────────────────────────────────────────────────────────
    fun dialPress(c: Char)    { _dialNumber.value += c }
    /**
     * Removes one character, so "123" becomes "12". An empty number is left unchanged.
     */
    fun dialBackspace()       { if (_dialNumber.value.isNotEmpty()) _dialNumber.value = _dialNumber.value.dropLast(1) }
    fun dialClear()           { _dialNumber.value = "" }
    /**
     * Defaults to the dialer's current text. A blank number starts nothing, and the dialer text is
     * not cleared after the call is placed.
     */
    fun placeCall(number: String = _dialNumber.value) {
        if (number.isBlank()) return
        // ACTION_CALL places the call directly rather than opening a dialer, and it needs the
        // CALL_PHONE permission. NEW_TASK is required because the start comes from the Application
        // context.
        ctx.startActivity(
            Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Contacts
    // ════════════════════════════════════════════════════════════════════════
    fun loadContacts() {
        // The query runs off the main thread. Setting a StateFlow value from a background thread
        // is allowed.
        viewModelScope.launch(Dispatchers.IO) {
            _contacts.value = queryContacts()
        }
    }

    private fun queryContacts(): List<Contact> {
        // One phone row per number, grouped by contact id. mutableMapOf keeps insertion order, so
        // the result keeps the provider's case-insensitive name order.
        val contacts = mutableMapOf<Long, Pair<String, MutableList<String>>>()
        val cursor = ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC"
        )
        cursor?.use { c ->
            val idCol   = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameCol = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numCol  = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (c.moveToNext()) {
                val id   = c.getLong(idCol)
                val name = c.getString(nameCol) ?: ""
                val num  = c.getString(numCol) ?: ""
                // The first row seen sets the contact's name, and later rows only append numbers.
                // Rows (7,"Ann","111") and (7,"Ann","222") yield Contact(7, "Ann", ["111","222"]).
                // Duplicate numbers are kept, and null names or numbers become "".
                contacts.getOrPut(id) { Pair(name, mutableListOf()) }.second.add(num)
            }
        }
        return contacts.map { (id, p) -> Contact(id, p.first, p.second) }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Call log
    // ════════════════════════════════════════════════════════════════════════
    fun loadCallLog() {
        viewModelScope.launch(Dispatchers.IO) {
            _callLog.value = queryCallLog()
        }
    }

    private fun queryCallLog(): List<CallLogEntry> {
        val log = mutableListOf<CallLogEntry>()
        // At most 100 entries, newest first, through the provider's limit parameter.
        val cursor = ctx.contentResolver.query(
            CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "100").build(),
            arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
            ),
            null, null,
            CallLog.Calls.DATE + " DESC"
        )
        cursor?.use { c ->
            while (c.moveToNext()) {
                // Column indexes are resolved again for each row. CACHED_NAME may stay null when
                // the caller was not matched to a contact, while a null number becomes "".
                log.add(CallLogEntry(
                    id       = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls._ID)),
                    name     = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)),
                    number   = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) ?: "",
                    type     = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)),
                    date     = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE)),
                    duration = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DURATION))
                ))
            }
        }
        return log
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Media polling
    // ════════════════════════════════════════════════════════════════════════
    private fun startMediaPolling() {
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled in onCleared. The enabled flag is refreshed
            // every 1500 ms, so revoking or granting listener access shows up within one tick.
            // Now-playing data is pulled only while access is enabled.
            while (true) {
                _notifListenerEnabled.value = MediaNotificationListener.isEnabled()
                if (MediaNotificationListener.isEnabled()) {
                    MediaNotificationListener.refreshNowPlaying()
                }
                delay(1500)
            }
        }
    }

    fun playPause() = mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    fun skipNext()  = mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
    fun skipPrev()  = mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)

    /**
     * A down event followed by an up event forms one key press, which is sent to whichever session
     * handles media keys.
     */
    private fun mediaKey(code: Int) {
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP,   code))
    }

    fun openNotifListenerSettings() {
        ctx.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Stops any running discovery and releases both profile proxies before the scope is cancelled,
     * which also ends the media polling and bonded-refresh collection.
     */
    override fun onCleared() {
        stopScan()
        adapter?.closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy)
        adapter?.closeProfileProxy(BluetoothProfile.A2DP,    a2dpProxy)
        super.onCleared()
    }
}
