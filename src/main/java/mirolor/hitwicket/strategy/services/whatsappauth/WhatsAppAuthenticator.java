/*
 * Bridges WhatsApp one-time-password login to the Unity game: initWhatsapp asks WhatsApp to start
 * the OTP flow, and this receiver then gets the code by broadcast and passes it to Unity or
 * reports the error to analytics.
 */
package mirolor.hitwicket.strategy.services.whatsappauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.whatsapp.otp.android.sdk.WhatsAppOtpHandler;
import com.whatsapp.otp.android.sdk.WhatsAppOtpIncomingIntentHandler;
import com.whatsapp.otp.android.sdk.enums.WhatsAppOtpError;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;

public class WhatsAppAuthenticator extends BroadcastReceiver {
    private final static String TAG = "WhatsAppAuthenticator";

    /**
     * Sends the OTP handshake intent only if WhatsApp is installed; otherwise it does nothing.
     */
    public static void initWhatsapp(Context applicationContext) {
        final WhatsAppOtpHandler whatsAppOtpHandler = new WhatsAppOtpHandler();
        if (whatsAppOtpHandler.isWhatsAppInstalled(applicationContext)) {
             whatsAppOtpHandler.sendOtpIntentToWhatsApp(applicationContext);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming-intent handler calls validateCode with the code on success, or the error
        // callback on failure.
        WhatsAppOtpIncomingIntentHandler whatsAppOtpHandler = new WhatsAppOtpIncomingIntentHandler();
        whatsAppOtpHandler.processOtpCode(intent, this::validateCode, (whatsAppOtpError, e) -> handleError(whatsAppOtpError, e, context));
    }

    private void handleError(WhatsAppOtpError whatsAppOtpError, Exception e, Context context) {
        // Only the error's string form is reported, under the TAG label.
        NotificationAnalyticsTracker.sendFirebaseTracker(context, TAG, whatsAppOtpError.toString());
    }

    // Forwards the received OTP code to the Unity login popup
    private void validateCode(String code) {
        // The first two arguments name a Unity game object and its method, so they must match the
        // Unity side.
        UnityPlayer.UnitySendMessage("WhatsAppLoginPopup", "OnReceiveOTP", code);
    }
}
