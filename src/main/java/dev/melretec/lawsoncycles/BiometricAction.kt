/*
 * Enumerates two biometric actions, Unlock and Remember, as fixed enum constants.
 */
package dev.melretec.lawsoncycles

enum class BiometricAction {
    Unlock,
    Remember
}
