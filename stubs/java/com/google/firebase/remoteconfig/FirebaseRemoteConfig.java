// Stand-in for Firebase remote config (not served in a form Maven can use), with the members that
// the app calls; setDefaults reads an XML resource (<defaultsMap><entry><key/><value/></entry>...).
// No config server is reachable here: a fetch completes unsuccessfully and the defaults stay in
// force.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public void setDefaults(int defaultsResource) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(defaultsResource);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText().trim();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    defaults.put(key, value);
                    key = null;
                    value = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w("FirebaseRemoteConfig", "defaults not read", e);
        } finally {
            parser.close();
        }
    }

    /** The value of the key as a long; 0 when it has none or it is no number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(defaults.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i("FirebaseRemoteConfig", "fetch (cache expiration " + cacheExpirationSeconds + " s): no config server reachable");
        TaskCompletionSource<Void> fetch = new TaskCompletionSource<>();
        // Fails whatever the cache expiration, where the library completes from its cache, without
        // the server, while an earlier fetch is younger than it.
        fetch.setException(new IOException("no config server reachable"));
        return fetch.getTask();
    }

    /** A fetch here never brings values, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }
}
