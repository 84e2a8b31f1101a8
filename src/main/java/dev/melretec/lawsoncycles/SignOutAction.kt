/*
 * Function object that, when invoked, calls the activity's signOut.
 */
package dev.melretec.lawsoncycles

internal class SignOutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.signOut() }
}
