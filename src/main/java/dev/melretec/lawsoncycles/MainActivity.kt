/*
 * Runs the whole Lawson Cycles Academy app as one Compose screen, plus the small reusable widgets
 * and JSON helpers it draws with. When signed out it offers Google sign-in or a biometric unlock
 * of a saved session; when signed in it shows five tabs over one JSON learning record per account.
 * Every change to that record goes through edit(), which runs a ProgressStore operation and
 * publishes the result as Compose state, so the tabs redraw from it. Sync sends the record with
 * the last known server revision, and on a 409 conflict it merges in the server's copy. The token
 * being non-empty is the single switch between the signed-out and signed-in layouts.
 */
package dev.melretec.lawsoncycles

import android.os.Bundle
import android.util.Patterns
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import dev.melretec.lawsoncycles.auth.ApiFailure
import dev.melretec.lawsoncycles.auth.NativeApiClient
import dev.melretec.lawsoncycles.auth.RemoteState
import dev.melretec.lawsoncycles.auth.SessionVault
import dev.melretec.lawsoncycles.data.CourseRepository
import dev.melretec.lawsoncycles.data.ProgressStore
import dev.melretec.lawsoncycles.data.StateMerger
import dev.melretec.lawsoncycles.data.array
import dev.melretec.lawsoncycles.data.objects
import dev.melretec.lawsoncycles.data.strings
import dev.melretec.lawsoncycles.ui.theme.Ink
import dev.melretec.lawsoncycles.ui.theme.LawsonCyclesTheme
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.melretec.lawsoncycles.ui.theme.LightText
import dev.melretec.lawsoncycles.ui.theme.MutedText
import dev.melretec.lawsoncycles.ui.theme.Orange
import dev.melretec.lawsoncycles.ui.theme.Panel
import dev.melretec.lawsoncycles.ui.theme.PanelRaised
import dev.melretec.lawsoncycles.ui.theme.Warning
import java.text.NumberFormat
import java.util.Locale

/**
 * A blank subtitle, including the default empty one, draws only the title line.
 */
@Composable
fun SectionHeader(title: String, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, color = LightText, fontWeight = FontWeight.Black, fontSize = 12.sp, letterSpacing = 1.05.sp)
        if (subtitle.isNotBlank()) Text(subtitle, color = MutedText, fontSize = 10.sp, lineHeight = 15.sp)
    }
}

/**
 * Full-width banner for the current status message, with a close button that calls dismiss.
 */
@Composable
fun NoticeStrip(text: String, dismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(PanelRaised)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checks are case-insensitive substring tests: "Sync failed." matches "fail" and gets
        // the warning icon, while "The Academy server is unavailable…" also gets the warning icon
        // but keeps the orange tint.
        val isError = text.contains("fail", true) || text.contains("expired", true) || text.contains("unavailable", true)
        Icon(
            imageVector = if (isError) Icons.Default.Warning else Icons.Default.Info,
            contentDescription = null,
            // Only failures and expiries get the warning tint
            tint = if (text.contains("fail", true) || text.contains("expired", true)) Warning else Orange,
            modifier = Modifier.size(16.dp)
        )
        Text(text, color = LightText, fontSize = 10.sp, modifier = Modifier.weight(1f), lineHeight = 15.sp)

        // In onCreate, dismiss clears message, so the strip leaves the layout on the next
        // recomposition.
        IconButton(onClick = dismiss, modifier = Modifier.size(24.dp)) {
            Text(
                text = "×",
                color = Orange,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

@Composable
fun SmallPill(text: String) {
    // A 100dp corner radius is larger than the pill's height, so both ends come out fully round.
    Surface(shape = RoundedCornerShape(100.dp), color = PanelRaised) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = LightText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun NumberTile(text: String) {
    // Fixed 35dp square with the text centred; the learn list uses it for the module number.
    Surface(modifier = Modifier.size(35.dp), shape = RoundedCornerShape(10.dp), color = PanelRaised) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text,
                color = Orange,
                fontWeight = FontWeight.Black,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
fun StatCard(number: String, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Card, so a row of cards can share width through
    // weight(1f).
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Panel)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                number,
                color = Orange,
                fontWeight = FontWeight.Black,
                fontSize = 21.sp
            )
            Text(
                title,
                color = LightText,
                fontWeight = FontWeight.Bold,
                fontSize = 10.sp
            )
            Text(
                subtitle,
                color = MutedText,
                fontSize = 9.sp
            )
        }
    }
}

@Composable
fun MiniStat(title: String, value: String, modifier: Modifier = Modifier) {
    // clip runs before background so the fill follows the rounded corners, and the padding sits
    // inside the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(PanelRaised)
            .padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            title,
            color = MutedText,
            fontSize = 8.sp
        )
        Text(
            value,
            color = LightText,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp
        )
    }
}

