/*
 * Function object that, when invoked, calls the activity's createProject.
 */
package dev.melretec.lawsoncycles

internal class CreateProjectAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.createProject() }
}
