/*
 * Checks the branches and failure paths behind the jobs: the brand gate at start, the launch-error
 * entry into the wizard, restart handling, the Netflix step's dialogs and settings fallbacks,
 * launching launcher-only or missing apps, device helpers, app list building, and the rules the
 * trackers apply to names, lengths and initialisation. Like JobsTest, each test sets up packages
 * first and creates the application with startTv, except where it calls helpers directly on the
 * Robolectric application.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity.AppDetail;
import at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity.AppSelectionFragment;
import at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity.NetflixFragment;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.FirebaseTracker;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.analytics.TrackerManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends TvTestBase {

    @Test
    public void appStartElsewhereDisablesTheReceiverAndStartsNothing() {
        // Under a brand other than "Sony" no service is requested, SonyBraviaReceiver is disabled,
        // and no run-time receiver for secret 1 exists.
        MyApplication app = startTv("Philips");

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SonyBraviaReceiver.class)));
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.getIntentFilter().hasAction(SecretDecoder.getSecret(app, 1))));
    }

    @Test
    public void launchFailureSkipsNetflixStepAndShowsErrorDialog() {
        installPackage("com.netflix.ninja", "Netflix", true);
        MyApplication app = startTv("Sony");

        // Error -1 skips the Netflix step even with Netflix enabled and opens the error dialog
        // over app selection.
        GuidedPreferencesActivity wizard = openWizard(new Intent().putExtra("error", -1)).get();

        assertTrue(step(wizard) instanceof AppSelectionFragment);
        assertEquals(app.getString(R.string.error_dlg_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void restartReloadsAndAddsASelectionStep() {
        startTv("Sony");
        ActivityController<GuidedPreferencesActivity> wizard = openWizard(new Intent());
        AppSelectionFragment first = (AppSelectionFragment) step(wizard.get());

        // A full stop and restart makes the wizard show a new AppSelectionFragment while the back
        // stack still holds a single entry.
        wizard.pause().stop().restart().start().resume();

        assertTrue(step(wizard.get()) instanceof AppSelectionFragment);
        assertTrue(step(wizard.get()) != first);
        assertEquals(1, wizard.get().getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void netflixStepDialogs() {
        installPackage("com.netflix.ninja", "Netflix", true);
        // A brand other than "Sony" selects the general warning message.
        MyApplication app = startTv("Philips");
        GuidedPreferencesActivity wizard = openWizard(new Intent()).get();

        // Elsewhere the general warning shows; Cancel stays on the Netflix step.
        action(wizard, app.getString(R.string.netflix_page_action_use_netflix)).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.netflix_dlg_warning_message), shadowOf(warning).getMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(step(wizard) instanceof NetflixFragment);

        // "Don't use": the TV settings' app management for Netflix.
        action(wizard, app.getString(R.string.netflix_page_action_dont_use_netflix)).performClick();
        // Confirming "don't use" starts the TV settings app management screen for
        // com.netflix.ninja; activities are not checked yet, so the start is recorded even though
        // nothing resolves it.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.tv.settings.device.apps.AppManagementActivity", settings.getComponent().getClassName());
        assertEquals("com.netflix.ninja", settings.getStringExtra("com.android.tv.settings.device.apps.PACKAGE_NAME"));

        // Without TV settings, the generic app details; without both, an error dialog.
        shadowOf(app).checkActivities(true);
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        packages.addActivityIfNotPresent(details);
        // An application details intent with data package:com.netflix.ninja resolves only through
        // a filter with this action, the default category and the package scheme.
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        packages.addIntentFilterForActivity(details, filter);
        action(wizard, app.getString(R.string.netflix_page_action_dont_use_netflix)).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("package:com.netflix.ninja", shadowOf(app).getNextStartedActivity().getDataString());

        // Without the details activity neither target resolves, so the error message is shown
        // instead.
        packages.removeActivity(details);
        action(wizard, app.getString(R.string.netflix_page_action_dont_use_netflix)).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.netflix_dlg_warning_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void launchOfLauncherAppAndOfAnAppThatCannotStart() {
        installApp("com.example.radio", "com.example.radio.RadioActivity", "Radio", Intent.CATEGORY_LAUNCHER);
        MyApplication app = startTv("Sony");
        Intent button = new Intent(app.getString(R.string.broadcast_action_netflix_button)).setClass(app, MyNetflixButtonReceiver.class);

        // A launcher-only app still launches, tracked with dimension3=false.
        app.setLaunchApp("com.example.radio", "com.example.radio.RadioActivity");
        app.sendBroadcast(button);
        idle();
        assertEquals("com.example.radio.RadioActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, logCount("GoogleAnalytics", "action=user_app_launched", "dimension3=false"));

        // com.example.gone is not installed, so the launch fails and the wizard opens with error
        // -1, the value the launch-failure test passes in.
        app.setLaunchApp("com.example.gone", "com.example.gone.Main");
        app.sendBroadcast(button);
        idle();
        assertEquals(-1, shadowOf(app).getNextStartedActivity().getIntExtra("error", 0));
    }

    @Test
    public void hiddenBroadcastLaunchesAtOnceWhenNetflixIsDisabled() {
        installPackage("com.netflix.ninja", "Netflix", false);
        MyApplication app = startTv("Sony");

        // With the package disabled the wizard starts at once rather than after the delay.
        app.sendBroadcast(new Intent(SecretDecoder.getSecret(app, 1)));
        idle();

        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("error", 0));
    }

    @Test
    public void secretsOtherThan1AreNull() {
        // Only index 1 has a value.
        assertNull(SecretDecoder.getSecret(RuntimeEnvironment.getApplication(), 2));
    }

    @Test
    public void deviceRules() {
        ShadowSystemProperties.override("test.empty", "");
        ShadowSystemProperties.override("test.value", "bravia");
        // Empty values are skipped, and when every property is empty the result is null.
        assertEquals("bravia", DeviceUtils.getFirstSystemProperty("test.empty", "test.value"));
        assertNull(DeviceUtils.getFirstSystemProperty("test.empty"));

        // The upper-case "SONY" still counts, so the brand test ignores case.
        ShadowBuild.setBrand("SONY");
        assertTrue(DeviceUtils.isSonyDevice());
        ShadowBuild.setBrand("Philips");
        assertFalse(DeviceUtils.isSonyDevice());

        // Netflix counts as not enabled both when the package is absent and when it is installed
        // but disabled.
        assertFalse(DeviceUtils.isNetflixEnabled(RuntimeEnvironment.getApplication()));
        installPackage("com.netflix.ninja", "Netflix", false);
        assertFalse(DeviceUtils.isNetflixEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadAppsSortsByLabelKeepingOneLeanbackEntryALabel() {
        // "Alpha" and "alpha" differ only in case, yet only com.example.tv survives; by the test
        // name, the leanback entry is the one kept.
        installApp("com.example.tv", "com.example.tv.Main", "Alpha", Intent.CATEGORY_LEANBACK_LAUNCHER);
        installApp("com.example.phone", "com.example.phone.Main", "alpha", Intent.CATEGORY_LAUNCHER);
        installApp("com.example.b", "com.example.b.Main", "Beta", Intent.CATEGORY_LAUNCHER);

        List<String> apps = new ArrayList<>();
        for (AppDetail app : GuidedPreferencesActivity.loadApps(RuntimeEnvironment.getApplication().getPackageManager())) {
            apps.add(app.label + " " + app.packageName);
        }

        // The app's own entry is listed too, under "Button Launcher", and sorts after Beta.
        assertEquals(List.of("Alpha com.example.tv", "Beta com.example.b", "Button Launcher " + RuntimeEnvironment.getApplication().getPackageName()), apps);
    }

    @Test
    public void setLaunchAppTracksOnlyChangesShorteningThePackagePrefix() {
        MyApplication app = startTv("Sony");

        // Setting the same app twice logs one change, and an activity inside its package is logged
        // with the package prefix cut to ".PlayerActivity".
        app.setLaunchApp(PLAYER, PLAYER_ACTIVITY).setLaunchApp(PLAYER, PLAYER_ACTIVITY);
        assertEquals(1, logCount("FirebaseAnalytics", "event user_app_changed"));
        assertEquals(1, logCount("FirebaseAnalytics", "launched_activity=.PlayerActivity"));

        // An activity outside the package keeps its full name.
        app.setLaunchApp(PLAYER, "org.other.Main");
        assertEquals(1, logCount("FirebaseAnalytics", "launched_activity=org.other.Main"));
    }

    @Test
    public void firebaseKeepsTheLast36CharactersAndRefusesLongKeys() {
        FirebaseTracker tracker = new FirebaseTracker(RuntimeEnvironment.getApplication());
        Bundle params = new Bundle();
        // The value is 40 characters; keeping the last 36 drops "0123". The closing brace in the
        // expected line shows it is the last field logged.
        params.putString("launched_package", "0123" + "abcdefghijklmnopqrstuvwxyz0123456789");

        tracker.logEvent("user_app_launched", params);

        assertEquals(1, logCount("FirebaseAnalytics", "launched_package=abcdefghijklmnopqrstuvwxyz0123456789}"));
        // This key is 25 characters long and must be refused.
        assertThrows(RuntimeException.class, () -> tracker.setUserProperty("a_user_property_too_long_", "x"));
    }

    @Test
    public void googleAnalyticsMapsCategoryAndLabelAndAddsDimensionsOnlyWithParams() {
        startTv("Sony");

        Tracker.sendEvent("no user app defined", null);
        Tracker.trackChange(PLAYER, PLAYER_ACTIVITY);

        // With null params the category is "(unknown)", the label repeats the action and no
        // dimension is added.
        assertEquals(1, logCount("GoogleAnalytics", "hit {action=no user app defined, category=(unknown), label=no user app defined}"));
        // A change is logged with category config, dimension1 set to the package and an empty
        // dimension10.
        assertEquals(1, logCount("GoogleAnalytics", "category=config, dimension1=" + PLAYER + ", dimension10="));
        assertEquals(1, logCount("GoogleAnalytics", "dimension7=Sony, dimension8=robolectric, dimension9=35, label=User App Changed}"));
    }

    @Test
    public void trackingRefusesASecondInitAndEventsBeforeInit() {
        // No tracker exists before startTv, so sending fails; once the application exists, a
        // second initialize throws IllegalStateException.
        assertThrows(RuntimeException.class, () -> Tracker.sendEvent("wizard_started", null));

        startTv("Sony");
        assertThrows(IllegalStateException.class, () -> TrackerManager.initialize(RuntimeEnvironment.getApplication()));
    }
}