@Composable
fun QuickCard(title: String, subtitle: String, icon: ImageVector, modifier: Modifier = Modifier, action: () -> Unit) {
    // The whole card is the tap target; action runs on any tap inside it.
    Card(
        modifier = modifier.clickable(onClick = action),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Color(0xFF2C3A40))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Surface(
                modifier = Modifier.size(32.dp),
                shape = RoundedCornerShape(9.dp),
                color = PanelRaised
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = Orange,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            Text(
                title,
                color = LightText,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Text(
                subtitle,
                color = MutedText,
                fontSize = 9.sp,
                lineHeight = 13.sp
            )
        }
    }
}

@Composable
private fun Bullet(text: String, color: Color = LightText) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 6dp top padding lines the 5dp dot up with the first line of 17sp-line-height text;
        // the text takes the remaining width through weight and wraps beneath itself.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(Orange)
        )
        Text(
            text,
            color = color,
            fontSize = 11.sp,
            lineHeight = 17.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun Subhead(text: String) {
    Text(
        text,
        color = Orange,
        fontWeight = FontWeight.Black,
        fontSize = 9.sp,
        letterSpacing = 1.2.sp
    )
}

/**
 * Placeholder card with a construction icon, shown when a list has nothing in it.
 */
@Composable
fun EmptyCard(title: String, text: String) {
    Card(
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = Panel)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Construction,
                contentDescription = null,
                tint = Orange,
                modifier = Modifier.size(26.dp)
            )
            Text(
                title,
                color = LightText,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
            Text(
                text,
                color = MutedText,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
    }
}

@Composable
fun MoneyField(label: String, value: String, change: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        // Keeps only digits and dots, at most 12 characters
        onValueChange = { change(it.filter { ch -> ch.isDigit() || ch == '.' }.take(12)) },
        label = { Text(label, fontSize = 10.sp) },
        modifier = modifier,
        singleLine = true,
        shape = RoundedCornerShape(10.dp)
    )
}

/**
 * US dollar format with no cents, so 1234.6 is shown as "$1,235".
 */
fun money(value: Double): String = NumberFormat.getCurrencyInstance(Locale.US).apply {
    maximumFractionDigits = 0
}.format(value)

/**
 * Named setters for the status text and busy flag; both are Compose state, so the next
 * recomposition shows the change.
 */
internal fun MainActivity.setMessage(text: String) { message = text }
internal fun MainActivity.setBusy(value: Boolean) { busy = value }

/**
 * True only when studied.<lessonId>.completed is the boolean true; a missing studied object or
 * lesson entry counts as not studied.
 */
private fun JSONObject.studied(lessonId: String) = optJSONObject("studied")?.optJSONObject(lessonId)?.optBoolean("completed") == true
private fun JSONObject.studiedCount(lessons: List<JSONObject>) = lessons.count { studied(it.optString("id")) }
/**
 * Missing or unparseable text gives 0.0, so a blank estimate field adds nothing to the profit.
 */
