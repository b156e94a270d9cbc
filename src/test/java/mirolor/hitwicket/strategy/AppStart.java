package mirolor.hitwicket.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric the way Android does. It does the host's part (the
 * startup provider), resolves the launcher alias and opens its activity, printing the app's log.
 * Run with {@code mvn -q test-compile exec:exec}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static final String STARTUP_AUTHORITY = "mirolor.hitwicket.strategy.androidx-startup";

    /** Starts the startup provider, then opens the activity that the launcher intent resolves to. */
    public static ActivityController<Activity> launch(Intent extras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
            intent.addFlags(extras.getFlags());
        }
        return open(intent);
    }

    /** Starts the startup provider, then opens the activity that the intent names (an alias's target). */
    public static ActivityController<Activity> open(Intent intent) throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, STARTUP_AUTHORITY);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo alias = pm.getActivityInfo(intent.getComponent(), 0);
        String target = alias.targetActivity != null ? alias.targetActivity : alias.name;
        @SuppressWarnings("unchecked")
        Class<Activity> activity = (Class<Activity>) Class.forName(target);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        launch(null);
    }
}
