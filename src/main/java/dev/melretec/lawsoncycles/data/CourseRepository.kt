/*
 * Parses course.json from the app assets once, at construction, and exposes its top-level arrays
 * as lists of JSON objects plus maps keyed by each entry's id. The per-lesson helpers resolve id
 * lists through those maps and drop ids with no match. The extensions below treat a missing or
 * non-array key as empty, so absent sections give empty lists.
 */
package dev.melretec.lawsoncycles.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class CourseRepository(context: Context) {
    /**
     * Reading runs in the constructor, so a missing asset or malformed JSON makes construction
     * throw.
     */
    val root: JSONObject = context.assets.open("course.json").bufferedReader().use { JSONObject(it.readText()) }
    val modules: List<JSONObject> = root.list("modules")
    val lessons: List<JSONObject> = root.list("lessons")
    val glossary: List<JSONObject> = root.list("glossary")
    val photos: List<JSONObject> = root.list("photos")
    val videos: List<JSONObject> = root.list("videos")
    val guides: List<JSONObject> = root.list("guides")
    val sources: List<JSONObject> = root.list("sources")
    val flipGuide: List<JSONObject> = root.list("flipGuide")
    val toolVisuals: List<JSONObject> = root.list("nativeToolVisuals")
    /**
     * For a duplicate id, associateBy keeps the last entry; entries without an id are keyed under
     * 0 or "".
     */
    val moduleById = modules.associateBy { it.optInt("id") }
    val lessonById = lessons.associateBy { it.optString("id") }
    val photoById = photos.associateBy { it.optString("id") }
    val videoById = videos.associateBy { it.optString("id") }
    val guideById = guides.associateBy { it.optString("id") }
    val glossaryById = glossary.associateBy { it.optString("id") }
    fun lessonsForModule(moduleId: Int) = lessons.filter { it.optInt("moduleId") == moduleId }
    fun quizCount() = lessons.sumOf { it.array("quiz").length() }
    fun firstLessonId() = lessons.firstOrNull()?.optString("id").orEmpty()
    fun videosForLesson(lesson: JSONObject) = lesson.strings("videoIds").mapNotNull { videoById[it] }
    fun photosForLesson(lesson: JSONObject) = lesson.strings("photoIds").mapNotNull { photoById[it] }
    fun toolGlossary() = glossary.filter { it.optJSONObject("tool") != null }
}

fun JSONObject.list(key: String) = array(key).objects()
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
fun JSONObject.strings(key: String) = array(key).strings()
/**
 * Non-object elements are dropped, so result positions may differ from the array's.
 */
fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
// Blank entries are skipped.
fun JSONArray.strings() = (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }
/**
 * A JSON null or missing key gives "", where optString alone would give "null" for null.
 */
fun JSONObject.stringOrEmpty(key: String) = if (isNull(key)) "" else optString(key, "")
