// Stand-in for the Academy account API that auth/NativeApiClient talks to (the real server can't be had
// here): a small working server on JDK com.sun.net.httpserver, on this machine, answering from what it stores.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class AccountServer(port: Int, private val approved: Set<String>) {
    private val nonces = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, String>()
    private val states = mutableMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { answer(it) }; start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val (status, reply) = synchronized(this) { route("${exchange.requestMethod} ${exchange.requestURI.path}", if (text.isBlank()) JSONObject() else JSONObject(text), token) }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun state(email: String) = states.getOrPut(email) { JSONObject().put("revision", 0).put("savedAt", Instant.EPOCH.toString()).put("state", JSONObject()) }

    private fun route(call: String, body: JSONObject, token: String): Pair<Int, JSONObject> {
        val email = sessions[token]
        return when {
            call == "GET /api/v1/auth/nonce" -> 200 to JSONObject().put("nonce", UUID.randomUUID().toString().also { nonces += it })
            call == "POST /api/v1/auth/google" -> {
                // The ID token is the Google account stand-in's: its middle part is base64url JSON claims.
                val claims = JSONObject(String(Base64.getUrlDecoder().decode(body.optString("idToken").split(".").getOrElse(1) { "" })))
                val nonce = body.optString("nonce")
                val account = claims.optString("email").lowercase()
                when {
                    !nonces.remove(nonce) || claims.optString("nonce") != nonce -> 401 to JSONObject().put("error", "Sign-in nonce is not valid.")
                    account !in approved -> 403 to JSONObject().put("error", "$account is not on the Academy's approved list.")
                    else -> 200 to JSONObject(state(account).toString()).put("token", UUID.randomUUID().toString().also { sessions[it] = account }).put("email", account)
                        .put("workspaceId", account.hashCode().toString(16)).put("expiresAt", Instant.now().plusSeconds(86_400).toString())
                }
            }
            email == null -> 401 to JSONObject().put("error", "Unknown session.")
            call == "GET /api/v1/auth/session" -> 200 to JSONObject().put("email", email)
            call == "GET /api/v1/state" -> 200 to state(email)
            call == "PUT /api/v1/state" -> {
                val current = state(email)
                if (body.optInt("revision") != current.optInt("revision")) 409 to JSONObject().put("error", "Another device saved newer progress. Both copies were merged; sync again to save them.").put("current", current)
                else 200 to JSONObject().put("revision", current.optInt("revision") + 1).put("savedAt", Instant.now().toString()).put("state", body.optJSONObject("state")).also { states[email] = it }
            }
            call == "POST /api/v1/auth/logout" -> 200 to JSONObject().also { sessions.remove(token) }
            else -> 404 to JSONObject().put("error", "No such route.")
        }
    }
}
