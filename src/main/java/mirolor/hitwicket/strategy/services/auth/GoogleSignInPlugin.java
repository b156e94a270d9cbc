/*
 * Runs Google sign-in and sign-out for a Unity game through Android Credential Manager. signIn
 * reads the web client ID from a string resource, builds a Sign in with Google request and hands
 * it to Credential Manager. The result or error comes back on one background thread and is turned
 * into a pipe-separated text message, which is sent to a named Unity object and method. A shared
 * atomic flag lets only one sign-in run at a time: it is set on entry and cleared in finish just
 * before the final reply. signOut only clears Credential Manager state and logs the outcome.
 */
package mirolor.hitwicket.strategy.services.auth;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native bridge for Android Google Sign-In through Credential Manager.
 *
 * Credential Manager callbacks run on a background executor; results are
 * sent back to Unity with UnitySendMessage.
 */
public final class GoogleSignInPlugin {

    private static final String TAG = "HitwicketGoogleSignIn";

    /**
     * A single thread runs every Credential Manager callback from both signIn and signOut, so
     * those callbacks never run at the same time as each other.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Holds true from the moment signIn claims it until finish runs. Each exit path of an accepted
     * signIn shown here goes through finish, so the flag is released on success, error, missing
     * client ID and thrown exceptions alike.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    private GoogleSignInPlugin() {
    }

    /**
     * Shows the Google sign-in account picker. Replies to gameObject.method via
     * UnitySendMessage:
     * "SUCCESS|<idToken>|" on success, "ERROR|<reason>" on failure.
     */
    public static void signIn(final Activity activity,
                              final String gameObject,
                              final String method) {
        // compareAndSet fails while another call holds the flag. This path answers with reply, not
        // finish, so the sign-in already running keeps its claim.
        if (!IN_FLIGHT.compareAndSet(false, true)) {
            reply(gameObject, method, "ERROR|Sign-in already in progress");
            return;
        }
        try {
            String webClientId = webClientId(activity);
            if (webClientId == null) {
                // Uses finish rather than reply because this call owns the flag and must release
                // it.
                finish(gameObject, method, "ERROR|default_web_client_id missing");
                return;
            }

            GetSignInWithGoogleOption option =
                    new GetSignInWithGoogleOption.Builder(webClientId).build();

            GetCredentialRequest request =
                    new GetCredentialRequest.Builder()
                            .addCredentialOption(option)
                            .build();

            CredentialManager credentialManager = CredentialManager.create(activity);
            // Returns at once. The picker is shown over the activity, and later one of the two
            // callbacks below runs on EXECUTOR.
            credentialManager.getCredentialAsync(
                    activity,
                    request,
                    new CancellationSignal(),
                    EXECUTOR,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            Credential credential = response.getCredential();
                            // toReply decides whether this becomes a SUCCESS or an ERROR message.
                            finish(gameObject, method, toReply(credential));
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            Log.w(TAG, "getCredential failed: " + e.getType() + " " + e.getMessage());
                            // When the user dismisses the picker, the reply is the fixed reason
                            // CANCELLED, giving ERROR|CANCELLED. The Unity side can tell this
                            // apart from other failures, whose reason carries the exception type
                            // and message.
                            String reason = (e instanceof GetCredentialCancellationException)
                                    ? "CANCELLED"
                                    : e.getType() + ": " + e.getMessage();
                            finish(gameObject, method, "ERROR|" + reason);
                        }
                    }
            );
        } catch (Throwable t) {
            // Anything thrown while building or submitting the request lands here and still
            // releases the flag through finish.
            Log.e(TAG, "signIn threw", t);
            finish(gameObject, method, "ERROR|" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Clears any cached Credential Manager credential state on sign-out.
     */
    public static void signOut(Activity activity) {
        try {
            // Errors are only logged. No Unity message is sent and IN_FLIGHT is left alone, so
            // sign-out does not interact with a pending sign-in.
            CredentialManager.create(activity).clearCredentialStateAsync(
                    new ClearCredentialStateRequest(),
                    null,
                    EXECUTOR,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            Log.d(TAG, "credential state cleared");
                        }

                        @Override
                        public void onError(ClearCredentialException e) {
                            Log.w(TAG, "clearCredentialState failed: " + e.getMessage());
                        }
                    }
            );
        } catch (Throwable t) {
            Log.e(TAG, "signOut threw", t);
        }
    }

    /**
     * Succeeds only for a CustomCredential whose type is the Google ID token type, and the token
     * is parsed from the credential's data bundle. The success text ends with a separator, so
     * SUCCESS|abc| has an empty field after the token. A parse failure becomes an ERROR with the
     * exception message.
     */
    private static String toReply(Credential credential) {
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            try {
                GoogleIdTokenCredential googleCredential =
                        GoogleIdTokenCredential.createFrom(credential.getData());
                return "SUCCESS|" + googleCredential.getIdToken() + "|";
            } catch (Throwable t) {
                return "ERROR|Invalid Google ID token: " + t.getMessage();
            }
        }
        return "ERROR|Unexpected credential type " + credential.getType();
    }

    /**
     * Looks the resource up by name at run time. getIdentifier returns 0 when the app package has
     * no string named default_web_client_id, and this method then returns null.
     */
    private static String webClientId(Context context) {
        int resId = context.getResources()
                .getIdentifier("default_web_client_id", "string", context.getPackageName());
        return (resId == 0) ? null : context.getString(resId);
    }

    /**
     * Clears the flag before sending, so a new signIn started in response to this reply is
     * accepted.
     */
    private static void finish(String gameObject, String method, String message) {
        IN_FLIGHT.set(false);
        reply(gameObject, method, message);
    }

    private static void reply(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
