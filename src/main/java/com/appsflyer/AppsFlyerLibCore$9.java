/*
 * Merges incoming string pairs into a shared attribution map, saves that map as JSON under
 * "deeplinkAttribution" and passes it on. On failure it saves the same map and forwards the error,
 * but only when a static field is set.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9
implements aa.a_2 {
    private Map attributionParams;
    private WeakReference contextRef;

    AppsFlyerLibCore$9(Map map, WeakReference weakReference) {
        this.attributionParams = map;
        this.contextRef = weakReference;
    }

    @Override
    public final void ɩ(Map<String, String> map) {
        // Incoming values overwrite same-key entries, mutating the constructor's map in place.
        for (String key : map.keySet()) {
            this.attributionParams.put(key, map.get(key));
        }
        this.saveDeeplinkAttribution(this.attributionParams);
        AppsFlyerLibCore.access$53400(this.attributionParams);
    }

    @Override
    public final void ı(String error) {
        // If the field is null, nothing is saved or logged.
        if (AppsFlyerLibCore.г != null) {
            this.saveDeeplinkAttribution(this.attributionParams);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n".concat(String.valueOf(error)));
            AppsFlyerLibCore.г.onAttributionFailure(error);
        }
    }

    // Stores the attribution parameters as JSON while the context is still alive.
    private void saveDeeplinkAttribution(Map<String, String> map) {
        // Once the weakly held context is collected, saving is skipped.
        if (this.contextRef.get() != null) {
            String json = new JSONObject(map).toString();
            AppsFlyerLibCore.access$60000((Context)this.contextRef.get(), "deeplinkAttribution", json);
        }
    }
}
