/*
 * Pairs a JSON state object with an integer revision and savedAt string.
 */
package dev.melretec.lawsoncycles.auth

import org.json.JSONObject

data class RemoteState(val revision: Int, val savedAt: String, val state: JSONObject)
