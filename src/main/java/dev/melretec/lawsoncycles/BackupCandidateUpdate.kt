/*
 * Sets the activity's backup candidate to the restored JSON, tagged with the current revision and
 * an ISO-8601 timestamp.
 */
package dev.melretec.lawsoncycles

import dev.melretec.lawsoncycles.auth.RemoteState
import java.time.Instant
import org.json.JSONObject

internal class BackupCandidateUpdate(private val activity: MainActivity, private val restored: JSONObject) { fun update() { activity.backupCandidate = RemoteState(activity.revision, Instant.now().toString(), restored) } }
