package dev.melretec.lawsoncycles

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var server: AccountServer
    private val app get() = compose.activity

    @Before fun host() { server = Host.start(app.application) }
    @After fun stop() = server.stop()

    @Test fun startsSignedOut() {
        compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
        compose.onNodeWithText("Unlock").assertDoesNotExist()
    }
}
