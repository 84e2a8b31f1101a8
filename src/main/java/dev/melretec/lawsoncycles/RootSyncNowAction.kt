/*
 * Function object that forwards each invocation to the activity's syncNow.
 */
package dev.melretec.lawsoncycles

internal class RootSyncNowAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.syncNow() }
}
