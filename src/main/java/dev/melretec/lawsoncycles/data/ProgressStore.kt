/*
 * Keeps one JSON learning record per account in app-private storage, in a directory named by a
 * hash of the normalized email. Each mutating method edits the caller's state object in place,
 * stamps updatedAt, rewrites the whole record through save and returns that object, so callers
 * load once and keep passing the result back. Loading falls back to a fresh empty record on any
 * read or schema problem. Backups wrap the state with a format tag and owner email, and both are
 * checked again on import.
 */
package dev.melretec.lawsoncycles.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ProgressStore(context: Context) {
  private val baseDir = File(context.applicationContext.filesDir, "workspaces")

  /**
   * Trimming and lowercasing map differently cased input to one workspace; the 64 hex characters
   * of the digest are cut to their first 48.
   */
  fun workspaceKey(email: String): String =
    sha256(email.trim().lowercase()).take(48)

  private fun recordFile(email: String): AtomicFile {
    val dir = File(baseDir, workspaceKey(email))
    // The exists check comes first because mkdirs returns false for a directory that is already
    // there.
    if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("Could not create this account's private workspace")
    // Drop all access for everyone, then grant it back to the owner only
    dir.setReadable(false, false)
    dir.setWritable(false, false)
    dir.setExecutable(false, false)
    dir.setReadable(true, true)
    dir.setWritable(true, true)
    dir.setExecutable(true, true)
    // AtomicFile writes to a side file and swaps it in on finishWrite, so readers see either the
    // old or the new complete record.
    return AtomicFile(File(dir, "learning-record.json"))
  }

  @Synchronized
  fun load(email: String, firstLessonId: String): JSONObject {
    val file = recordFile(email)
    return try {
      // A missing file, unreadable bytes or malformed JSON all land in the catch and yield an
      // empty record, which is not written until a later save.
      val text = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
      val parsed = JSONObject(text)
      // optInt gives 0 when schemaVersion is absent, so unversioned records are discarded as
      // empty.
      if (parsed.optInt("schemaVersion") != SCHEMA) emptyState(firstLessonId) else normalize(parsed, firstLessonId)
    } catch (_: Exception) { emptyState(firstLessonId) }
  }

  @Synchronized
  fun save(email: String, state: JSONObject) {
    require(state.optInt("schemaVersion") == SCHEMA) { "Unsupported learning record version" }
    val text = state.toString()
    // The limit is measured in UTF-8 bytes, not characters: 4,194,304 bytes, i.e. 4 MiB.
    require(text.toByteArray(Charsets.UTF_8).size <= MAX_RECORD_BYTES) { "Learning record is too large" }
    val file = recordFile(email)
    var stream: FileOutputStream? = null
    try {
      stream = file.startWrite()
      stream.write(text.toByteArray(Charsets.UTF_8))
      // Syncing before finishWrite puts the bytes on disk before the rename replaces the old file.
      stream.fd.sync()
      file.finishWrite(stream)
    } catch (t: Throwable) {
      // The stream is null only if startWrite itself threw; otherwise the partial side file is
      // discarded and the previous record is kept.
      if (stream != null) file.failWrite(stream)
      throw t
    }
  }

  /**
   * Builds every section that normalize also guarantees, with lastLesson pointing at the given
   * first lesson.
   */
  fun emptyState(firstLessonId: String): JSONObject = JSONObject()
    .put("schemaVersion", SCHEMA)
    .put("lastLesson", firstLessonId)
    .put("studied", JSONObject())
    .put("quizzes", JSONObject())
    .put("notes", JSONObject())
    .put("bookmarks", JSONObject())
    .put("workshop", JSONObject())
    .put("review", JSONObject())
    .put("projects", JSONArray())
    .put("diagnosticDrafts", JSONObject())
    .put("diagnosticSessions", JSONArray())
    .put("flipEstimate", JSONObject())
    .put("updatedAt", Instant.now().toString())

  private fun normalize(state: JSONObject, firstLessonId: String): JSONObject {
    // Round-tripping through a string gives a deep copy, so the caller's object is left untouched.
    val out = JSONObject(state.toString())
    // optString returns an empty string for a missing key, so absent and blank values both get the
    // default.
    if (out.optString("lastLesson").isBlank()) out.put("lastLesson", firstLessonId)
    listOf("studied", "quizzes", "notes", "bookmarks", "workshop", "review", "diagnosticDrafts", "flipEstimate")
      .forEach { if (out.optJSONObject(it) == null) out.put(it, JSONObject()) }
    listOf("projects", "diagnosticSessions")
      .forEach { if (out.optJSONArray(it) == null) out.put(it, JSONArray()) }
    return out
  }

  @Synchronized
  fun markLesson(email: String, state: JSONObject, lessonId: String, score: Int? = null, total: Int? = null): JSONObject {
    // An existing entry keeps its other fields; the score pair is recorded only when both score
    // and total are given.
    val studied = state.optJSONObject("studied") ?: JSONObject().also { state.put("studied", it) }
    val entry = studied.optJSONObject(lessonId) ?: JSONObject()
    entry.put("completed", true).put("completedAt", Instant.now().toString()).put("lastSeen", Instant.now().toString())
    if (score != null && total != null) entry.put("lastScore", score).put("lastTotal", total)
    studied.put(lessonId, entry)
    state.put("lastLesson", lessonId).put("updatedAt", Instant.now().toString())
    save(email, state)
    return state
  }

  @Synchronized
  fun note(email: String, state: JSONObject, lessonId: String, value: String): JSONObject {
    val notes = state.optJSONObject("notes") ?: JSONObject().also { state.put("notes", it) }
    // Blank text deletes the note; longer text is cut to 12,000 characters.
    if (value.isBlank()) notes.remove(lessonId) else notes.put(lessonId, value.take(12_000))
    state.put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  @Synchronized
  fun bookmark(email: String, state: JSONObject, lessonId: String, enabled: Boolean): JSONObject {
    val bookmarks = state.optJSONObject("bookmarks") ?: JSONObject().also { state.put("bookmarks", it) }
    if (enabled) bookmarks.put(lessonId, true) else bookmarks.remove(lessonId)
    state.put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  @Synchronized
  fun quizResult(email: String, state: JSONObject, lessonId: String, score: Int, total: Int, answers: JSONArray): JSONObject {
    val quizzes = state.optJSONObject("quizzes") ?: JSONObject().also { state.put("quizzes", it) }
    // Each attempt is appended with its own UUID and is never trimmed here; answers are stored as
    // a copy.
    val attempts = quizzes.optJSONArray(lessonId) ?: JSONArray()
    attempts.put(JSONObject().put("id", UUID.randomUUID().toString()).put("score", score).put("total", total)
      .put("answers", JSONArray(answers.toString())).put("completedAt", Instant.now().toString()))
    quizzes.put(lessonId, attempts)
    state.put("lastLesson", lessonId).put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  @Synchronized
  fun workshop(email: String, state: JSONObject, lessonId: String, item: JSONObject): JSONObject {
    val workshop = state.optJSONObject("workshop") ?: JSONObject().also { state.put("workshop", it) }
    val current = workshop.optJSONObject(lessonId) ?: JSONObject()
    // put mutates the existing entry, so fields other than practice survive.
    workshop.put(lessonId, current.put("practice", item).put("updatedAt", Instant.now().toString()))
    state.put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  @Synchronized
  fun saveDiagnosticDraft(email: String, state: JSONObject, guideId: String, draft: JSONObject?): JSONObject {
    val drafts = state.optJSONObject("diagnosticDrafts") ?: JSONObject().also { state.put("diagnosticDrafts", it) }
    if (draft == null) drafts.remove(guideId) else drafts.put(guideId, draft)
    state.put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  @Synchronized
  fun finishDiagnostic(email: String, state: JSONObject, guideId: String, trail: JSONArray, notes: String): JSONObject {
    val sessions = state.optJSONArray("diagnosticSessions") ?: JSONArray().also { state.put("diagnosticSessions", it) }
    sessions.put(JSONObject().put("id", UUID.randomUUID().toString()).put("guideId", guideId)
      .put("trail", JSONArray(trail.toString())).put("notes", notes.take(8_000)).put("completedAt", Instant.now().toString()))
    val drafts = state.optJSONObject("diagnosticDrafts") ?: JSONObject().also { state.put("diagnosticDrafts", it) }
    drafts.remove(guideId)
    // Drops from index 0, the oldest, so only the newest 2,000 sessions remain.
    while (sessions.length() > 2_000) sessions.remove(0)
    state.put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  @Synchronized
  fun project(email: String, state: JSONObject, project: JSONObject): JSONObject {
    val projects = state.optJSONArray("projects") ?: JSONArray().also { state.put("projects", it) }
    val id = project.optString("id")
    // Rebuilds the list, swapping in the new project wherever an id matches: with ids [a, b],
    // saving b gives [a, new b]; saving c gives [a, b, c]. Non-object entries are dropped.
    val next = JSONArray(); var replaced = false
    for (i in 0 until projects.length()) {
      val old = projects.optJSONObject(i) ?: continue
      if (old.optString("id") == id) { next.put(project); replaced = true } else next.put(old)
    }
    if (!replaced) next.put(project)
    // Over 500 entries, the oldest are removed first.
    while (next.length() > 500) next.remove(0)
    state.put("projects", next).put("updatedAt", Instant.now().toString()); save(email, state)
    return state
  }

  /**
   * Returns a normalized copy rather than the input, so callers must keep the returned object;
   * save still rejects a state without schemaVersion 1.
   */
  @Synchronized fun replace(email: String, state: JSONObject, firstLessonId: String): JSONObject {
    val clean = normalize(state, firstLessonId)
    clean.put("updatedAt", Instant.now().toString()); save(email, clean)
    return clean
  }

  /**
   * The owner is lowercased, and toString(2) indents nested objects by two spaces.
   */
  fun backupText(state: JSONObject, email: String): String = JSONObject()
    .put("format", "lawson-cycles-native-backup-v1")
    .put("owner", email.lowercase())
    .put("exportedAt", Instant.now().toString())
    .put("state", state)
    .toString(2)

  fun parseBackup(text: String, expectedEmail: String): JSONObject {
    require(text.toByteArray(Charsets.UTF_8).size <= MAX_RECORD_BYTES) { "Backup exceeds the 4 MiB limit" }
    val parsed = JSONObject(text)
    require(parsed.optString("format") == "lawson-cycles-native-backup-v1") { "This isn't a Lawson Cycles native backup" }
    // The owner is matched ignoring case, in step with the lowercased owner that backupText
    // writes.
    require(parsed.optString("owner").equals(expectedEmail, ignoreCase = true)) { "This backup belongs to a different account. It was not imported." }
    val state = parsed.optJSONObject("state") ?: error("Backup is missing its learning record")
    require(state.optInt("schemaVersion") == SCHEMA) { "Unsupported backup schema" }
    // Returns a copy, detached from the parsed backup object.
    return JSONObject(state.toString())
  }

  private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

  companion object {
    internal const val SCHEMA = 1
    private const val MAX_RECORD_BYTES = 4_194_304
  }
}
