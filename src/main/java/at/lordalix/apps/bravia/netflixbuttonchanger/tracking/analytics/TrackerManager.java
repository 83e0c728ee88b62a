/*
 * Holds one process-wide Google Analytics setup. initialize creates the single instance,
 * getInstance returns it, and getTracker creates one Google Analytics tracker per Target on first
 * request and caches it. All three are synchronized, so concurrent first calls cannot create two
 * instances or two trackers.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger.tracking.analytics;

import android.content.Context;

import at.lordalix.apps.bravia.netflixbuttonchanger.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * A singleton class to manage the TRACKER life cycle.
 */
public final class TrackerManager {
    public enum Target {
        // Send hits to APP tracker.
        APP,
    }

    private static TrackerManager instance;

    /**
     * Initializes the singleton instance of this class.
     */
    public static synchronized void initialize(final Context appContext) {
        if (instance != null) {
            // A second call fails rather than replacing the instance, so trackers already handed
            // out stay the only ones.
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new TrackerManager(appContext);
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static synchronized TrackerManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private final Map<Target, Tracker> trackersByTarget =
            new HashMap<>();

    private final Context appContext;

    private TrackerManager(Context appContext) {
        // Keeps the application context, which lives as long as the process, so the static
        // instance does not keep an Activity reachable.
        this.appContext = appContext.getApplicationContext();
    }

    public synchronized Tracker getTracker(Target target) {
        if (!trackersByTarget.containsKey(target)) {
            Tracker tracker;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);

            switch (target) {
                case APP:
                    // Tracker settings are loaded from the app_tracker XML resource.
                    tracker = analytics.newTracker(R.xml.app_tracker);
                    tracker.c(true);
                    break;
                default:
                    // Reached only by a Target that has no case above.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }

            trackersByTarget.put(target, tracker);
        }

        return trackersByTarget.get(target);
    }

}
