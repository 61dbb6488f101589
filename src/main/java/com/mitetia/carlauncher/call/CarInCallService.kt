/*
 * Mirrors the system's telecom calls into the shared CallRepository. Each added call becomes the
 * tracked call, and its number and state are published. A per-call callback keeps the state in
 * step until the call disconnects. onCallRemoved clears the repository only for the tracked call.
 * The companion's answer and hangUp act on whichever call is tracked, and do nothing when none is.
 */
package com.mitetia.carlauncher.call

import android.telecom.Call
import android.telecom.InCallService
import android.telecom.VideoProfile
import com.mitetia.carlauncher.CallRepository
import com.mitetia.carlauncher.CallState

class CarInCallService : InCallService() {

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        CallRepository.activeCall = call

        // The number is the handle's scheme-specific part, so "tel:555" gives "555"; it is null
        // when details or handle is missing.
        val number = call.details?.handle?.schemeSpecificPart
        CallRepository.callerNumber.value = number

        // Any other state, such as holding, leaves callState unchanged.
        when (call.state) {
            Call.STATE_ACTIVE, Call.STATE_DIALING -> CallRepository.callState.value = CallState.ACTIVE
            Call.STATE_RINGING -> CallRepository.callState.value = CallState.RINGING
        }

        // Every added call keeps its own callback, so an untracked call turning active still sets
        // ACTIVE.
        call.registerCallback(object : Call.Callback() {
            override fun onStateChanged(c: Call, state: Int) {
                when (state) {
                    Call.STATE_ACTIVE, Call.STATE_DIALING -> {
                        CallRepository.callState.value = CallState.ACTIVE
                    }
                    // Reset when the tracked call disconnects; an older call ending leaves the
                    // waiting one tracked. onCallRemoved then finds the call untracked and does
                    // nothing more.
                    Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> if (CallRepository.activeCall == c) {
                        CallRepository.callState.value = CallState.IDLE
                        CallRepository.activeCall = null
                        CallRepository.callerNumber.value = null
                        CallRepository.callerName.value = null
                    }
                }
            }
        })
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        if (CallRepository.activeCall == call) {
            CallRepository.activeCall = null
            CallRepository.callState.value = CallState.IDLE
            CallRepository.callerNumber.value = null
            CallRepository.callerName.value = null
        }
    }

    companion object {
        fun answer() {
            CallRepository.activeCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
        }

        fun hangUp() {
            val call = CallRepository.activeCall ?: return
            // A ringing call is rejected with no text reply; any other state is disconnected.
            if (call.state == Call.STATE_RINGING) call.reject(false, null)
            else call.disconnect()
        }
    }
}
