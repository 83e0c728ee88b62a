/*
 * Launches the app stored by BaseApplication when it gets the button action, sent by
 * BaseApplication's launch receiver or by SonyBraviaReceiver. It tries the package's leanback
 * launch intent first, then its ordinary launch intent, and points whichever it gets at the stored
 * activity. When neither exists it reopens the wizard with error -1; when no app is stored, with
 * error 1.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;

public class MyNetflixButtonReceiver extends BroadcastReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = MyNetflixButtonReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if(context.getString(R.string.broadcast_action_netflix_button).equals(intent.getAction())) {
            //launch the stored user app
            BaseApplication app = (BaseApplication) context.getApplicationContext();
            String pck = app.getLaunchPackage();
            String activity = app.getLaunchActivity();
            if (pck != null && activity != null) {
                Intent launch = context.getPackageManager().getLeanbackLaunchIntentForPackage(pck);
                if (launch == null) {
                    //not leanback ui -> launch with launcher intent
                    launch = context.getPackageManager().getLaunchIntentForPackage(pck);

                    if (launch == null) {
                        //activity could not be launched -> start app to fix it
                        GuidedPreferencesActivity.startWithError(context, -1);
                    } else {
                        // Replaces the resolved launcher component with the stored activity; the
                        // tracking flag false marks the non-leanback path.
                        launch.setClassName(pck, activity);
                        context.startActivity(launch);
                        Tracker.trackLaunch(pck, activity, false);
                    }

                } else {
                    launch.setClassName(pck, activity);
                    // NEW_TASK is required to start an activity from a receiver's context.
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    Tracker.trackLaunch(pck, activity, true);
                }
            } else {
                GuidedPreferencesActivity.startWithError(context, 1);
            }
        }
    }
}
