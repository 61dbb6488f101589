/*
 * Opens each navigation destination in turn after a single launch and checks for a text its screen
 * shows on a fresh app, such as an empty-list message or the permission prompt.
 */
package com.mitetia.carlauncher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.mitetia.carlauncher.ui.NavDest
import org.junit.Test

class StartTest : AppTest() {
    @Test fun eachEntryOfTheNavigationOpensItsScreen() {
        launch()
        val screens = mapOf(
            NavDest.CALL to "Componi numero",
            NavDest.CONTACTS to "Nessun contatto",
            NavDest.HISTORY to "Nessuna chiamata recente",
            NavDest.MUSIC to "Permesso notifiche richiesto",
            NavDest.DEVICES to "DISPOSITIVI ACCOPPIATI",
        )
        // mapOf keeps insertion order, so the screens open in the order listed.
        for ((dest, text) in screens) {
            open(dest)
            compose.onNodeWithText(text).assertIsDisplayed()
        }
    }
}
