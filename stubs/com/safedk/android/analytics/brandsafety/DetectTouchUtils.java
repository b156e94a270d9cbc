// Stand-in for SafeDK's brand-safety touch hook (an ad service, not rebuilt): it takes the touch
// and changes nothing in its dispatch.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
    }
}
