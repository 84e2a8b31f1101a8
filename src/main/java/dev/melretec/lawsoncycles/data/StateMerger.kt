/*
 * Merges a local and a remote JSON state snapshot into one object, settling conflicts by comparing
 * ISO-8601 "updatedAt" timestamps. merge picks the winning side at the top level, then mergeObject
 * walks the union of keys recursively. Nested objects decide again by their own timestamps, arrays
 * of id-keyed objects go through mergeArrayById, and any other clash takes the preferred side.
 */
package dev.melretec.lawsoncycles.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object StateMerger {
    fun merge(local: JSONObject, remote: JSONObject): JSONObject {
        // Ties go to local, so two missing timestamps (0 >= 0) favour the local copy.
        val chooseLocal = timestamp(local.optString("updatedAt")) >= timestamp(remote.optString("updatedAt"))
        // The winning side's updatedAt is copied unchanged, even if it is unparseable.
        return mergeObject(local, remote, chooseLocal).put("schemaVersion", ProgressStore.SCHEMA).put("updatedAt", if (chooseLocal) local.optString("updatedAt") else remote.optString("updatedAt"))
    }

    private fun mergeObject(local: JSONObject, remote: JSONObject, preferLocal: Boolean): JSONObject {
        val out = JSONObject()
        val keys = (local.keys().asSequence().toList() + remote.keys().asSequence().toList()).distinct()
        for (key in keys) {
            // A JSON null counts as absent, so a null never overwrites a real value on the other
            // side.
            val hasLocal = local.has(key) && !local.isNull(key)
            val hasRemote = remote.has(key) && !remote.isNull(key)
            when {
                hasLocal && !hasRemote -> out.put(key, local.get(key))
                !hasLocal && hasRemote -> out.put(key, remote.get(key))
                hasLocal && hasRemote -> {
                    val a = local.get(key)
                    val b = remote.get(key)
                    val value = when {
                        a is JSONObject && b is JSONObject -> {
                            val timeA = timestamp(a.optString("updatedAt"))
                            val timeB = timestamp(b.optString("updatedAt"))
                            // Without timestamps on either side, fall back to the parent's preference
                            mergeObject(a, b, if (timeA == 0L && timeB == 0L) preferLocal else timeA >= timeB)
                        }
                        // Arrays are merged by id only when every element on both sides has a
                        // non-blank id; otherwise the whole array comes from the preferred side.
                        a is JSONArray && b is JSONArray && keyed(a) && keyed(b) -> mergeArrayById(a, b, preferLocal)
                        preferLocal -> a
                        else -> b
                    }
                    out.put(key, value)
                }
            }
        }
        return out
    }

    private fun mergeArrayById(a: JSONArray, b: JSONArray, preferLocal: Boolean): JSONArray {
        val byId = linkedMapOf<String, JSONObject>()
        fun values(array: JSONArray) = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        // Remote items seed the map in remote order; local-only ids are appended after them, while
        // a shared id keeps its remote position.
        for (item in values(b)) byId[item.optString("id")] = JSONObject(item.toString())
        for (item in values(a)) {
            val id = item.optString("id")
            val other = byId[id]
            byId[id] = if (other == null) JSONObject(item.toString())
                else {
                    val itemTime = timestamp(item.optString("updatedAt"))
                    val otherTime = timestamp(other.optString("updatedAt"))
                    // When both sides lack timestamps, the parent's preference decides, as in
                    // mergeObject.
                    val itemWins = if (itemTime == 0L && otherTime == 0L) preferLocal else itemTime >= otherTime
                    mergeObject(item, other, itemWins)
                }
        }
        val out = JSONArray()
        byId.values.forEach(out::put)
        return out
    }

    /**
     * An empty array counts as keyed, because all returns true with no elements.
     */
    private fun keyed(array: JSONArray) = (0 until array.length()).all {
        array.optJSONObject(it)?.optString("id").orEmpty().isNotBlank()
    }

    /**
     * A missing or unparseable value gives 0, so any dated item wins over an undated one.
     */
    private fun timestamp(value: String) = try {
        Instant.parse(value).toEpochMilli()
    } catch (e: Exception) {
        0L
    }
}
