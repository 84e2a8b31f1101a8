/*
 * Function object that forwards each invocation to the activity's syncNow.
 */
package dev.melretec.lawsoncycles

internal class ProgressSyncNowAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.syncNow() }
}
