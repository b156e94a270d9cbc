// Stand-in for the device's credential service (Google accounts; sign-in services are not
// rebuilt): a Robolectric shadow of the framework CredentialManager that androidx.credentials
// reaches on sdk 35. It answers a Google ID token for a stand-in account, made from the request's
// server client id; a test may make the next request fail with a framework error type.
package mirolor.hitwicket.strategy.services.auth;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    public static final String ACCOUNT = "player@example.com";

    /** A framework GetCredentialException type that the next getCredential fails with. */
    public static volatile String nextError;
    public static volatile int clearCount;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String error = nextError;
        nextError = null;
        if (error != null) {
            executor.execute(() -> callback.onError(new GetCredentialException(error, "refused by the stand-in")));
            return;
        }
        GetSignInWithGoogleOption option = GetSignInWithGoogleOption.createFrom(
                request.getCredentialOptions().get(0).getCredentialRetrievalData());
        Bundle data = new GoogleIdTokenCredential.Builder()
                .setId(ACCOUNT)
                .setIdToken(tokenFor(option.getServerClientId()))
                .build()
                .getData();
        Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
                                        Executor executor,
                                        OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        clearCount++;
        executor.execute(() -> callback.onResult(null));
    }

    public static String tokenFor(String serverClientId) {
        return "id-token." + ACCOUNT + "." + serverClientId;
    }
}
