/*
 * Builds Android launcher dynamic shortcuts and routes a tapped shortcut back into Unity.
 * AddShortcut and clearShortcuts queue their work on one static single-thread executor, so
 * requests from every instance run one at a time in the order they were made. Each queued task
 * checks the API level and ShortcutManager and logs instead of throwing on failure. A shortcut's
 * intent reopens HitwicketUnityPlayerActivity carrying its id and an optional website under the
 * two public extra keys. handleShortcutIntent reads those keys back, joins id and website with
 * '|', and passes the result to the Unity object QuickActionManager.
 */
package mirolor.hitwicket.strategy.services.quickactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import mirolor.hitwicket.strategy.HitwicketUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QuickActionPlugin:
 * - Supports multiple shortcuts
 * - Supports optional website field per shortcut
 * - Adds and clears shortcuts on a background thread
 * - Sends the triggered shortcut to Unity
 */
public class QuickActionPlugin {

    private static final String TAG = "HitwicketUnityActivity: QuickActionPlugin";
    /**
     * Unity delivers the message by name, so a GameObject with this name and a method named by
     * UNITY_CALLBACK_METHOD must exist in the loaded scene.
     */
    private static final String UNITY_OBJECT_NAME = "QuickActionManager";
    private static final String UNITY_CALLBACK_METHOD = "OnShortcutTriggered";
    /**
     * These keys are written by AddShortcut and read by handleShortcutIntent; shortcuts added
     * earlier keep intents with the old key, so changing one stops handleShortcutIntent from
     * recognising them.
     */
    public static final String SHORTCUT_EXTRA_KEY = "shortcut_action";
    public static final String SHORTCUT_WEBKEY_KEY = "shortcut_website";

    /**
     * Serves as the context for the system service lookup, the launch intent and the shortcut
     * builder.
     */
    private final Activity activity;
    // ExecutorService to run shortcut tasks on background thread
    private static final ExecutorService SHORTCUT_EXECUTOR = Executors.newSingleThreadExecutor();

    public QuickActionPlugin(Activity activity) {
        this.activity = activity;
        Log.d(TAG, "QuickActionPlugin initialized with activity: " + activity);
    }

    /**
     * Add a dynamic shortcut safely.
     *
     * @param id             Unique shortcut ID
     * @param shortLabel     Tap label
     * @param longLabel      Hold label
     * @param emojiIcon      Emoji to use as icon
     * @param hasWebsiteField Whether to include a website extra
     * @param websiteUrl     Optional website URL
     */
    public void AddShortcut(String id, String shortLabel, String longLabel, String emojiIcon,
                            boolean hasWebsiteField, String websiteUrl) {

        Log.d(TAG, "AddShortcut() called with id: " + id + ", title: " + shortLabel);

        // Arguments are not checked before queueing; any exception inside the task, for example
        // from a null longLabel, is caught and logged and never reaches the caller.
        SHORTCUT_EXECUTOR.execute(() -> {
            try {
                // ShortcutManager exists only from API 25, so older devices skip the whole
                // request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    Log.d(TAG, "AddShortcut: Android version does not support shortcuts (<7.1)");
                    return;
                }

                ShortcutManager shortcutManager =
                        activity.getSystemService(ShortcutManager.class);

                if (shortcutManager == null) {
                    Log.d(TAG, "AddShortcut: ShortcutManager not available");
                    return;
                }

                Intent intent = new Intent(activity, HitwicketUnityPlayerActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                // The same id names the shortcut and travels in the extra, so the id Unity
                // registers is the id handleShortcutIntent reports back.
                intent.putExtra(SHORTCUT_EXTRA_KEY, id);

                // Add website extra if provided
                if (hasWebsiteField && websiteUrl != null && !websiteUrl.isEmpty()) {
                    // An empty or null URL is left out, so a tap on this shortcut sends Unity only
                    // the id.
                    intent.putExtra(SHORTCUT_WEBKEY_KEY, websiteUrl);
                }

                Icon icon = Icon.createWithBitmap(createEmojiBitmap(emojiIcon));


                // An empty longLabel falls back to shortLabel.
                ShortcutInfo shortcut =
                        new ShortcutInfo.Builder(activity, id)
                                .setShortLabel(shortLabel)
                                .setLongLabel(longLabel.isEmpty() ? shortLabel : longLabel)
                                .setIntent(intent)
                                .setIcon(icon)
                                .build();

                List<ShortcutInfo> list = new ArrayList<>();
                list.add(shortcut);
                // Adding a dynamic shortcut whose id already exists replaces that shortcut.
                shortcutManager.addDynamicShortcuts(list);

                Log.d(TAG, "AddShortcut: Shortcut added -> " + id);

            } catch (Exception e) {
                Log.e(TAG, "AddShortcut failed for id: " + id, e);
            }
        });
    }

