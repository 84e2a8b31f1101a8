// The host's part under Robolectric, shared by the start command and the tests: installs the device
// stand-ins, registers the Google account stand-in, and starts the account server where the app's setting points.
package stubs

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import dev.melretec.lawsoncycles.R
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

object Host {
    fun start(app: Application, approved: Set<String> = setOf(StubGoogleAccount.EMAIL)): AccountServer {
        StubKeyStore.install()
        ShadowServiceManager.setServiceAvailability("credential", false)
        shadowOf(app.packageManager).addOrUpdateService(android.content.pm.ServiceInfo().apply {
            packageName = app.packageName
            name = StubGoogleAccount::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
        })
        return AccountServer(URL(app.getString(R.string.api_base_url)).port, approved)
    }
}
