/*
 * Function object that, when invoked, calls the activity's signInGoogle.
 */
package dev.melretec.lawsoncycles

internal class SignInGoogleAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.signInGoogle() }
}
