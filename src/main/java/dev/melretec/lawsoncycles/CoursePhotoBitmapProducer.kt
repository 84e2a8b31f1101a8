package dev.melretec.lawsoncycles

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The path must be non-null: a null path throws before any check, while a blank one quietly yields
 * no bitmap.
 */
internal class CoursePhotoBitmapProducer(private val path: String?, private val context: Context) {
    // A blank path, or an asset that can't be opened or decoded, yields no bitmap.
    suspend fun ProduceStateScope<ImageBitmap?>.produce() { value = withContext(Dispatchers.IO) { if (path!!.isBlank()) null else try { context.assets.open(path).use { BitmapFactory.decodeStream(it)?.asImageBitmap() } } catch (e: Exception) { null } } }
}