    /**
     * Creates a bitmap from an emoji string
     */
    private Bitmap createEmojiBitmap(String emoji) {
        // The text is centred horizontally at x = 128, half of the 256-pixel width; y = 160 is the
        // text baseline, placed below the middle so that a glyph about 128 pixels tall sits near
        // the vertical centre.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(128);
        paint.setTextAlign(Paint.Align.CENTER);

        // A new ARGB_8888 bitmap starts fully transparent, so only the emoji glyph shows in the
        // icon.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(emoji, 128, 160, paint);
        Log.d(TAG, "createEmojiBitmap: Bitmap created for emoji -> " + emoji);
        return bitmap;
    }

    /**
     * Remove all dynamic shortcuts safely on background thread.
     */
    public void clearShortcuts() {
        Log.d(TAG, "clearShortcuts() called");
        // Uses the same executor as AddShortcut, so a clear queued after an add runs after that
        // add has finished.
        SHORTCUT_EXECUTOR.execute(() -> {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    Log.d(TAG, "clearShortcuts: Android version does not support shortcuts (<7.1)");
                    return;
                }

                ShortcutManager shortcutManager =
                        activity.getSystemService(ShortcutManager.class);

                // A missing ShortcutManager also takes the else branch and is logged as having
                // nothing to remove.
                if (shortcutManager != null && !shortcutManager.getDynamicShortcuts().isEmpty()) {
                    shortcutManager.removeAllDynamicShortcuts();
                    Log.d(TAG, "clearShortcuts: All dynamic shortcuts removed");
                } else {
                    Log.d(TAG, "clearShortcuts: No dynamic shortcuts to remove");
                }

            } catch (Exception e) {
                Log.e(TAG, "clearShortcuts failed", e);
            }
        });
    }

    /**
     * Detects a shortcut in the intent and sends it to Unity.
     */
    public static void handleShortcutIntent(Context context, Intent intent) {
        Log.d(TAG, "handleShortcutIntent() called");

        // Intents without the shortcut extra, such as an ordinary app launch, are ignored.
        if (intent == null || !intent.hasExtra(SHORTCUT_EXTRA_KEY)) {
            Log.d(TAG, "handleShortcutIntent: No shortcut extra found in intent");
            return;
        }

        String shortcutId = intent.getStringExtra(SHORTCUT_EXTRA_KEY);
        String webUrl = intent.hasExtra(SHORTCUT_WEBKEY_KEY) ? intent.getStringExtra(SHORTCUT_WEBKEY_KEY) : null;

        Log.d(TAG, "handleShortcutIntent: Shortcut triggered -> " + shortcutId + ", webUrl -> " + webUrl);

        // An extra that is present but null or empty is also ignored.
        if (shortcutId == null || shortcutId.isEmpty()) {
            Log.d(TAG, "handleShortcutIntent: Shortcut ID is empty");
            return;
        }

        // Combine id and url if web url exists, separated by '|'
        String message = shortcutId;
        // Id "daily" with website "W" sends "daily|W", while with no website it sends just
        // "daily"; the two parts can be told apart reliably only if the id contains no '|'.
        if (webUrl != null && !webUrl.isEmpty()) {
            message += "|" + webUrl;
        }

        // Send to Unity immediately
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, UNITY_CALLBACK_METHOD, message);
        Log.d(TAG, "handleShortcutIntent: Message sent to Unity -> " + message);
    }

}
