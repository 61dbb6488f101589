/*
 * Fills the in-memory contacts and call-log providers before launch, then checks how the two list
 * screens load, order and dial their rows.
 */
package com.mitetia.carlauncher

import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.mitetia.carlauncher.ui.NavDest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ContactsAndLogTest : AppTest() {
    @Before fun providers() = deviceProviders()

    /**
     * Loading is asynchronous, so the test polls for up to five seconds until a node with the text
     * appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun contactsShowOnceSortedByNameAndATapCallsTheNumber() {
        // Two phone rows share contact id 2 with one name, so the screen must merge them into one
        // entry with both numbers under it.
        for ((id, name, number) in listOf(Triple(2, "bruno", "222"), Triple(1, "Anna", "111"), Triple(2, "bruno", "223"))) {
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.CONTACT_ID, id); put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number)
            })
        }
        launch()
        // Reading the started activities here drains whatever the launch started, so single()
        // below sees only the dial from the tap.
        startedActivities()
        open(NavDest.CONTACTS)
        waitFor("bruno")
        compose.onAllNodesWithText("bruno").assertCountEquals(1)
        assertTrue("sorted by name, whatever the case", top("Anna") < top("bruno"))
        assertTrue("all numbers under the name", top("bruno") < top("222") && top("222") < top("223"))

        compose.onNodeWithText("223").performClick()
        assertEquals("tel:223", startedActivities().single().data.toString())
    }

    @Test fun theCallLogShowsNewestFirstWithItsKindAndATapCallsTheRow() {
        fun row(id: Int, name: String?, number: String, type: Int, date: Long, duration: Long) =
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls._ID, id); put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DATE, date); put(CallLog.Calls.DURATION, duration)
            })
        row(1, "Anna", "111", CallLog.Calls.INCOMING_TYPE, 1_000L, 65L)
        row(2, null, "222", CallLog.Calls.MISSED_TYPE, 3_000L, 0L)
        row(3, "Carlo", "333", CallLog.Calls.OUTGOING_TYPE, 2_000L, 5L)
        // Ninety-eight more rejected calls, ids 4 to 101 dated 0 to 97 ms, make 101 rows in all.
        // The three named types stay on top at 3000, 2000 and 1000 ms, and the 100-row limit drops
        // only the call dated 0.
        for (id in 4..101) row(id, null, "9$id", CallLog.Calls.REJECTED_TYPE, id - 4L, 0L)
        val scenario = launch()
        startedActivities()
        open(NavDest.HISTORY)
        waitFor("Anna")
        scenario.onActivity {
            assertEquals("the last 100 calls", 100, ViewModelProvider(it)[MainViewModel::class.java].callLog.value.size)
        }
        // The missed call has no name, so its number is its title too.
        assertEquals(2, compose.onAllNodesWithText("222", useUnmergedTree = true).fetchSemanticsNodes().size)
        assertTrue("newest first", top("Persa") < top("Effettuata") && top("Effettuata") < top("Ricevuta"))
        // A duration of 65 seconds appears as 1:05 after the date.
        compose.onNodeWithText("1:05", substring = true).assertExists()

        compose.onNodeWithText("Carlo").performClick()
        assertEquals("tel:333", startedActivities().single().data.toString())
    }
}
