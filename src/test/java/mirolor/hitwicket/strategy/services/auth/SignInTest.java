/*
 * Drives Google sign-in and sign-out through the plugin on a launched activity, with the framework
 * credential manager replaced by a Robolectric shadow, and reads the game's replies as
 * UnitySendMessage lines. One test holds the plugin's callback executor on a latch so that a
 * second sign-in arrives while the first is pending. The WhatsApp test checks that the handshake
 * broadcast is sent only once the package is installed, and that OTP broadcasts reach the game or
 * are tracked when they carry no code.
 */
package mirolor.hitwicket.strategy.services.auth;

import static mirolor.hitwicket.strategy.TestSupport.await;
import static mirolor.hitwicket.strategy.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.credentials.GetCredentialException;
import android.os.Looper;

import androidx.credentials.exceptions.NoCredentialException;

import mirolor.hitwicket.strategy.AppStart;
import mirolor.hitwicket.strategy.TestSupport;
import mirolor.hitwicket.strategy.services.whatsappauth.WhatsAppAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/** Jobs 13 (Google sign-in) and 14 (WhatsApp OTP), as the game and WhatsApp start them. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String OTP_RETRIEVED = "com.whatsapp.otp.OTP_RETRIEVED";
    /**
     * The target object and method passed to signIn, as they appear in each reply.
     */
    private static final String REPLY = "UnitySendMessage LoginManager.OnGoogleSignIn: ";

    private static void awaitReplies(int count) {
        // Waits until at least this many game messages have arrived.
        await(count + " replies", () -> unityMessages().size() >= count);
    }

    @Test
    public void signInRepliesWithTheIssuedTokenAndSignOutClearsState() throws Exception {
        Activity activity = AppStart.launch(null).get();
        // The shadow builds its token from the request's server client id, so a matching token
        // shows the request carried this resource's id.
        String clientId = activity.getString(activity.getResources()
                .getIdentifier("default_web_client_id", "string", activity.getPackageName()));

        GoogleSignInPlugin.signIn(activity, "LoginManager", "OnGoogleSignIn");
        awaitReplies(1);
        // A success reply is SUCCESS, the token and an empty last field, joined by bars.
        assertEquals(REPLY + "SUCCESS|" + ShadowCredentialManager.tokenFor(clientId) + "|", unityMessages().get(0));

        GoogleSignInPlugin.signOut(activity);
        await("the clear", () -> ShadowCredentialManager.clearCount == 1);
        // Sign-out clears credential state without sending the game a reply.
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void signInErrorsAndASecondCallWhileOneIsInFlight() throws Exception {
        Activity activity = AppStart.launch(null).get();

        // The answer waits on the plugin's callback thread while the game calls again.
        CountDownLatch answering = new CountDownLatch(1);
        // The plugin's callback executor, read by reflection; queuing a blocking task on it holds
        // back the first request's answer.
        Executor callbacks = ReflectionHelpers.getStaticField(GoogleSignInPlugin.class, "EXECUTOR");
        callbacks.execute(() -> {
            try {
                answering.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Consumed by the first request only, which then fails as cancelled.
        ShadowCredentialManager.nextError = GetCredentialException.TYPE_USER_CANCELED;
        GoogleSignInPlugin.signIn(activity, "LoginManager", "OnGoogleSignIn");
        // Arrives while the first is still unanswered, so its error reply comes before the first
        // one's.
        GoogleSignInPlugin.signIn(activity, "LoginManager", "OnGoogleSignIn");
        // Releases the executor so the cancelled answer can be delivered.
        answering.countDown();
        awaitReplies(2);
        // The first request has finished, so this one is accepted and fails with a no-credential
        // error.
        ShadowCredentialManager.nextError = GetCredentialException.TYPE_NO_CREDENTIAL;
        GoogleSignInPlugin.signIn(activity, "LoginManager", "OnGoogleSignIn");
        awaitReplies(3);

        List<String> replies = unityMessages();
        assertEquals(REPLY + "ERROR|Sign-in already in progress", replies.get(0));
        assertEquals(REPLY + "ERROR|CANCELLED", replies.get(1));
        // The error reply joins the androidx exception type and the framework error message.
        assertEquals(REPLY + "ERROR|" + new NoCredentialException().getType() + ": refused by the stand-in",
                replies.get(2));
    }

    @Test
    public void whatsAppHandshakeOnlyWhenInstalledAndOtpReachesTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WhatsAppAuthenticator.initWhatsapp(app);
        // Without WhatsApp installed, no handshake is broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        WhatsAppAuthenticator.initWhatsapp(app);
        // Once the package exists, init sends a handshake aimed at com.whatsapp.
        Intent handshake = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.whatsapp", handshake.getPackage());

        app.sendBroadcast(new Intent(OTP_RETRIEVED).putExtra("code", "482913"));
        // A second OTP broadcast carries no code extra.
        app.sendBroadcast(new Intent(OTP_RETRIEVED));
        // Runs the main looper so the queued broadcasts reach their receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the broadcast with a code reaches the game.
        assertEquals(List.of("UnitySendMessage WhatsAppLoginPopup.OnReceiveOTP: 482913"), unityMessages());
        // The broadcast without a code is tracked as CODE_MISSING instead.
        TestSupport.awaitEvent("name=WhatsAppAuthenticator,", "action=CODE_MISSING");
    }
}
