/*
 * Writes the records' backup text for the snapshot and owner to the chosen URI as UTF-8, then
 * posts the outcome message on the main thread.
 */
package dev.melretec.lawsoncycles

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class BackupExporter(private val activity: MainActivity, private val uri: Uri, private val snapshot: JSONObject, private val owner: String) {
  suspend fun export() {
    try {
      // A null stream throws IllegalStateException, so it reaches the same catch as write
      // failures.
      checkNotNull(activity.contentResolver.openOutputStream(uri)) { "Couldn't open the selected backup destination." }.use { it.write(activity.records.backupText(snapshot, owner).toByteArray(Charsets.UTF_8)) }
      withContext(Dispatchers.Main) { activity.message = "Account-labelled backup exported." }
    } catch (e: Exception) {
      withContext(Dispatchers.Main) { activity.message = activity.safeError(e, "Backup export failed.") }
    }
  }
}
