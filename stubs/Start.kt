// The start command (see README): MainActivity launched under Robolectric, the app's host here, with the
// stand-ins from Host; writes what it shows to target/start.png. Not a test: surefire runs it only by name.
package stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import dev.melretec.lawsoncycles.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val server = Host.start(compose.activity.application)
        try {
            compose.waitForIdle()
            File("target/start.png").outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally { server.stop() }
    }
}
