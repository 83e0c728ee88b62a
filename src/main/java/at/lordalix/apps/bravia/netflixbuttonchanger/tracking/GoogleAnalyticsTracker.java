/*
 * Sends each tracked event as a Google Analytics event hit, with the event name as action plus a
 * category and label looked up from that name. User properties are only buffered in a map here.
 * When logEvent gets a non-null bundle, values from that bundle and from the map become numbered
 * custom dimensions. Hits go to the APP tracker held by TrackerManager.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger.tracking;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.analytics.TrackerManager;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsTracker extends Tracker {

    /**
     * Latest value per user property key, written by Tracker.init and sendNetflixEnabled and read
     * on each event; manufacturer and sys_version_release are stored but never sent.
     */
    private final Map<String, String> params = new HashMap<>();

    public GoogleAnalyticsTracker(final Context appContext) {
        // TrackerManager.initialize throws on a second call, so only one instance of this class
        // can be built per process.
        TrackerManager.initialize(appContext);
    }

    /**
     * Event names not listed here fall into the "(unknown)" category.
     */
    private String mapEventCategory(final String event) {
        switch(event) {
            case "user_app_launched":
                return "action";

            case "user_app_changed":
                return "config";

            case "wizard_started":
            case "wizard_finished":
                return "wizard";

            default:
                return "(unknown)";
        }
    }

    /**
     * A null or empty value leaves the dimension unset instead of sending an empty one.
     */
    private final void setOptionalDimension(final HitBuilders.EventBuilder eventBuilder, final int index, final String value) {
        if(!TextUtils.isEmpty(value)) {
            eventBuilder.setCustomDimension(index, value);
        }
    }

    /**
     * An unlisted event name is used as its own label.
     */
    private String mapEventLabel(final String event) {
        switch(event){
            case "user_app_launched":
                return "User App launched";

            case "user_app_changed":
                return "User App Changed";

            case "wizard_started":
                return "Wizard started";

            case "wizard_finished":
                return "Wizard finished";

            default:
                return event;
        }
    }

    /**
     * The first call creates and caches the tracker inside TrackerManager; later calls reuse it.
     */
    private com.google.android.gms.analytics.Tracker getTracker() {
        return TrackerManager.getInstance().getTracker(TrackerManager.Target.APP);
    }

    @Override
    protected void onTutorialComplete() {
        logEvent("wizard_finished", null);
    }

    @Override
    public void logEvent(final String event, final Bundle params) {
        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setAction(event)
                .setCategory(mapEventCategory(event))
                .setLabel(mapEventLabel(event));

        // Tutorial events pass a null bundle, so their hits carry no custom dimensions at all, not
        // even the stored device properties.
        if(params != null) {

            setOptionalDimension(eventBuilder, 1, params.getString("launched_package"));
            setOptionalDimension(eventBuilder, 2, params.getString("launched_activity"));
            // Dimension 3 is left out when the bundle lacks the key, as with trackChange.
            setOptionalDimension(eventBuilder, 3, params.containsKey("isLeanbackActivity") ? String.valueOf(params.getBoolean("isLeanbackActivity")) : null);

            // Dimensions 4 to 10 come from stored user properties; 7 holds the brand and 5 the
            // model, so the indices do not follow the order of these calls.
            setOptionalDimension(eventBuilder, 4, this.params.get("netflix_enabled"));
            setOptionalDimension(eventBuilder, 7, this.params.get("sys_brand"));
            setOptionalDimension(eventBuilder, 5, this.params.get("model"));
            setOptionalDimension(eventBuilder, 6, this.params.get("modelseries"));

            setOptionalDimension(eventBuilder, 8, this.params.get("sys_fingerprint"));
            setOptionalDimension(eventBuilder, 9, this.params.get("sys_version_sdk"));
            setOptionalDimension(eventBuilder, 10, this.params.get("sys_version_inc"));
        }

        getTracker().send(eventBuilder.build());
    }

    @Override
    public void setUserProperty(final String key, final String value) {

        this.params.put(key, value);
    }

    @Override
    protected void onTutorialBegin() {
        logEvent("wizard_started", null);
    }
}
