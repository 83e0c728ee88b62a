/*
 * Forwards tracker calls to Firebase Analytics and shortens long strings first. Event parameter
 * strings and user property values are cut to their last 36 characters, and user property keys
 * longer than 24 characters are rejected. The tutorial hooks map to Firebase's standard tutorial
 * events.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger.tracking;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker extends Tracker {

    private final FirebaseAnalytics analytics;

    public FirebaseTracker(final Context context) {
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    protected void onTutorialComplete() {
        logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
    }

    @Override
    public void logEvent(final String event, final Bundle params) {
        // The caller's bundle is left unchanged; only the copy is shortened, and a null bundle is
        // passed on as null.
        Bundle paramCopy = null;
        if(params != null) {
            paramCopy = new Bundle(params);

            //Limit string parameter values to their last 36 characters
            for(final String key : params.keySet()) {
                final Object value = params.get(key);

                if (value instanceof String) {
                    String stringValue = (String)value;

                    if(stringValue != null && stringValue.length() > 36) {
                        // Keeps the tail: a 40-character value loses its first 4 characters.
                        paramCopy.putString(key, stringValue.substring(stringValue.length() - 36));
                    }
                }
            }
        }

        analytics.logEvent(event, paramCopy);
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Keys of 25 or more characters throw; every key set by Tracker.init is at most 19
        // characters long, so setup never reaches this.
        if(key != null && key.length() > 24) {
            throw new RuntimeException(String.format("Parameter key '%s' is too long. Maximal 32 characters allowed!", key));
        }

        //Only keep the last 36 characters of the value
        if(value != null && value.length() > 36) {
            value = value.substring(value.length() - 36);
        }

        analytics.setUserProperty(key, value);
    }

    @Override
    protected void onTutorialBegin() {
        logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, null);
    }
}
