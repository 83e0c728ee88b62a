/*
 * Keeps a process-wide registry of tracking providers and sends every static tracking call to each
 * of them. init must run first: it stores device details from DeviceUtils and Build as user
 * properties on each provider, registers it, then records whether the Netflix package is enabled.
 * Every other static entry point throws a RuntimeException while the registry is empty. Subclasses
 * implement logEvent, setUserProperty and the two tutorial hooks.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import at.lordalix.apps.bravia.netflixbuttonchanger.DeviceUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class Tracker {

    /**
     * Tracker does not override equals, so registering the same instance twice keeps one entry;
     * the order in which providers are called is not defined.
     */
    private static final Set<Tracker> trackers = new HashSet<>();

    /**
     * Can be called again later to refresh the value; GoogleAnalyticsTracker then sends the new
     * value with later events.
     */
    public static final void sendNetflixEnabled(final Context context) {
        if(trackers == null || trackers.isEmpty()) {
            throw new RuntimeException("Tracking has not yet been initialized! Please call Tracker.init() first!");
        }

        final String netflixAvailable = Boolean.toString(DeviceUtils.isNetflixEnabled(context));

        for (final Tracker tracker : trackers) {
            tracker.setUserProperty("netflix_enabled", netflixAvailable);
        }
    }

    /**
     * Properties are set before a tracker is added, so a provider never gets events before its
     * device properties. With no providers the loop does nothing and sendNetflixEnabled throws.
     */
    public static final void init(final Context context, final Tracker... providers) {
        for (final Tracker tracker : providers) {
            tracker.setUserProperty("sys_brand", DeviceUtils.getBrand(context));
            tracker.setUserProperty("manufacturer", Build.MANUFACTURER);
            tracker.setUserProperty("model", DeviceUtils.getModelName(context));
            tracker.setUserProperty("modelseries", DeviceUtils.getModelSeries(context));
            tracker.setUserProperty("sys_fingerprint", Build.FINGERPRINT);
            tracker.setUserProperty("sys_version_inc", Build.VERSION.INCREMENTAL);
            tracker.setUserProperty("sys_version_release", Build.VERSION.RELEASE);
            // Turns the int into text, e.g. 23 becomes "23".
            tracker.setUserProperty("sys_version_sdk", Build.VERSION.SDK_INT + "");

            trackers.add(tracker);
        }

        sendNetflixEnabled(context);
    }

    protected abstract void onTutorialBegin();
    protected abstract void onTutorialComplete();

    public abstract void logEvent(final String event, final Bundle params);
    public abstract void setUserProperty(final String key, final String value);

    public static final void trackLaunch(final String packageName, final String activityName, final boolean isLeanback) {
        final Bundle startParams = buildLaunchBundle(packageName, activityName);
        // Only launch events carry isLeanbackActivity; change events do not.
        startParams.putBoolean("isLeanbackActivity", isLeanback);
        sendEvent("user_app_launched", startParams);
    }

    public static final void sendEvent(final String event, final Bundle params) {
        if(trackers == null || trackers.isEmpty()) {
            throw new RuntimeException("Tracking has no yet been initialized! Please call Tracker.init() first!");
        }

        for (final Tracker tracker : trackers) {
            tracker.logEvent(event, params);
        }
    }

    public static final void trackChange(final String packageName, final String activityName) {
        final Bundle changeParams = buildLaunchBundle(packageName, activityName);
        sendEvent("user_app_changed", changeParams);
    }

    /**
     * Both names must be non-null. A package prefix is stripped from the activity: package
     * "com.example.app" with activity "com.example.app.MainActivity" gives ".MainActivity", while
     * an activity without that prefix is kept whole.
     */
    private static final Bundle buildLaunchBundle(final String packageName, final String activityName) {
        final Bundle startParams = new Bundle();
        startParams.putString("launched_package", packageName);
        startParams.putString("launched_activity", activityName.startsWith(packageName) ? activityName.substring(packageName.length()) : activityName);

        return startParams;
    }

    /**
     * Calls each provider's hook; in the subclasses shown it logs a tutorial event with no
     * parameters.
     */
    public static final void beginTutorial() {
        if(trackers == null || trackers.isEmpty()) {
            throw new RuntimeException("Tracking has no yet been initialized! Please call Tracker.init() first!");
        }

        for(final Tracker tracker : trackers) {
            tracker.onTutorialBegin();
        }
    }

    public static final void completeTutorial() {
        if(trackers == null || trackers.isEmpty()) {
            throw new RuntimeException("Tracking has no yet been initialized! Please call Tracker.init() first!");
        }

        for(final Tracker tracker : trackers) {
            tracker.onTutorialComplete();
        }
    }
}
