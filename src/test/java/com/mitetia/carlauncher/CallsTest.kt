/*
 * Drives calls from start to finish. Phone-state broadcasts put up the ringing overlay and then
 * the in-call screen, each naming the caller from the saved contact. Calls handed to
 * CarInCallService decide whether the buttons press the headset key or send requests to Telecom.
 * The last test leaves the UI aside and checks how the service keeps CallRepository on the newest
 * live call as calls are added, change state and are removed.
 */
package com.mitetia.carlauncher

import android.content.ContentValues
import android.content.Intent
import android.media.AudioManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.Call
import android.telephony.TelephonyManager
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mitetia.carlauncher.call.CarInCallService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallsTest : AppTest() {
    private val number = "+39 333 1234567"

    /**
     * Every state change carries the same incoming number, idle and off-hook included.
     */
    private fun phoneState(state: String) = broadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
    )

    private fun savedContact() {
        // The number is stored exactly as the broadcasts send it, because the provider's phone
        // lookup matches only the same string.
        deviceProviders()
        app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put(Phone.CONTACT_ID, 1); put(Phone.DISPLAY_NAME, "Mario Rossi"); put(Phone.NUMBER, number)
        })
    }

    /**
     * The service is created but not bound, and the tests call its callbacks directly.
     */
    private fun inCallService() = Robolectric.buildService(CarInCallService::class.java).create().get()

    @Test fun anIncomingCallShowsTheCallerAndIsAnsweredOrRejected() {
        savedContact()
        launch()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        compose.onNodeWithText("Chiamata in arrivo").assertIsDisplayed()
        compose.onNodeWithText("Mario Rossi").assertIsDisplayed()
        compose.onNodeWithText(number).assertIsDisplayed()

        // Without a Telecom call, Rispondi presses the headset key.
        compose.onNodeWithContentDescription("Rispondi").performClick()
        // One tap dispatches two key events, both of them the headset hook key.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        assertEquals(listOf(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK),
            audio.dispatchedMediaKeyEvents.map { it.keyCode })

        val requests = mutableListOf<String>()
        // Once a ringing Telecom call is tracked, the same buttons go to Telecom instead, and the
        // recorded requests are exactly answer, then reject.
        inCallService().onCallAdded(telecomCall(number, Call.STATE_RINGING, requests))
        compose.onNodeWithContentDescription("Rispondi").performClick()
        compose.onNodeWithContentDescription("Rifiuta").performClick()
        assertEquals(listOf("answerCall", "rejectCall"), requests)

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        // The idle state removes the overlay and leaves the call screen, the default destination,
        // showing its idle text.
        compose.onNodeWithText("Rispondi").assertDoesNotExist()
        compose.onNodeWithText("Nessuna chiamata attiva").assertIsDisplayed()
    }

    @Test fun anActiveCallShowsTheCallerAndHangsUp() {
        savedContact()
        launch()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        // Going off-hook after ringing swaps the overlay for the in-call screen, which still names
        // the saved contact.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        compose.onNodeWithText("Chiamata in corso").assertIsDisplayed()
        compose.onNodeWithText("Mario Rossi").assertIsDisplayed()
        compose.onNodeWithText(number).assertIsDisplayed()

        val requests = mutableListOf<String>()
        inCallService().onCallAdded(telecomCall(number, Call.STATE_ACTIVE, requests))
        compose.onNodeWithContentDescription("Riaggancia").performClick()
        assertEquals(listOf("disconnectCall"), requests)

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        compose.onNodeWithText("Nessuna chiamata attiva").assertIsDisplayed()
    }

    @Test fun theInCallServiceFollowsTelecomCalls() {
        // No activity is launched here, and only the repository is checked.
        val service = inCallService()
        val first = telecomCall(number, Call.STATE_DIALING, mutableListOf())
        service.onCallAdded(first)
        // This is checked with no looper idle, so onCallAdded updates the repository at once, and
        // a dialing call already counts as ACTIVE.
        assertEquals(CallState.ACTIVE, CallRepository.callState.value)
        assertEquals(number, CallRepository.callerNumber.value)

        shadowOf(first).triggerStateChanged(Call.STATE_DISCONNECTED)
        // The main looper is idled so that any callback posted by the state change has run before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(CallState.IDLE, CallRepository.callState.value)
        assertEquals(null, CallRepository.callerNumber.value)

        val second = telecomCall("555", Call.STATE_RINGING, mutableListOf())
        service.onCallAdded(second)
        assertEquals(CallState.RINGING, CallRepository.callState.value)
        shadowOf(second).triggerStateChanged(Call.STATE_ACTIVE)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(CallState.ACTIVE, CallRepository.callState.value)
        // A call removed after another was added leaves the newer one tracked.
        service.onCallRemoved(first)
        assertEquals(CallState.ACTIVE, CallRepository.callState.value)

        // Call waiting: the older call ending leaves the waiting one tracked.
        val third = telecomCall("777", Call.STATE_RINGING, mutableListOf())
        service.onCallAdded(third)
        shadowOf(second).triggerStateChanged(Call.STATE_DISCONNECTED)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(CallState.RINGING, CallRepository.callState.value)
        // The waiting call becomes the tracked call object itself, and its number replaces the
        // ended call's.
        assertEquals(third, CallRepository.activeCall)
        assertEquals("777", CallRepository.callerNumber.value)
        service.onCallRemoved(second)
        // State and tracked call clear only when the last remaining call is removed.
        service.onCallRemoved(third)
        assertEquals(CallState.IDLE, CallRepository.callState.value)
        assertEquals(null, CallRepository.activeCall)
    }
}
