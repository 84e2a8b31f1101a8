/*
 * Function object that, when invoked, calls the activity's exportBackup.
 */
package dev.melretec.lawsoncycles

internal class ExportBackupAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.exportBackup() }
}
