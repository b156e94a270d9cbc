/*
 * Switches the app between two icon states. One method enables one of two launcher activity
 * aliases and disables the other through the package manager. The other method sets the current
 * task's Recent Apps label and bitmap, using a mipmap chosen by the same flag. The two methods are
 * independent and share only the log tag and alias names. Neither returns a result, and each
 * catches and logs its own failures.
 */
package mirolor.hitwicket.strategy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Switches the launcher and Recent Apps icons between the default and event variants.
 */
public class SimpleIconSwitcher {
    
    private static final String TAG = "SimpleIconSwitcher";
    /**
     * Fully qualified alias names; each is paired with the running package name to build the
     * component whose enabled state is toggled.
     */
    private static final String DEFAULT_ALIAS = "mirolor.hitwicket.strategy.DefaultLauncher";
    private static final String EVENT_ALIAS = "mirolor.hitwicket.strategy.EventLauncher";
    
    /**
     * ⚠️ WARNING: This method may restart the app, since it switches launcher components.
     */
    public static void changeLauncherIcon(Activity activity, boolean isEvent) {
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            
            Log.d(TAG, "🔄 Switching launcher icon to " + (isEvent ? "EVENT" : "DEFAULT"));
            Log.d(TAG, "⚠️  WARNING: App may restart due to Android component switching");
            
            ComponentName defaultComponent = new ComponentName(packageName, DEFAULT_ALIAS);
            ComponentName eventComponent = new ComponentName(packageName, EVENT_ALIAS);
            
            // DONT_KILL_APP asks the system not to kill the process for these state changes.
            // Calling twice with the same flag just re-applies the same two states.
            if (isEvent) {
                Log.d(TAG, "Enabling event launcher, disabling default...");
                // Enable event activity-alias, disable default activity-alias
                pm.setComponentEnabledSetting(eventComponent, 
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
                        PackageManager.DONT_KILL_APP);
                // The alias to show is enabled before the other is disabled, so the two are never
                // both off. If this second call throws, both stay enabled and the error is only
                // logged.
                pm.setComponentEnabledSetting(defaultComponent, 
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                        PackageManager.DONT_KILL_APP);
                Log.d(TAG, "✅ Event launcher ENABLED, default launcher DISABLED");
            } else {
                Log.d(TAG, "Enabling default launcher, disabling event...");
                // Enable default activity-alias, disable event activity-alias
                pm.setComponentEnabledSetting(defaultComponent, 
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
                        PackageManager.DONT_KILL_APP);
                // Same enable-then-disable order as the event branch, for the same reason.
                pm.setComponentEnabledSetting(eventComponent, 
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                        PackageManager.DONT_KILL_APP);
                Log.d(TAG, "✅ Default launcher ENABLED, event launcher DISABLED");
            }
            
            Log.d(TAG, "🏠 LAUNCHER ICON SWITCHING COMPLETED!");
            Log.d(TAG, "🏠 This changes the actual HOME SCREEN icon");
            Log.d(TAG, "🏠 Go to home screen to see the icon change");
            Log.d(TAG, "🏠 The change may take a few seconds to appear");
            
        } catch (Exception e) {
            // Catches failures such as an IllegalArgumentException when an alias is not declared
            // for this package. The caller is not told the switch failed.
            Log.e(TAG, "❌ Error switching launcher icon: " + e.getMessage(), e);
        }
    }
    
    /**
     * ✅ SAFE: Change Recent Apps icon (no app restart)
     */
    public static void changeRecentAppsIcon(Activity activity, boolean isEvent) {
        try {
            Log.d(TAG, "🔄 Changing Recent Apps icon to " + (isEvent ? "EVENT" : "DEFAULT"));
            Log.d(TAG, "🛡️  SAFE method - no app restart");
            
            // Get icon resource ID
            String iconName = isEvent ? "ic_launcher_event" : "ic_launcher_default";
            // getIdentifier looks the name up at runtime and returns 0 when no mipmap of that name
            // exists in this package, which the next check handles.
            int iconResId = activity.getResources().getIdentifier(iconName, "mipmap", activity.getPackageName());
            
            if (iconResId != 0) {
                // Load bitmap from resource ID
                Bitmap iconBitmap = BitmapFactory.decodeResource(activity.getResources(), iconResId);
                
                // decodeResource returns null when the resource cannot be decoded into a bitmap,
                // so this guard keeps a null icon out of the task description.
                if (iconBitmap != null) {
                    // Create new TaskDescription
                    String taskLabel = isEvent ? "Hitwicket Cricket (Event)" : "Hitwicket Cricket";
                    
                    // The label replaces the name shown for this task in Recent Apps. Only the
                    // task holding this activity changes; the home screen icon does not.
                    ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                            taskLabel, iconBitmap);
                    
                    // Set the task description
                    activity.setTaskDescription(taskDescription);
                    
                    Log.d(TAG, "✅ Recent Apps icon changed successfully!");
                    Log.d(TAG, "📱 Press Recent Apps (⧉) to see the change");
                } else {
                    Log.e(TAG, "❌ Failed to decode bitmap for resource ID: " + iconResId);
                }
            } else {
                Log.e(TAG, "❌ Could not find icon resource: " + iconName);
            }
            
        } catch (Exception e) {
            // Any exception from the lookup, decoding or setting the description is logged and
            // swallowed.
            Log.e(TAG, "❌ Error changing Recent Apps icon: " + e.getMessage(), e);
        }
    }
    
}
