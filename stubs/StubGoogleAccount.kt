// Stand-in for the Google account on the device (a sign-in service, not rebuilt): an androidx.credentials
// CredentialProvider that answers GetGoogleIdOption with an ID token for one test account and the request's nonce.
package stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class StubGoogleAccount(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().first()
        val idToken = idToken(EMAIL, option.nonce.orEmpty())
        executor.execute { callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idToken).build())) }
    }

    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val EMAIL = "rider@example.com"
        /** An unsigned token whose middle part is base64url JSON claims, the form AccountServer reads. */
        fun idToken(email: String, nonce: String) =
            "stub." + Base64.encodeToString(JSONObject().put("email", email).put("nonce", nonce).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".unsigned"
    }
}
