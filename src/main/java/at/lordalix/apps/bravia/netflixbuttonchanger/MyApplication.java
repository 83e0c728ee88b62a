/*
 * Fills in BaseApplication.setUp: gives the Firebase client its Android context and starts Tracker
 * with a Firebase and a Google Analytics backend, before remote config and preferences are set up.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.FirebaseTracker;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.GoogleAnalyticsTracker;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;

import com.firebase.client.Firebase;

public class MyApplication extends BaseApplication {

    @Override
    protected void setUp() {
        //init firebase
        Firebase.setAndroidContext(this);

        //init tracker
        Tracker.init(this, new FirebaseTracker(this), new GoogleAnalyticsTracker(this));
    }
}
