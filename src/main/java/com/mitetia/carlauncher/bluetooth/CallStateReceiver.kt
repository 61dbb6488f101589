/*
 * Maps phone-state broadcasts onto CallRepository. Ringing stores the incoming number and a
 * contact name looked up in the contacts provider; off-hook marks the call active; idle resets the
 * state and clears both caller fields. Number and name are written before the state changes to
 * RINGING, so a collector that reacts to the state already finds them set. The contact query runs
 * synchronously inside onReceive.
 */
package com.mitetia.carlauncher.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import com.mitetia.carlauncher.CallRepository
import com.mitetia.carlauncher.CallState

/**
 * Receives PHONE_STATE broadcasts and writes to [CallRepository].
 */
class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        // The number extra can be null, for example on OFFHOOK or IDLE broadcasts.
        val number   = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

        // A null or unknown state string matches no branch and leaves the repository untouched.
        when (stateStr) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                CallRepository.callerNumber.value = number
                // Resolve contact display name for the incoming number (best-effort).
                CallRepository.callerName.value = number?.let { resolveContactName(context, it) }
                CallRepository.callState.value    = CallState.RINGING
            }
            // Number and name are left as they are, so a call answered after ringing keeps its
            // caller details.
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                CallRepository.callState.value = CallState.ACTIVE
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                CallRepository.callState.value  = CallState.IDLE
                CallRepository.callerNumber.value = null
                CallRepository.callerName.value   = null
            }
        }
    }

    /**
     * Queries [ContactsContract.PhoneLookup] to resolve [number] to a saved contact name.
     * Returns null if the number is not in contacts or if the query fails.
     */
    private fun resolveContactName(ctx: Context, number: String): String? {
        // Uri.encode escapes the number into one path segment: "+1 555" becomes "%2B1%20555".
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )
        // Any failure, such as a SecurityException without contacts permission, yields null
        // instead of a name.
        return try {
            // A null cursor gives null through the safe call; use closes the cursor, and only the
            // first matching row is read, whose column 0 is DISPLAY_NAME, the only projected
            // column.
            ctx.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (_: Exception) { null }
    }
}
