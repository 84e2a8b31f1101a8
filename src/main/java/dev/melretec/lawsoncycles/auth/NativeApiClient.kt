/*
 * Wraps a JSON-over-HTTP account API for sign-in and synced state. Each public suspend method
 * moves to the IO dispatcher and goes through one private request helper, which builds the URL,
 * sets headers and an optional JSON body, and turns non-2xx statuses into ApiFailure. Sign-in
 * first fetches a nonce with loginNonce, then passes it with a Google ID token to googleLogin,
 * whose session token the other calls send as a bearer token. saveState sends the revision the
 * caller last knew, and a 409 reply carries the server's current state inside the failure.
 */
package dev.melretec.lawsoncycles.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.Instant

class NativeApiClient(private val baseUrl: String) {
    suspend fun loginNonce(): String = withContext(Dispatchers.IO) {
        request("GET", "/api/v1/auth/nonce").getString("nonce")
    }

    suspend fun googleLogin(idToken: String, nonce: String): Pair<NativeSession, RemoteState> = withContext(Dispatchers.IO) {
        val response = request("POST", "/api/v1/auth/google", body = JSONObject().put("idToken", idToken).put("nonce", nonce))
        NativeSession(response.getString("token"), response.getString("email"), response.getString("workspaceId"), response.getString("expiresAt")) to response.toRemoteState()
    }

    suspend fun verifySession(token: String): JSONObject = withContext(Dispatchers.IO) { request("GET", "/api/v1/auth/session", token = token) }
    suspend fun loadState(token: String): RemoteState = withContext(Dispatchers.IO) { request("GET", "/api/v1/state", token = token).toRemoteState() }
    suspend fun saveState(token: String, revision: Int, state: JSONObject): RemoteState = withContext(Dispatchers.IO) { request("PUT", "/api/v1/state", token = token, body = JSONObject().put("revision", revision).put("state", state)).toRemoteState() }
    suspend fun logout(token: String): JSONObject = withContext(Dispatchers.IO) { request("POST", "/api/v1/auth/logout", token = token, body = JSONObject()) }

    /**
     * Missing fields fall back to revision 0, the epoch instant as savedAt and an empty state
     * object, so a reply without state still yields a RemoteState.
     */
    private fun JSONObject.toRemoteState() = RemoteState(optInt("revision", 0), optString("savedAt", Instant.EPOCH.toString()), optJSONObject("state") ?: JSONObject())

    private fun request(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        // Rejects any path outside the versioned API prefix or containing "..", so callers cannot
        // reach other routes on the base host.
        require(path.startsWith("/api/v1/") && !path.contains("..")) { "Invalid API path" }
        val url = URL(baseUrl.trimEnd('/') + path)
        // Plain HTTP is only accepted for local development hosts.
        require(url.protocol == "https" || url.host in setOf("127.0.0.1", "10.0.2.2", "localhost")) { "The account API must use HTTPS" }
        (url.openConnection() as HttpURLConnection).let { conn ->
            conn.requestMethod = method
            conn.connectTimeout = 9_000
            conn.readTimeout = 12_000
            // Redirects are not followed, so a 3xx status reaches the error branch below and
            // surfaces as ApiFailure.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-store")
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
                // The 4,194,304-byte cap is checked on the UTF-8 bytes, not the string length,
                // because multibyte characters make the byte count larger.
                require(bytes.size <= 4_194_304) { "Request is too large" }
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            // The finally disconnect runs both on success and when any ApiFailure is thrown.
            try {
                val status = conn.responseCode
                // errorStream can be null, leaving text null; a body is read in full and then cut
                // to 4,194,304 characters.
                val text = (if (status in 200..299) conn.inputStream else conn.errorStream)?.use { input ->
                    input.bufferedReader(StandardCharsets.UTF_8).use { it.readText().take(4_194_304) }
                }
                // An empty or non-JSON body becomes an empty object, so the messages below fall
                // back to their defaults.
                val json = try { JSONObject(text.orEmpty()) } catch (_: Exception) { JSONObject() }
                // Checked before the generic branch so a conflict carries the server's current
                // RemoteState; here a missing savedAt becomes "" and a missing revision 0.
                if (status == 409) {
                    val current = json.optJSONObject("current")
                    throw ApiFailure(status, json.optString("error", "Another device saved newer progress. Your local copy is preserved."), current?.let { RemoteState(it.optInt("revision"), it.optString("savedAt", ""), it.optJSONObject("state") ?: JSONObject()) })
                }
                if (status !in 200..299) {
                    val message = when (status) {
                        401 -> "Your saved session expired. Sign in with Google again."
                        403 -> json.optString("error", "This Google account is not on the Academy's approved list.")
                        404 -> "The Academy API route is not installed yet. Course lessons remain available offline after sign-in on this account."
                        429 -> "Too many sign-in attempts. Wait a moment and try again."
                        else -> json.optString("error", "The Academy server returned HTTP $status.")
                    }
                    throw ApiFailure(status, message)
                }
                return json
            } finally { conn.disconnect() }
        }
    }
}
