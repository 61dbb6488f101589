/*
 * Runs MainActivity under Robolectric, collects every semantics node that carries a Text property,
 * and prints each node's text parts joined by spaces, one node per line.
 */
package com.mitetia.carlauncher

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): launches MainActivity in Robolectric, as Android does, and prints
 * the texts on its screen. Not part of the test run (surefire picks only *Test classes).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun show() {
        // The unmerged tree is used so that texts inside merged nodes, such as a button's label,
        // are printed on their own lines.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
