/*
 * Drives the dialer screen through its keypad, delete and call buttons, checking the number shown
 * as it is typed and the single call intent that a tap on the call button starts.
 */
package com.mitetia.carlauncher

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class DialerTest : AppTest() {
    @Test fun keysTypeTheNumberAndTheCallButtonDialsIt() {
        launch()
        // Drops the intents started so far, so the checks below see only what the buttons start.
        startedActivities()
        compose.onNodeWithContentDescription("Chiama").performClick()
        assertEquals("a blank number starts nothing", emptyList<Intent>(), startedActivities())

        for (key in listOf("3", "*", "0", "#", "9")) compose.onNodeWithText(key).performClick()
        compose.onNodeWithText("3*0#9").assertIsDisplayed()
        compose.onNodeWithContentDescription("Cancella").performClick()
        // Delete takes off only the last character, so 3*0#9 becomes 3*0#.
        compose.onNodeWithText("3*0#").assertIsDisplayed()

        compose.onNodeWithContentDescription("Chiama").performClick()
        val call = startedActivities().single()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("the whole number, # included", "3*0#", call.data!!.schemeSpecificPart)

        // Four deletes clear the four remaining characters, which brings back the placeholder
        // text.
        repeat(4) { compose.onNodeWithContentDescription("Cancella").performClick() }
        compose.onNodeWithText("Componi numero").assertIsDisplayed()
    }
}
