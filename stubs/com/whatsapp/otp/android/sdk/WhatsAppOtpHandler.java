// Stand-in for the WhatsApp OTP SDK's handshake (a sign-in service's SDK, not served): WhatsApp
// counts as installed when the PackageManager knows its package, and the handshake is a broadcast
// to it naming this app.
package com.whatsapp.otp.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WhatsAppOtpHandler {
    static final String[] WHATSAPP_PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};
    static final String ACTION_OTP_REQUESTED = "com.whatsapp.otp.OTP_REQUESTED";

    public boolean isWhatsAppInstalled(Context context) {
        return installedPackage(context) != null;
    }

    public void sendOtpIntentToWhatsApp(Context context) {
        String whatsApp = installedPackage(context);
        if (whatsApp == null) {
            return;
        }
        Intent handshake = new Intent(ACTION_OTP_REQUESTED)
                .setPackage(whatsApp)
                .putExtra("package_name", context.getPackageName());
        context.sendBroadcast(handshake);
    }

    private static String installedPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String name : WHATSAPP_PACKAGES) {
            try {
                pm.getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }
}
