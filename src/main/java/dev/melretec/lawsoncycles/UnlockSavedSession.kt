/*
 * Restores a saved session after biometric authentication. It recovers the token with the
 * authenticated cipher, checks that the saved email is allowed, and then asks the server to verify
 * the session. An identity mismatch or a 401 or 403 clears the vault. Other API failures and
 * network failures fall back to the saved email.
 */
package dev.melretec.lawsoncycles

import dev.melretec.lawsoncycles.auth.ApiFailure
import java.io.IOException
import java.util.Locale
import javax.crypto.Cipher
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.unlockSavedSession(authenticated: Cipher) {
    setBusy(true)
    try {
        val token = vault.recover(authenticated)
        val email = vault.savedEmail()
        if (!allowed(email)) throw IllegalArgumentException("Saved account is not allowed.")
        try {
            val profile = api.verifySession(token)
            val verified = profile.optString("email").lowercase(Locale.ROOT)
            if (!allowed(verified) || email.lowercase(Locale.ROOT) != verified) {
                vault.clear()
                throw IllegalStateException("Saved session identity didn't match. Sign in again.")
            }
            loadWorkspace(verified, token)
        } catch (failure: ApiFailure) {
            if (failure.status == 401 || failure.status == 403) {
                vault.clear()
                throw IllegalStateException("Google session expired. Sign in again.")
            }
            // Non-auth server failure: continue with the saved identity.
            loadWorkspace(email, token)
        } catch (_: IOException) {
            // Network failure: continue with the saved identity.
            loadWorkspace(email, token)
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the general catch below neither swallows it nor clears the
        // vault.
        throw cancelled
    } catch (error: Exception) {
        // This catch also receives the exceptions thrown above, so each failure except
        // cancellation wipes the vault.
        vault.clear()
        setMessage(safeError(error, "Could not unlock the saved session. Sign in with Google."))
    } finally { setBusy(false) }
}
