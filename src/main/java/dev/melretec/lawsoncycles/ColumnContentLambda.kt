/*
 * Packages a call to the activity's columnContent as a (ColumnScope, Composer, Int) function
 * object, capturing index, sections, total, enabled flag and snapshot and forwarding them on each
 * invocation.
 */
package dev.melretec.lawsoncycles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import org.json.JSONObject

internal class ColumnContentLambda(private val activity: MainActivity, private val index: Int, private val items: List<RootSection>, private val total: Int, private val enabled: Boolean, private val snapshot: JSONObject) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) { activity.columnContent(index, items, total, enabled, snapshot, scope, composer, changed) }
}
