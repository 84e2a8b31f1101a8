package dev.melretec.lawsoncycles.auth

/**
 * A failed account API call: the HTTP status, a message fit to show, and on a 409 the server's
 * current copy.
 */
class ApiFailure(val status: Int, message: String, val current: RemoteState? = null) : Exception(message)