private fun JSONObject.price(key: String) = optString(key).toDoubleOrNull() ?: 0.0
/**
 * Example: sale "300", purchase "120", parts "45" gives 300 − 120 − 45 = 135.0.
 */
private fun JSONObject.profit() = price("sale") - price("purchase") - price("parts")

/**
 * The academy's single activity: the signed-out screen, or the five tabs over the signed-in
 * account's learning record. A FragmentActivity, as BiometricPrompt needs one.
 */
class MainActivity : FragmentActivity() {
    // Lazy, so the store, course and vault are built on first use, after the activity has a usable
    // context.
    val records by lazy { ProgressStore(this) }
    val course by lazy { CourseRepository(this) }
    // The server base URL comes from resources rather than code.
    val api by lazy { NativeApiClient(getString(R.string.api_base_url)) }
    val vault by lazy { SessionVault(this) }
    // Shown by NoticeStrip whenever it is not blank; the strip's close button sets it back to "".
    var message by mutableStateOf("")
    // While true, the progress bar shows and the sign-in, unlock, sync and lesson-link controls
    // are disabled.
    var busy by mutableStateOf(false)
    // Server revision of the last loaded or saved record. saveState sends it, so the server can
    // reject a stale save with 409.
    var revision by mutableStateOf(0)
    // Set by an import and shown in the Progress tab until the user picks Restore or Discard.
    var backupCandidate by mutableStateOf<RemoteState?>(null)
    // Plain fields, not Compose state: they hold the new session between signInGoogle and the
    // biometric callback that stores it with the encrypting cipher.
    var pendingVaultToken: String? = null
    var pendingVaultEmail: String? = null
    var email by mutableStateOf("")
    // An empty token means signed out; the top bar, the navigation bar and the tab content all
    // check it.
    var token by mutableStateOf("")
    // Each change stores a fresh copy, so composition sees the store's in-place edits.
    var record by mutableStateOf(JSONObject())
    internal var tab by mutableStateOf(MainTab.Home)
    // Id of the open lesson; "" or an id the course doesn't know shows the lesson list instead.
    var lesson by mutableStateOf("")
    // Id of the open diagnostic guide; "" or an unknown id shows the guide list.
    var guide by mutableStateOf("")
    var projectName by mutableStateOf("")
    // A null uri means the user cancelled the picker. The export runs on the IO dispatcher with
    // the record and email as they are when the file is chosen.
    private val exporter = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) lifecycleScope.launch(Dispatchers.IO) { BackupExporter(this@MainActivity, uri, record, email).export() }
    }
    // Reads the chosen file off the main thread; importBackup(uri, email) is declared outside this
    // class.
    private val importer = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch(Dispatchers.IO) { importBackup(uri, email) }
    }

    // Only messages from these three exception types reach the user; all others show the fallback.
    // A failed require() throws IllegalArgumentException, so its message is shown.
    fun safeError(e: Throwable, fallback: String) =
        if (e is ApiFailure || e is IllegalArgumentException || e is IllegalStateException) e.message ?: fallback else fallback
    // A syntax check against the platform's email pattern only.
    fun allowed(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    // The operation receives the signed-in email and the current record. If it throws, record
    // keeps its previous value and the error is shown instead.
    fun edit(change: ProgressStore.(String, JSONObject) -> JSONObject) {
        try { record = JSONObject(records.change(email, record).toString()) } catch (e: Exception) { setMessage(safeError(e, "That change couldn't be saved.")) }
    }

    private fun open(email: String, token: String, remote: RemoteState) {
        // The device's saved record for this email, or a new one starting at the first lesson, is
        // merged with the server state, saved locally and published. The token is set last.
        record = records.replace(email, StateMerger.merge(records.load(email, course.firstLessonId()), remote.state), course.firstLessonId())
        revision = remote.revision
        this.email = email
        this.token = token
    }

    // On any failure other than cancellation, the device's own record opens and revision stays
    // unchanged. Cancellation is rethrown so a cancelled coroutine is not mistaken for an offline
    // server.
    suspend fun loadWorkspace(email: String, token: String) {
        try { open(email, token, api.loadState(token)) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            record = records.load(email, course.firstLessonId())
            this.email = email
            this.token = token
            setMessage(safeError(e, "The Academy server is unavailable. This device's record is open."))
        }
    }

    // Steps: get a nonce from the server, ask Credential Manager for a Google ID token bound to
    // that nonce, exchange the token and nonce for a session and the server state, check the
    // email, then open the workspace. Any failure, including the user dismissing the account
    // picker, ends as a message, and busy is cleared in finally.
    fun signInGoogle() { lifecycleScope.launch {
        setBusy(true)
        try {
            val nonce = api.loginNonce()
            // With the filter off, every Google account on the device is offered, not just ones
            // that signed in before.
            val option = GetGoogleIdOption.Builder().setServerClientId(getString(R.string.google_server_client_id)).setNonce(nonce).setFilterByAuthorizedAccounts(false).build()
            val credential = CredentialManager.create(this@MainActivity).getCredential(this@MainActivity, GetCredentialRequest(listOf(option))).credential
            val (session, remote) = api.googleLogin(GoogleIdTokenCredential.createFrom(credential.data).idToken, nonce)
            // On a bad email the require throws before open(), so the user stays signed out and
            // sees this message.
            require(allowed(session.email)) { "That Google account can't be used here." }
            open(session.email, session.token, remote)
            setMessage("Signed in as ${session.email}.")
            // Remembering the session is offered only when a strong biometric is enrolled and
            // ready; the callback completes it after the user authenticates.
            if (BiometricManager.from(this@MainActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                pendingVaultToken = session.token
                pendingVaultEmail = session.email
                prompt(BiometricAction.Remember, vault.encrypter())
            }
        } catch (e: Exception) { setMessage(safeError(e, "Google sign-in failed.")) } finally { setBusy(false) }
    } }

    // The cipher goes into a CryptoObject, so the vault's key is usable only after a successful
    // strong-biometric check. Because device credentials are not allowed, the prompt needs the
    // Cancel button text.
    private fun prompt(action: BiometricAction, cipher: Cipher) = BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricPromptCallback(action, this))
        .authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(if (action == BiometricAction.Unlock) "Unlock your session" else "Remember this session")
            .setNegativeButtonText("Cancel").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build(), BiometricPrompt.CryptoObject(cipher))

    fun signOut() { lifecycleScope.launch {
        // Logout failures are ignored so the local sign-out always completes, even offline.
        try { api.logout(token) } catch (_: Exception) {}
        vault.clear()
        // Clearing the token switches the screen back to sign-in. tab and projectName keep their
        // values.
        token = ""; email = ""; record = JSONObject(); revision = 0; backupCandidate = null; lesson = ""; guide = ""
        setMessage("Signed out.")
    } }

    // On success the server's new revision replaces the local one, so the next save builds on it.
    fun syncNow() { lifecycleScope.launch {
        setBusy(true)
        try {
            revision = api.saveState(token, revision, record).revision
            setMessage("Progress synced.")
        } catch (e: Exception) {
            // Only a 409 that carries the server's current state triggers the merge; any other
            // failure just shows a message.
            val current = (e as? ApiFailure)?.takeIf { it.status == 409 }?.current
            if (current == null) setMessage(safeError(e, "Sync failed.")) else {
                // Example: the local revision is 4 and the server is at 5. The save gets 409, the
                // local and server records are merged and saved, revision becomes 5, and the next
                // sync sends the merged record as revision 5.
                record = records.replace(email, StateMerger.merge(record, current.state), course.firstLessonId())
                revision = current.revision
                setMessage(e.message.orEmpty())
            }
        } finally { setBusy(false) }
    } }

    // Suggests a default file name; the user can change it in the picker.
    fun exportBackup() = exporter.launch("lawson-cycles-backup.json")
    // Only documents typed application/json are offered in the picker.
    fun importBackup() = importer.launch(arrayOf("application/json"))
    // Only stages the backup through BackupCandidateUpdate; nothing in the record changes until
    // Restore is tapped in the Progress tab.
    fun applyRestoredBackup(parsed: JSONObject) {
        BackupCandidateUpdate(this, parsed).update()
        setMessage("A backup is ready to restore.")
    }

    // The project copies the current estimate's prices as numbers, so blank fields become 0.0. It
    // gets a random UUID and the same timestamp for createdAt and updatedAt. A blank name becomes
    // "Untitled project", and the name field is cleared even if the save fails.
    fun createProject() {
        val estimate = record.optJSONObject("flipEstimate") ?: JSONObject()
        val now = Instant.now().toString()
        val project = JSONObject().put("id", UUID.randomUUID().toString()).put("title", projectName.trim().ifBlank { "Untitled project" })
        listOf("purchase", "parts", "sale").forEach { project.put(it, estimate.price(it)) }
        edit { e, s -> project(e, s, project.put("createdAt", now).put("updatedAt", now)) }
        projectName = ""
    }

    // Draws one module card: a header row with the module number, "MODULE n OF total", the title
    // and a studied count, then one tappable line per lesson. Tapping a line sets lesson and so
    // opens LessonScreen. The lines are disabled while busy.
    internal fun columnContent(index: Int, items: List<RootSection>, total: Int, enabled: Boolean, snapshot: JSONObject, scope: ColumnScope, composer: Composer, changed: Int) {
        val section = items[index]
        val body: @Composable ColumnScope.() -> Unit = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                NumberTile("${index + 1}")
                Column(Modifier.weight(1f)) {
                    Subhead("MODULE ${index + 1} OF $total")
                    Text(section.module.optString("title"), color = LightText, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
                SmallPill("${snapshot.studiedCount(section.lessons)}/${section.lessons.size} studied")
            }
            section.lessons.forEach { item ->
                Text(item.optString("title"), color = LightText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().clickable(enabled) { lesson = item.optString("id") }.padding(vertical = 6.dp))
            }
        }
        (body as ComposableLambda)(scope, composer, changed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LawsonCyclesTheme {
            // The top bar and navigation bar exist only while signed in.
            Scaffold(containerColor = Ink, topBar = { if (token.isNotEmpty()) Row(Modifier.fillMaxWidth().background(Panel).padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("LAWSON CYCLES ACADEMY", color = LightText, fontWeight = FontWeight.Black, fontSize = 13.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = RootSyncNowAction(this@MainActivity), enabled = !busy) { Icon(Icons.Default.Sync, "Sync now", tint = Orange) }
            } }, bottomBar = { if (token.isNotEmpty()) NavigationBar(containerColor = Panel) {
                // Switching tabs clears lesson and guide, so every tab opens at its list rather
                // than a detail screen.
                MainTab.entries.forEach { NavigationBarItem(selected = tab == it, onClick = { tab = it; lesson = ""; guide = "" }, icon = { Icon(it.icon, null) }, label = { Text(it.label) }) }
            } }) { padding ->
                Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (message.isNotBlank()) NoticeStrip(message) { message = "" }
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (token.isEmpty()) {
                            SectionHeader("LAWSON CYCLES ACADEMY", "Sign in to open your bike-repair course and learning record.")
                            Button(onClick = SignInGoogleAction(this@MainActivity), enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Sign in with Google") }
                            // The Unlock button appears only when the vault holds a saved email.
                            val saved = vault.savedEmail()
                            // The decrypting cipher is unlocked by the biometric check;
                            // BiometricPromptCallback handles the result for
                            // BiometricAction.Unlock.
                            if (saved.isNotBlank()) OutlinedButton(onClick = { prompt(BiometricAction.Unlock, vault.decrypter()) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Unlock") }
                        } else when (tab) {
                            MainTab.Home -> HomeTab()
                            // A known lesson id opens that lesson; otherwise the module list
                            // shows.
                            MainTab.Learn -> course.lessonById[lesson]?.let { LessonScreen(it) } ?: LearnTab()
                            MainTab.Diagnose -> DiagnoseTab()
                            MainTab.Garage -> GarageTab()
                            MainTab.Progress -> ProgressTab()
                        }
                    }
                }
            }
        } }
    }

    @Composable private fun HomeTab() {
        SectionHeader("HOME", email)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatCard("${record.studiedCount(course.lessons)}/${course.lessons.size}", "Lessons", "studied", Modifier.weight(1f))
            StatCard("${course.quizCount()}", "Quiz questions", "in the course", Modifier.weight(1f))
            StatCard("${record.array("projects").length()}", "Projects", "in the garage", Modifier.weight(1f))
        }
        // The Continue card appears only when lastLesson names a lesson the course contains; it
        // opens that lesson in the Learn tab.
        course.lessonById[record.optString("lastLesson")]?.let { last ->
            QuickCard("Continue", last.optString("title"), Icons.Default.PlayArrow, Modifier.fillMaxWidth()) { tab = MainTab.Learn; lesson = last.optString("id") }
        }
        QuickCard("Diagnose", "Guided checks, one step at a time", Icons.Default.Build, Modifier.fillMaxWidth()) { tab = MainTab.Diagnose }
        QuickCard("Garage", "Flip estimates and projects", Icons.Default.Construction, Modifier.fillMaxWidth()) { tab = MainTab.Garage }
    }

    @Composable private fun LearnTab() {
        SectionHeader("LEARN", "Work through each module's lessons.")
        // Rebuilt on every recomposition, pairing each module with the lessons listed under its
        // integer id.
        val sections = course.modules.map { RootSection(it, course.lessonsForModule(it.optInt("id"))) }
        sections.indices.forEach { index ->
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ColumnContentLambda(this@MainActivity, index, sections, sections.size, !busy, record)(this, currentComposer, 0)
                }
            }
        }
        Subhead("TOOL GLOSSARY")
        // Each glossary entry is shown as "term: definition".
        course.toolGlossary().forEach { Bullet("${it.optString("term")}: ${it.optString("definition")}") }
    }

    @Composable private fun LessonScreen(item: JSONObject) {
        val id = item.optString("id")
        TextButton(onClick = { lesson = "" }) { Text("‹ Back") }
        SectionHeader(item.optString("title").uppercase(), item.optString("summary"))
        item.strings("keyPoints").forEach { Bullet(it) }
        course.photosForLesson(item).forEach { photo ->
            val producer = remember(photo) { CoursePhotoBitmapProducer(photo.optString("path"), this@MainActivity) }
            val bitmap by produceState<ImageBitmap?>(null, producer) { with(producer) { produce() } }
            bitmap?.let { Image(it, null, Modifier.fillMaxWidth().height(140.dp)) }
            Text(photo.optString("caption"), color = MutedText, fontSize = 10.sp)
        }
        course.videosForLesson(item).forEach { Bullet("Video: ${it.optString("title")}", MutedText) }
        val studied = record.studied(id)
        val marked = record.optJSONObject("bookmarks")?.has(id) == true
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled once the lesson counts as studied, so it can't be marked twice from here.
            Button(onClick = { edit { e, s -> markLesson(e, s, id) } }, enabled = !studied) { Text(if (studied) "Studied" else "Mark studied") }
            // Each tap flips the bookmark to the opposite of its current state.
            OutlinedButton(onClick = { edit { e, s -> bookmark(e, s, id, !marked) } }) { Text(if (marked) "Bookmarked" else "Bookmark") }
        }
        // Every keystroke is saved through edit, and the field reads its text back from the
        // updated record.
        OutlinedTextField(record.optJSONObject("notes")?.optString(id).orEmpty(), { value -> edit { e, s -> note(e, s, id, value) } }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
        val quiz = item.array("quiz").objects()
        if (quiz.isNotEmpty()) {
            Subhead("QUIZ")
            // -1 means the question is unanswered. The list is remembered per lesson id, so
            // opening another lesson starts with fresh picks.
            val picks = remember(id) { mutableStateListOf(*Array(quiz.size) { -1 }) }
            quiz.forEachIndexed { q, question ->
                Text(question.optString("question"), color = LightText, fontSize = 12.sp)
                question.strings("options").forEachIndexed { o, option ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { picks[q] = o }) { RadioButton(picks[q] == o, { picks[q] = o }); Text(option, color = LightText, fontSize = 11.sp) }
                }
            }
            Button(onClick = {
                val score = quiz.indices.count { picks[it] == quiz[it].optInt("answer") }
                edit { e, s -> quizResult(e, s, id, score, quiz.size, JSONArray(picks.toList())).let { markLesson(e, it, id, score, quiz.size) } }
            }, enabled = -1 !in picks) { Text("Submit") }
            // Shown only after an attempt has stored lastScore for this lesson.
            record.optJSONObject("studied")?.optJSONObject(id)?.takeIf { it.has("lastScore") }?.let { SmallPill("Score ${it.optInt("lastScore")}/${it.optInt("lastTotal")}") }
        }
        Subhead("PRACTICE")
        Text(item.optString("practice"), color = LightText, fontSize = 11.sp)
        // Logging again overwrites this lesson's workshop entry with a new timestamp.
        OutlinedButton(onClick = { edit { e, s -> workshop(e, s, id, JSONObject().put("done", true).put("loggedAt", Instant.now().toString())) } }) {
            Text(if (record.optJSONObject("workshop")?.has(id) == true) "Practice logged" else "Log practice")
        }
    }

    @Composable private fun DiagnoseTab() {
        SectionHeader("DIAGNOSE", "Guided checks, one step at a time.")
        // With no open guide, the tab lists every guide with how many finished sessions reference
        // it.
        val open = course.guideById[guide]
        if (open == null) course.guides.forEach { item ->
            val count = record.array("diagnosticSessions").objects().count { it.optString("guideId") == item.optString("id") }
            QuickCard(item.optString("title"), "$count sessions", Icons.Default.Build, Modifier.fillMaxWidth()) { guide = item.optString("id") }
        } else {
            val id = open.optString("id")
            // Each guide keeps its own draft trail and notes in the record until Finish is
            // pressed.
            val draft = record.optJSONObject("diagnosticDrafts")?.optJSONObject(id) ?: JSONObject()
            val trail = draft.array("trail")
            val notes = draft.optString("notes")
            fun save(steps: JSONArray, text: String) = edit { e, s -> saveDiagnosticDraft(e, s, id, JSONObject().put("trail", steps).put("notes", text)) }
            TextButton(onClick = { guide = "" }) { Text("‹ Back") }
            Subhead(open.optString("title").uppercase())
            open.strings("steps").forEachIndexed { index, step ->
                Text("${index + 1}. $step", color = LightText, fontSize = 12.sp)
                // Steps before the trail's length show their recorded result, the step at its
                // length shows the OK and Fault buttons, and later steps show text only. Example:
                // with two results recorded, steps 1–2 show pills and step 3 shows buttons.
                if (index < trail.length()) SmallPill(trail.optJSONObject(index)?.optString("result").orEmpty())
                else if (index == trail.length()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The trail is copied through toString before put, so the record's own array
                    // is not changed outside edit.
                    listOf("OK", "Fault").forEach { result -> OutlinedButton(onClick = { save(JSONArray(trail.toString()).put(JSONObject().put("step", step).put("result", result)), notes) }) { Text(result) } }
                }
            }
            OutlinedTextField(notes, { save(trail, it) }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
            // Finish closes the guide and shows the message whether or not the save succeeded.
            Button(onClick = { edit { e, s -> finishDiagnostic(e, s, id, trail, notes) }; guide = ""; setMessage("Diagnosis saved.") }) { Text("Finish") }
        }
    }

    @Composable private fun GarageTab() {
        SectionHeader("GARAGE", "Estimate a flip, then track it as a project.")
        val estimate = record.optJSONObject("flipEstimate") ?: JSONObject()
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("purchase" to "Purchase", "parts" to "Parts", "sale" to "Sale").forEach { (key, label) ->
                MoneyField(label, estimate.optString(key), { value -> edit { e, s -> replace(e, s.put("flipEstimate", JSONObject(estimate.toString()).put(key, value)), course.firstLessonId()) } }, Modifier.weight(1f))
            }
        }
        // The profit is recalculated from the string fields on every recomposition.
        MiniStat("Estimated profit", money(estimate.profit()), Modifier.fillMaxWidth())
        OutlinedTextField(projectName, { projectName = it }, label = { Text("Project name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        QuickCard("Create project", "Save this estimate as a project", Icons.Default.Add, Modifier.fillMaxWidth(), CreateProjectAction(this))
        val projects = record.array("projects").objects()
        if (projects.isEmpty()) EmptyCard("No projects yet", "Create one from an estimate.")
        projects.forEach { MiniStat(it.optString("title"), "Profit ${money(it.profit())}", Modifier.fillMaxWidth()) }
        Subhead("FLIP GUIDE")
        course.flipGuide.forEach { Bullet("${it.optString("title")}: ${it.optString("text")}") }
    }

    @Composable private fun ProgressTab() {
        SectionHeader("PROGRESS", email)
        val quizzes = record.optJSONObject("quizzes") ?: JSONObject()
        // Quiz attempts add up the lengths of the arrays under every key in "quizzes"; a missing
        // object counts as zero everywhere.
        listOf(
            listOf("Lessons studied" to record.studiedCount(course.lessons), "Bookmarks" to (record.optJSONObject("bookmarks")?.length() ?: 0), "Notes" to (record.optJSONObject("notes")?.length() ?: 0)),
            listOf("Quiz attempts" to quizzes.keys().asSequence().sumOf { quizzes.array(it).length() }, "Diagnoses" to record.array("diagnosticSessions").length(), "Projects" to record.array("projects").length()),
        ).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { row.forEach { (title, value) -> MiniStat(title, "$value", Modifier.weight(1f)) } } }
        SmallPill("Revision $revision")
        QuickCard("Sync now", "Send this record to your account", Icons.Default.Sync, Modifier.fillMaxWidth(), ProgressSyncNowAction(this))
        QuickCard("Export backup", "Save this record to a file", Icons.Default.Upload, Modifier.fillMaxWidth(), ExportBackupAction(this))
        QuickCard("Import backup", "Read a backup of this account", Icons.Default.Download, Modifier.fillMaxWidth(), ImportBackupAction(this))
        // The backup card shows only while a backup is staged.
        backupCandidate?.let { candidate ->
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Subhead("BACKUP READY")
                    Text("Saved ${candidate.savedAt}, ${candidate.state.studiedCount(course.lessons)} lessons studied", color = LightText, fontSize = 11.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Restore replaces the whole record with the backup's state (the current
                        // record is ignored), rather than merging the two.
                        Button(onClick = { edit { e, _ -> replace(e, candidate.state, course.firstLessonId()) }; backupCandidate = null; setMessage("Backup restored.") }) { Text("Restore") }
                        OutlinedButton(onClick = { backupCandidate = null }) { Text("Discard") }
                    }
                }
            }
        }
        QuickCard("Sign out", "Close this account on this device", Icons.Default.Logout, Modifier.fillMaxWidth(), SignOutAction(this))
    }
}
