/*
 * Handles the result of a biometric prompt for one of two actions: storing the activity's pending
 * token and email with the authenticated cipher, or unlocking the saved session with it. The
 * pending values must be set before the prompt for a remember request to store anything. An error
 * for either action clears them.
 */
package dev.melretec.lawsoncycles

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class BiometricPromptCallback(
    private val action: BiometricAction,
    private val activity: MainActivity
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // If the result carries no cipher, the callback returns without any message or state
        // change.
        val cipher = result.cryptoObject?.cipher ?: return
        if (action == BiometricAction.Remember) {
            try {
                // If either pending value is missing, it returns silently and leaves the other
                // value in place.
                val token = activity.pendingVaultToken ?: return
                val email = activity.pendingVaultEmail ?: return
                activity.vault.persist(token, email, cipher)
                // The pending values are cleared only after persist returns, so a failed persist
                // leaves them set.
                activity.pendingVaultToken = null
                activity.pendingVaultEmail = null
                activity.setMessage("Biometric unlock enabled.")
            } catch (_: Exception) {
                activity.setMessage("Signed in, but biometric storage could not be enabled.")
            }
        } else {
            // Unlocking is a suspend function, so it runs in the activity's lifecycle scope rather
            // than on the callback thread.
            activity.lifecycleScope.launch { activity.unlockSavedSession(cipher) }
        }
    }
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        activity.setMessage(
            if (action == BiometricAction.Unlock) {
                "Unlock cancelled. Use Google sign-in to continue."
            } else {
                "Biometric unlock wasn't enabled. This session stays open for now."
            }
        )
        activity.pendingVaultToken = null
        activity.pendingVaultEmail = null
    }
    override fun onAuthenticationFailed() { activity.setMessage("Biometric not recognized. Try again.") }
}
