/*
 * Reads a backup from a content URI, parses it for the given owner and applies the result on the
 * main dispatcher. Any failure becomes a user message.
 */
package dev.melretec.lawsoncycles

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importBackup(uri: Uri, owner: String) {
    try {
        // The whole stream is read first and then cut to 4,194,305 characters, so an oversized
        // file reaches the parser truncated.
        val text = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText().take(4_194_305) }
            ?: error("Couldn't open that backup.")
        val parsed = records.parseBackup(text, owner)
        withContext(Dispatchers.Main) { applyRestoredBackup(parsed) }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) { setMessage(safeError(error, "Backup couldn't be imported.")) }
    }
}
