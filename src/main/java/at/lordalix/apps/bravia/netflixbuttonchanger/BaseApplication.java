/*
 * Holds the app-wide state: a Handler made in the constructor, the "settings" preferences with the
 * chosen launch package and activity, and the Firebase Remote Config instance. onCreate runs the
 * subclass setUp first, then sets up remote config, and only then opens the preferences, so setUp
 * must not touch the launch getters. On a Sony device it also registers a receiver for a decoded
 * action and starts MyService. When that action arrives, the receiver forwards it as an explicit
 * broadcast to MyNetflixButtonReceiver, delayed by the remote value user_app_launch_delay when
 * DeviceUtils reports Netflix enabled.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public abstract class BaseApplication extends Application {

    private Handler handler;
    private SharedPreferences prefs;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Null until registerLaunchReceiver runs, and the receiver ignores every intent while it is
     * null.
     */
    private String launchAction;

    public BaseApplication() {
        handler = new Handler();
    }

    /**
     * Runs at the very start of onCreate, before remote config and prefs exist.
     */
    protected abstract void setUp();

    private final BroadcastReceiver launchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (launchAction != null && launchAction.equals(intent.getAction())) {
                if (DeviceUtils.isNetflixEnabled(context)) {
                    //launch after the delay given by the remote config
                    long delay = remoteConfig.getLong("user_app_launch_delay");
                    // postDelayed takes milliseconds, so the remote value is read as milliseconds;
                    // the Runnable holds the receiver's context until it runs.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendLaunchBroadcast(context);
                        }
                    }, delay);
                } else {
                    sendLaunchBroadcast(context);
                }
            }
        }
    };

    private void sendLaunchBroadcast(Context context) {
        // An explicit component, so only MyNetflixButtonReceiver gets this broadcast, whatever
        // other receivers match the action.
        Intent i = new Intent(context, MyNetflixButtonReceiver.class);
        i.setAction(getString(R.string.broadcast_action_netflix_button));
        sendBroadcast(i);
    }

    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);
        // The XML defaults give getLong a value before any fetch has succeeded.
        remoteConfig.setDefaults(R.xml.default_values);

        fetchRemoteConfig();
    }

    public String getLaunchPackage() {
        return prefs.getString("launch_app_package", null);
    }

    public String getLaunchActivity() {
        return prefs.getString("launch_app_activity", null);
    }


    public BaseApplication setLaunchApp(String pkg, String activity) {
        // True when either key is missing, or a stored value is non-null and differs. Example:
        // stored package "a", new package "b" gives true; the same pair again gives false, so
        // re-saving it is not tracked. A key present with a null value never counts as a change.
        boolean changed = !prefs.contains("launch_app_package") || !prefs.contains("launch_app_activity") || (getLaunchPackage() != null && !getLaunchPackage().equals(pkg)) || (getLaunchActivity() != null && !getLaunchActivity().equals(activity));
        // apply writes to disk in the background, but the getters see the new values right away.
        prefs.edit().putString("launch_app_package", pkg).putString("launch_app_activity", activity).apply();
        if (changed)
            Tracker.trackChange(pkg, activity);
        return this;
    }

    /**
     * Cleared by the fetch completion listener; while set, further calls do nothing.
     */
    private boolean fetching = false;

    public void fetchRemoteConfig() {
        if(!fetching) {
            // 60 * 60 * 24 = 86400 seconds (one day), set to 0 in developer mode.
            long cacheExpiration = 60 * 60 * 24;
            // initRemoteConfig turns developer mode off, so this normally keeps the one-day cache.
            if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }
            remoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            fetching = false;
                            if (task.isSuccessful()) {
                                //apply the fetched config
                                remoteConfig.activateFetched();
                            }
                        }
                    });
            // Set after fetch is started; the listener that clears it runs only when the task
            // completes.
            fetching = true;
        }
    }

    public void registerLaunchReceiver() {
        launchAction = SecretDecoder.getSecret(this, 1);
        IntentFilter intentFilter = new IntentFilter(launchAction);
        // Priority -10 is below the default 0, so in an ordered broadcast receivers left at the
        // default run before this one.
        intentFilter.setPriority(-10);
        registerReceiver(launchReceiver, intentFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setUp();
        // Must precede the receiver registration, which reads remoteConfig when the action
        // arrives.
        initRemoteConfig();

        prefs = getSharedPreferences("settings", MODE_PRIVATE);

        if(DeviceUtils.isSonyDevice()) {
            registerLaunchReceiver();
            Intent intent = new Intent(this, MyService.class);
            startService(intent);
        }

        // SonyBraviaReceiver is turned on only on Sony devices and off elsewhere; DONT_KILL_APP
        // stops the change from killing the running process.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, SonyBraviaReceiver.class), DeviceUtils.isSonyDevice() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
