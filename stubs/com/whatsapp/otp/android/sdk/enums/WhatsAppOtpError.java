// Stand-in for the WhatsApp OTP SDK's error values (a sign-in service's SDK, not served).
package com.whatsapp.otp.android.sdk.enums;

public enum WhatsAppOtpError {
    CODE_MISSING
}
