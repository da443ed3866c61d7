package com.example.mydocamann

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    init { TestServer.server; resetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnPatientListWithEmptyHint() {
        rule.onNodeWithText("Sie haben noch keinen Patienten erfasst", substring = true).assertExists()
        rule.onNodeWithText("Praxisnachrichten -", substring = true).assertDoesNotExist()
        rule.onNodeWithContentDescription("Einstellungen").performClick()
        rule.onNodeWithText("Systemnachrichten anzeigen").assertExists()
    }
}
