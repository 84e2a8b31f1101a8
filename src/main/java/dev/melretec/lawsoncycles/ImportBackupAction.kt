/*
 * Function object that, when invoked, calls the activity's importBackup.
 */
package dev.melretec.lawsoncycles

internal class ImportBackupAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.importBackup() }
}
