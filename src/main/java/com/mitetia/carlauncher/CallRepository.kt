package com.mitetia.carlauncher

import android.telecom.Call
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared in-process state for the active phone call. Written by
 * [com.mitetia.carlauncher.bluetooth.CallStateReceiver].
 */
object CallRepository {
    /**
     * IDLE clears callerNumber and callerName; RINGING sets both before callState, so collectors
     * see caller data matching the state.
     */
    val callState      = MutableStateFlow(CallState.IDLE)
    val callerNumber   = MutableStateFlow<String?>(null)

    /** Contact display name, resolved from ContactsContract; null if not a saved contact. */
    val callerName     = MutableStateFlow<String?>(null)

    /**
     * Android Telecom [Call] object for the active call, if any.
     */
    var activeCall: Call? = null
}
