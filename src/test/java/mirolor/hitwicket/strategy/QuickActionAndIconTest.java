/*
 * Exercises the quick action plugin and the icon switcher through the public calls the game makes,
 * on an activity opened by AppStart. A published shortcut is read back from ShortcutManager, and
 * its intent is replayed into a fresh game screen, where it must reach Unity as one message. The
 * launcher icon test checks the enabled state of two activity aliases and which one the launcher
 * intent resolves to. The Recent Apps test reads the activity's task description for its label and
 * a sample pixel of its icon.
 */
package mirolor.hitwicket.strategy;

import static mirolor.hitwicket.strategy.TestSupport.await;
import static mirolor.hitwicket.strategy.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;

import mirolor.hitwicket.strategy.services.quickactions.QuickActionPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** Jobs 4 (quick actions), 5 (launcher icon) and 6 (Recent Apps icon), as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionAndIconTest {

    @Test
    public void shortcutIsPublishedOpensTheGameWithItsIdAndIsCleared() throws Exception {
        Activity activity = AppStart.launch(null).get();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        QuickActionPlugin plugin = new QuickActionPlugin(activity);

        // Arguments are id, short label, long label, an icon string, a flag, and a website URL;
        // only the id, long label and URL are checked below.
        plugin.AddShortcut("shop", "Shop", "Open the shop", "\uD83D\uDED2", true, "https://example.org/shop");
        // Publishing is awaited rather than asserted at once, so the test does not depend on it
        // happening on the calling thread.
        await("the shortcut", () -> !shortcuts.getDynamicShortcuts().isEmpty());
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Open the shop", shortcut.getLongLabel().toString());
        Intent intent = shortcut.getIntent();
        assertEquals(HitwicketUnityPlayerActivity.class.getName(), intent.getComponent().getClassName());

        // Opening a new game screen with the shortcut's own intent shows the full path; the
        // message joins id and URL with a vertical bar.
        Robolectric.buildActivity(HitwicketUnityPlayerActivity.class, intent).setup();
        assertEquals(Collections.singletonList(
                "UnitySendMessage QuickActionManager.OnShortcutTriggered: shop|https://example.org/shop"),
                unityMessages());

        plugin.clearShortcuts();
        await("no shortcuts", () -> shortcuts.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void launcherIconSwitchLeavesOneAliasEnabled() throws Exception {
        Activity activity = AppStart.launch(null).get();
        PackageManager pm = activity.getPackageManager();
        ComponentName defaultAlias = new ComponentName(activity, "mirolor.hitwicket.strategy.DefaultLauncher");
        ComponentName eventAlias = new ComponentName(activity, "mirolor.hitwicket.strategy.EventLauncher");

        // Passing true selects the event icon. Exactly one alias must be enabled afterwards, and
        // the package's launch intent must then resolve to the event alias, since only enabled
        // launcher components are found.
        SimpleIconSwitcher.changeLauncherIcon(activity, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(eventAlias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(defaultAlias));
        Intent launcher = pm.getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(eventAlias, launcher.getComponent());

        // False reverses both states.
        SimpleIconSwitcher.changeLauncherIcon(activity, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(defaultAlias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(eventAlias));
    }

    @Test
    public void recentAppsIconTakesTheMatchingLabelAndMipmap() throws Exception {
        Activity activity = AppStart.launch(null).get();

        SimpleIconSwitcher.changeRecentAppsIcon(activity, true);
        // The task description is read from the activity's private field, because the test has no
        // public getter on the activity to read it from.
        ActivityManager.TaskDescription event = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("Hitwicket Cricket (Event)", event.getLabel());
        Bitmap eventIcon = event.getIcon();
        assertNotNull(eventIcon);
        // The event placeholder is an orange diamond, the default one a green square.
        assertEquals(0xFFE67814, eventIcon.getPixel(24, 24));

        SimpleIconSwitcher.changeRecentAppsIcon(activity, false);
        ActivityManager.TaskDescription standard = ReflectionHelpers.getField(activity, "mTaskDescription");
        assertEquals("Hitwicket Cricket", standard.getLabel());
        // Switching back must replace both the label and the icon, shown by the default colour at
        // the same sample point.
        assertEquals(0xFF28A046, standard.getIcon().getPixel(24, 24));
    }
}
