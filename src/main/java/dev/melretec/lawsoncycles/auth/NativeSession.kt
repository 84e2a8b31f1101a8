/*
 * Holds a signed-in session's bearer token, email, workspace and expiry string.
 */
package dev.melretec.lawsoncycles.auth

data class NativeSession(val token: String, val email: String, val workspaceId: String, val expiresAt: String)
