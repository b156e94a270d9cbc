// Stand-in for Firebase Remote Config (its server is out of reach here). fetchAndActivate reads
// the template, a JSON object of parameter -> value, from the file that the system property
// firebase.remoteconfig.file names; with no setting or no readable file the task fails, as the
// real one does without its server, and the values activated before stay.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    public static final String TEMPLATE_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Task<Void> task = new Task<>();
        task.complete(true);
        return task;
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        String path = System.getProperty(TEMPLATE_FILE_PROPERTY);
        try {
            if (path == null) {
                throw new IllegalStateException("no Remote Config template file is set");
            }
            JSONObject template = new JSONObject(
                    new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, String.valueOf(template.get(key)));
            }
            synchronized (activated) {
                activated.clear();
                activated.putAll(fetched);
            }
            task.complete(true);
        } catch (Exception e) {
            task.complete(false);
        }
        return task;
    }

    public String getString(String key) {
        synchronized (activated) {
            String value = activated.get(key);
            return value != null ? value : "";
        }
    }
}
