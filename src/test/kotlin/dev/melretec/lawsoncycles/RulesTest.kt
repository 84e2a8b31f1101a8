package dev.melretec.lawsoncycles

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.melretec.lawsoncycles.auth.ApiFailure
import dev.melretec.lawsoncycles.auth.NativeApiClient
import dev.melretec.lawsoncycles.data.CourseRepository
import dev.melretec.lawsoncycles.data.ProgressStore
import dev.melretec.lawsoncycles.data.StateMerger
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.StubGoogleAccount

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ProgressStore(app)
    private val mail = "Rider@Example.com"
    private fun message(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun progressStoreLoadsSavesAndBoundsTheRecord() {
        assertEquals("lesson-1", store.load(mail, "lesson-1").getString("lastLesson"))
        File(app.filesDir, "workspaces/${store.workspaceKey(mail)}/learning-record.json").writeText("""{"schemaVersion":2,"lastLesson":"x"}""")
        assertEquals("lesson-1", store.load(mail, "lesson-1").getString("lastLesson"))
        assertEquals(store.workspaceKey(mail), store.workspaceKey("  rider@example.COM "))
        assertEquals("Unsupported learning record version", message { store.save(mail, JSONObject().put("schemaVersion", 2)) })
        assertEquals("Learning record is too large", message { store.save(mail, store.emptyState("a").put("pad", "x".repeat(4_194_304))) })
        val state = store.emptyState("a")
        store.note(mail, state, "a", "check pads")
        store.note(mail, state, "a", "  ")
        assertEquals(0, state.getJSONObject("notes").length())
        repeat(2) { store.quizResult(mail, state, "a", it, 2, JSONArray()) }
        assertEquals(listOf(0, 1), state.getJSONObject("quizzes").getJSONArray("a").let { a -> (0..1).map { a.getJSONObject(it).getInt("score") } })
        assertEquals(state.toString(), store.load(mail, "a").toString())
    }

    @Test fun projectsAndDiagnosesAreReplacedAndCapped() {
        val state = store.emptyState("a")
        (0 until 500).forEach { state.getJSONArray("projects").put(JSONObject().put("id", "p$it")) }
        store.project(mail, state, JSONObject().put("id", "p1").put("title", "Renamed"))
        assertEquals("Renamed", state.getJSONArray("projects").getJSONObject(1).getString("title"))
        store.project(mail, state, JSONObject().put("id", "new"))
        val projects = state.getJSONArray("projects")
        assertEquals(listOf(500, "p1", "new"), listOf(projects.length(), projects.getJSONObject(0).getString("id"), projects.getJSONObject(499).getString("id")))
        (0 until 2_000).forEach { state.getJSONArray("diagnosticSessions").put(JSONObject().put("id", "s$it")) }
        store.saveDiagnosticDraft(mail, state, "g", JSONObject().put("notes", "n"))
        store.finishDiagnostic(mail, state, "g", JSONArray(), "done")
        val sessions = state.getJSONArray("diagnosticSessions")
        assertEquals(listOf(2_000, "s1", "g"), listOf(sessions.length(), sessions.getJSONObject(0).getString("id"), sessions.getJSONObject(1_999).getString("guideId")))
        assertEquals(0, state.getJSONObject("diagnosticDrafts").length())
    }

    @Test fun backupsAreCheckedForFormatOwnerAndSchema() {
        val text = store.backupText(store.emptyState("a"), mail)
        assertEquals(1, store.parseBackup(text, "rider@example.com").getInt("schemaVersion"))
        assertEquals("This isn't a Lawson Cycles native backup", message { store.parseBackup(text.replace("backup-v1", "backup-v2"), mail) })
        assertEquals("This backup belongs to a different account. It was not imported.", message { store.parseBackup(text, "other@example.com") })
        assertEquals("Unsupported backup schema", message { store.parseBackup(text.replace("\"schemaVersion\": 1", "\"schemaVersion\": 3"), mail) })
    }

    @Test fun mergerPrefersTheNewerSideAndMergesByIdOrSide() {
        val old = "2024-01-01T00:00:00Z"
        val new = "2024-02-01T00:00:00Z"
        val local = JSONObject().put("updatedAt", old).put("lastLesson", "l").put("gone", JSONObject.NULL)
            .put("projects", JSONArray().put(JSONObject().put("id", "a").put("title", "local"))).put("tags", JSONArray().put("l"))
        val remote = JSONObject().put("updatedAt", new).put("lastLesson", "r").put("gone", "kept")
            .put("projects", JSONArray().put(JSONObject().put("id", "b"))).put("tags", JSONArray().put("r"))
        val merged = StateMerger.merge(local, remote)
        assertEquals(listOf("r", "kept", "[\"r\"]", new), listOf(merged["lastLesson"], merged["gone"], merged["tags"].toString(), merged["updatedAt"]))
        assertEquals(listOf("b", "a"), merged.getJSONArray("projects").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } })
        assertEquals("l", StateMerger.merge(local, remote.put("updatedAt", old)).getString("lastLesson"))
    }

    @Test fun apiClientCarriesTheServersFailures() = runBlocking {
        val base = app.getString(R.string.api_base_url)
        val api = NativeApiClient(base)
        val server = Host.start(app)
        try {
            val nonce = api.loginNonce()
            val token = api.googleLogin(StubGoogleAccount.idToken(StubGoogleAccount.EMAIL, nonce), nonce).first.token
            api.saveState(token, 0, JSONObject().put("lastLesson", "a"))
            val conflict = assertThrows(ApiFailure::class.java) { runBlocking { api.saveState(token, 0, JSONObject()) } }
            assertEquals(listOf(409, 1, "a"), listOf(conflict.status, conflict.current?.revision, conflict.current?.state?.getString("lastLesson")))
            val expired = assertThrows(ApiFailure::class.java) { runBlocking { api.verifySession("unknown") } }
            assertEquals(401 to "Your saved session expired. Sign in with Google again.", expired.status to expired.message)
            val other = api.loginNonce()
            val refused = assertThrows(ApiFailure::class.java) { runBlocking { api.googleLogin(StubGoogleAccount.idToken("stranger@example.com", other), other) } }
            assertEquals(403 to "stranger@example.com is not on the Academy's approved list.", refused.status to refused.message)
        } finally { server.stop() }
        assertEquals("The account API must use HTTPS", message { runBlocking { NativeApiClient(base.replace("127.0.0.1", "academy.example")).loginNonce() } })
    }

    @Test fun courseRepositoryJoinsLessonsToTheirMedia() {
        val course = CourseRepository(app)
        assertEquals("chain-check", course.firstLessonId())
        assertEquals(listOf("chain-check", "gear-index"), course.lessonsForModule(1).map { it.getString("id") })
        val lesson = JSONObject().put("photoIds", JSONArray().put("brake").put("missing")).put("videoIds", JSONArray().put("missing"))
        assertEquals(listOf(1, 0), listOf(course.photosForLesson(lesson).size, course.videosForLesson(lesson).size))
    }
}
