package dev.melretec.lawsoncycles

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager as FrameworkBiometricManager
import android.net.Uri
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.lifecycleScope
import dev.melretec.lawsoncycles.auth.ApiFailure
import java.io.File
import javax.crypto.Cipher
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.AccountServer
import stubs.Host
import stubs.StubGoogleAccount

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var server: AccountServer
    private val app get() = compose.activity

    @Before fun host() { server = Host.start(app.application) }
    @After fun stop() = server.stop()

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    private fun await(what: () -> Boolean) = compose.waitUntil(15_000) { what() }
    private fun signIn() { tap("Sign in with Google"); await { app.token.isNotEmpty() } }
    private fun studied(lessonId: String) = app.record.optJSONObject("studied")?.optJSONObject(lessonId)
    // Plays the fingerprint sensor: Robolectric's prompt gives no CryptoObject back.
    private fun sensor(action: BiometricAction, cipher: Cipher) = BiometricPromptCallback(action, app).onAuthenticationSucceeded(
        BiometricPrompt.AuthenticationResult::class.java.getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(BiometricPrompt.CryptoObject(cipher), 2))
    private fun strongBiometrics() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(FrameworkBiometricManager::class.java))
        .run { setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG) }
    private fun pick(uri: Uri) = shadowOf(app).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }

    @Test fun startsSignedOut() {
        compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
        compose.onNodeWithText("Unlock").assertDoesNotExist()
    }

    @Test fun signInOpensTheAccountsRecordAndSignOutEndsIt() {
        app.records.markLesson(StubGoogleAccount.EMAIL, app.records.load(StubGoogleAccount.EMAIL, "chain-check"), "gear-index")
        signIn()
        compose.onNodeWithText("Signed in as ${StubGoogleAccount.EMAIL}.").assertIsDisplayed()
        assertEquals(true, studied("gear-index")?.optBoolean("completed"))
        val token = app.token
        tab("Progress"); tap("Sign out")
        await { app.token.isEmpty() }
        compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
        assertEquals(401, runCatching { runBlocking { app.api.verifySession(token) } }.exceptionOrNull().let { (it as ApiFailure).status })
    }

    @Test fun anAccountNotApprovedStaysSignedOut() {
        server.stop(); server = Host.start(app.application, emptySet())
        tap("Sign in with Google")
        await { app.message.isNotEmpty() }
        assertEquals("${StubGoogleAccount.EMAIL} is not on the Academy's approved list.", app.message)
        assertTrue(app.token.isEmpty())
    }

    @Test fun rememberedSessionUnlocksAfterARestart() {
        strongBiometrics()
        signIn()
        sensor(BiometricAction.Remember, app.vault.encrypter())
        assertEquals("Biometric unlock enabled.", app.message)
        compose.activityRule.scenario.recreate()
        sensor(BiometricAction.Unlock, app.vault.decrypter())
        val unlock = app.lifecycleScope.coroutineContext.job.children.single()
        compose.activityRule.scenario.recreate() // leaves the screen while the session is verified
        await { unlock.isCompleted }
        assertEquals(StubGoogleAccount.EMAIL, app.vault.savedEmail())
        tap("Unlock")
        BiometricPromptCallback(BiometricAction.Unlock, app).onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        assertEquals("Unlock cancelled. Use Google sign-in to continue.", app.message)
        sensor(BiometricAction.Unlock, app.vault.decrypter())
        await { app.token.isNotEmpty() }
        assertEquals(StubGoogleAccount.EMAIL, app.email)
    }

    @Test fun unlockWithAnExpiredSessionClearsTheVault() {
        strongBiometrics()
        signIn()
        sensor(BiometricAction.Remember, app.vault.encrypter())
        server.stop(); server = Host.start(app.application)
        compose.activityRule.scenario.recreate()
        sensor(BiometricAction.Unlock, app.vault.decrypter())
        await { app.message.isNotEmpty() }
        assertEquals("Google session expired. Sign in again.", app.message)
        assertEquals("", app.vault.savedEmail())
        assertTrue(app.token.isEmpty())
    }

    @Test fun syncStoresTheRecordAndMergesAConflict() {
        signIn()
        compose.onNodeWithContentDescription("Sync now").performClick()
        await { app.message == "Progress synced." }
        assertEquals(1, app.revision)
        val other = JSONObject(app.record.toString()).put("studied", JSONObject().put("brake-pads", JSONObject().put("completed", true)))
        runBlocking { app.api.saveState(app.token, 1, other) }
        app.edit { e, s -> markLesson(e, s, "chain-check") }
        tab("Progress"); tap("Sync now")
        await { app.message.startsWith("Another device") }
        assertTrue(studied("chain-check") != null && studied("brake-pads") != null)
        tap("Sync now")
        await { app.message == "Progress synced." }
        assertEquals(3, app.revision)
    }

    @Test fun exportedBackupImportsAndRestores() {
        signIn()
        app.edit { e, s -> markLesson(e, s, "brake-pads") }
        val exported = app.record.toString()
        val file = File(app.cacheDir, "backup.json")
        val uri = Uri.parse("content://documents/backup.json")
        shadowOf(app.contentResolver).run { registerOutputStreamSupplier(uri) { file.outputStream() }; registerInputStreamSupplier(uri) { file.inputStream() } }
        tab("Progress"); tap("Export backup"); pick(uri)
        await { app.message == "Account-labelled backup exported." }
        app.edit { e, s -> markLesson(e, s, "chain-check") }
        tap("Import backup"); pick(uri)
        await { app.backupCandidate != null }
        tap("Restore")
        assertEquals(JSONObject(exported).optJSONObject("studied").toString(), app.record.optJSONObject("studied").toString())
        file.writeText(app.records.backupText(app.record, "someone@example.com"))
        tap("Import backup"); pick(uri)
        await { app.message.startsWith("This backup") }
        assertEquals("This backup belongs to a different account. It was not imported.", app.message)
        assertEquals(null, app.backupCandidate)
    }

    @Test fun aLessonIsStudiedAndItsQuizScored() {
        signIn()
        tab("Learn"); tap("Checking a chain")
        tap("Mark studied"); tap("At 0.5% stretch"); tap("Submit")
        val entry = studied("chain-check")!!
        assertEquals(listOf(true, 1, 1), listOf(entry.optBoolean("completed"), entry.optInt("lastScore"), entry.optInt("lastTotal")))
        assertEquals(1, app.record.getJSONObject("quizzes").getJSONArray("chain-check").length())
        tap("‹ Back")
        compose.onNodeWithText("1/2 studied").assertIsDisplayed()
    }

    @Test fun aDiagnosisKeepsItsDraftUntilFinished() {
        signIn()
        tab("Diagnose"); tap("Noisy chain"); tap("OK"); tap("Fault")
        tap("‹ Back"); tap("Noisy chain")
        compose.onAllNodesWithText("Fault").assertCountEquals(2)
        assertEquals(2, app.record.getJSONObject("diagnosticDrafts").getJSONObject("noisy-chain").getJSONArray("trail").length())
        tap("Finish")
        val session = app.record.getJSONArray("diagnosticSessions").getJSONObject(0)
        assertEquals("Fault", session.getJSONArray("trail").getJSONObject(1).getString("result"))
        assertEquals(0, app.record.getJSONObject("diagnosticDrafts").length())
        compose.onNodeWithText("1 sessions").assertIsDisplayed()
    }

    @Test fun aProjectKeepsTheEstimatesPrices() {
        signIn()
        tab("Garage")
        listOf("Purchase" to "100", "Parts" to "20.5", "Sale" to "200").forEach { (label, value) -> compose.onNodeWithText(label).performTextInput(value) }
        tap("Create project")
        val project = app.record.getJSONArray("projects").getJSONObject(0)
        assertEquals("Untitled project", project.getString("title"))
        assertEquals(listOf(100.0, 20.5, 200.0), listOf("purchase", "parts", "sale").map { project.getDouble(it) })
        compose.onNodeWithText("Profit $80").assertExists()
    }
}
