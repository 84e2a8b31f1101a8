@file:JvmName("CourseRepositoryKt")

package dev.melretec.lawsoncycles.data

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.list(key: String) = array(key).objects()
/**
 * A missing or non-array key gives an empty array, never null.
 */
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
fun JSONObject.strings(key: String) = array(key).strings()
/**
 * Non-object entries are skipped, so indexes may not match the source array.
 */
fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
// Blank entries are skipped.
fun JSONArray.strings() = (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }
/**
 * Explicit JSON null yields "" instead of optString's "null" text.
 */
fun JSONObject.stringOrEmpty(key: String) = if (isNull(key)) "" else optString(key, "")
