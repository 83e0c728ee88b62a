/*
 * Provides the emulated TV that the tests build on. A Before hook clears tracker statics that
 * would otherwise carry over between tests. Packages go into a ShadowPackageManager before startTv
 * lets Robolectric create the application. Helpers open the wizard, find its current step and
 * action rows, press dialog buttons and count tracker log lines. Order matters: install first,
 * then startTv, then the wizard or broadcasts, because work the app does while being created sees
 * only what is installed by then.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.analytics.TrackerManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Set;

/** The TV around the app: the device is set up before the app is created from the manifest. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class TvTestBase {
    static final String PLAYER = "com.example.player";
    static final String PLAYER_ACTIVITY = "com.example.player.PlayerActivity";

    /** Shared package manager state: apps can be installed before the app exists. */
    final ShadowPackageManager packages = new ShadowPackageManager();

    @Before
    public void resetProcessStatics() {
        // On a TV the trackers exist once per process; Robolectric makes a new app for each test.
        ReflectionHelpers.<Set<?>>getStaticField(Tracker.class, "trackers").clear();
        ReflectionHelpers.setStaticField(TrackerManager.class, "instance", null);
        // AsyncTasks run inline on the calling thread, so background loading has finished once it
        // returns and an idle delivers the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    MyApplication startTv(String brand) {
        // The brand must be set first: with lazy loading the application is created on the first
        // getApplication, and later calls return that same instance.
        ShadowBuild.setBrand(brand);
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    void installPackage(String packageName, String label, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label lets the package have a name without its own resources.
        info.applicationInfo.nonLocalizedLabel = label;
        // false leaves the package installed but disabled, which isNetflixEnabled reports as not
        // enabled.
        info.applicationInfo.enabled = enabled;
        packages.installPackage(info);
    }

    ActivityInfo installApp(String packageName, String activity, String label, String category) {
        installPackage(packageName, label, true);
        ComponentName component = new ComponentName(packageName, activity);
        // The ActivityInfo is returned so a caller can set fields such as banner before the app
        // reads them.
        ActivityInfo info = packages.addActivityIfNotPresent(component);
        // ACTION_MAIN with the given category is what launcher queries match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
        return info;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<GuidedPreferencesActivity> openWizard(Intent intent) {
        ActivityController<GuidedPreferencesActivity> wizard = Robolectric.buildActivity(GuidedPreferencesActivity.class, intent).setup();
        // Idles so that loading started during setup completes before the test inspects the
        // wizard.
        idle();
        return wizard;
    }

    static GuidedStepFragment step(Activity activity) {
        // Idles first so that pending fragment transactions have committed.
        idle();
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    /** The action row of the showing step whose title starts with the given text. */
    static CheckedTextView action(Activity activity, String title) {
        // Returns null when no row matches. A prefix match lets rows whose text goes on after the
        // title match, and the first match depth-first wins.
        return find(step(activity).getView(), title);
    }

    private static CheckedTextView find(View view, String title) {
        if (view instanceof CheckedTextView && ((CheckedTextView) view).getText().toString().startsWith(title)) {
            return (CheckedTextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckedTextView found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a button of the open dialog, as the person does. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the button's effects, such as a new step or a started activity, are in place on
        // return.
        idle();
    }

    /** How many of the tag's log lines hold all the texts. */
    static long logCount(String tag, String... texts) {
        // An entry counts when its message contains every text; with no texts, every entry for the
        // tag counts.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> Arrays.stream(texts).allMatch(item.msg::contains)).count();
    }
}
