// Stand-in for the WhatsApp OTP SDK's incoming-code handler (a sign-in service's SDK, not
// served): an intent carrying a code gives the code, one without gives an error value.
package com.whatsapp.otp.android.sdk;

import android.content.Intent;

import com.whatsapp.otp.android.sdk.enums.WhatsAppOtpError;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class WhatsAppOtpIncomingIntentHandler {
    public void processOtpCode(Intent intent, Consumer<String> onCode,
                               BiConsumer<WhatsAppOtpError, Exception> onError) {
        String code = intent != null ? intent.getStringExtra("code") : null;
        if (code == null || code.isEmpty()) {
            onError.accept(WhatsAppOtpError.CODE_MISSING,
                    new IllegalArgumentException("no OTP code in the intent"));
        } else {
            onCode.accept(code);
        }
    }
}
