/*
 * Checks each user-facing job end to end on the emulated TV. The jobs are app start on brand
 * "Sony", the wizard's path from the Netflix step through app selection to the epilog, the remote
 * button and the run-time broadcast that open the wizard or launch the stored app, the foreground
 * service, and analytics. Each test installs packages through the base class first, then calls
 * startTv so the application is created against that device. Results are read through shadows and
 * through the log lines the trackers write.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity.AppSelectionFragment;
import at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity.EpilogFragment;
import at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity.NetflixFragment;
import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** One test a job, each run as the TV runs the app. */
public class JobsTest extends TvTestBase {

    @Test
    public void appStartOnSonyTracksDeviceRegistersLaunchReceiverAndStartsService() {
        MyApplication app = startTv("Sony");

        // On start the brand is recorded as a user property, a receiver for secret 1 is registered
        // at run time, MyService is requested and SonyBraviaReceiver is enabled.
        assertEquals(1, logCount("FirebaseAnalytics", "user property sys_brand=Sony"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.getIntentFilter().hasAction(SecretDecoder.getSecret(app, 1))));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SonyBraviaReceiver.class)));
    }

    @Test
    public void wizardOpensWithNetflixStepAfterLoadingApps() {
        // With the enabled com.netflix.ninja package installed the wizard starts on the Netflix
        // step; without it, the first step is app selection, as the other tests show.
        installPackage("com.netflix.ninja", "Netflix", true);
        startTv("Sony");

        GuidedPreferencesActivity wizard = openWizard(new Intent()).get();

        assertTrue(step(wizard) instanceof NetflixFragment);
        // A dialog must have existed, but none may still be showing over the step.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, logCount("FirebaseAnalytics", "event tutorial_begin"));
    }

    @Test
    public void netflixStepUseNetflixWarnsThenAddsAppSelection() {
        installPackage("com.netflix.ninja", "Netflix", true);
        MyApplication app = startTv("Sony");
        GuidedPreferencesActivity wizard = openWizard(new Intent()).get();

        action(wizard, app.getString(R.string.netflix_page_action_use_netflix)).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // On brand "Sony" the warning uses its own message resource; RulesTest checks the general
        // message for another brand.
        assertEquals(app.getString(R.string.netflix_dlg_warning_message_sony_marshmallow), shadowOf(warning).getMessage());
        // Confirming the warning adds the app selection step.
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(step(wizard) instanceof AppSelectionFragment);
    }

    @Test
    public void appSelectionShowsBannerOnFocusAndStoresTheClickedApp() {
        ActivityInfo player = installApp(PLAYER, PLAYER_ACTIVITY, "Player", Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Banner resource 7 of the player package resolves to this drawable, so the icon shown on
        // focus can be compared by identity.
        ColorDrawable banner = new ColorDrawable(0xff00ff00);
        player.banner = 7;
        packages.addDrawableResolution(PLAYER, 7, banner);
        MyApplication app = startTv("Sony");
        GuidedPreferencesActivity wizard = openWizard(new Intent()).get();
        // No Netflix package is installed, so app selection is the first step.
        assertTrue(step(wizard) instanceof AppSelectionFragment);

        action(wizard, "Player").requestFocus();
        assertSame(banner, ((ImageView) step(wizard).getView().findViewById(R.id.guidance_icon)).getDrawable());
        action(wizard, "Player").performClick();

        // One click stores package and activity, logs a single change event and moves on to the
        // epilog.
        assertEquals(PLAYER, app.getLaunchPackage());
        assertEquals(PLAYER_ACTIVITY, app.getLaunchActivity());
        assertEquals(1, logCount("FirebaseAnalytics", "event user_app_changed"));
        assertTrue(step(wizard) instanceof EpilogFragment);
    }

    @Test
    public void appSelectionRestoredAfterTheProcessWasKilledStillStoresTheClickedApp() {
        installApp(PLAYER, PLAYER_ACTIVITY, "Player", Intent.CATEGORY_LEANBACK_LAUNCHER);
        MyApplication app = startTv("Sony");
        Bundle state = new Bundle();
        // The bundle holds the wizard's state just after setup.
        openWizard(new Intent()).saveInstanceState(state);
        // A new process has no loaded apps.
        ReflectionHelpers.setStaticField(GuidedPreferencesActivity.class, "apps", null);

        // setup(state) recreates the wizard from the bundle while apps is null, and the click must
        // still resolve to Player.
        GuidedPreferencesActivity restored = Robolectric.buildActivity(GuidedPreferencesActivity.class, new Intent()).setup(state).get();
        action(restored, "Player").performClick();

        assertEquals(PLAYER, app.getLaunchPackage());
    }

    @Test
    public void epilogFinishClosesTheWizardAndTracksCompletion() {
        installApp(PLAYER, PLAYER_ACTIVITY, "Player", Intent.CATEGORY_LEANBACK_LAUNCHER);
        MyApplication app = startTv("Sony");
        GuidedPreferencesActivity wizard = openWizard(new Intent()).get();
        action(wizard, "Player").performClick();

        action(wizard, app.getString(R.string.epilog_page_action_finish)).performClick();

        assertTrue(wizard.isFinishing());
        assertEquals(1, logCount("FirebaseAnalytics", "event tutorial_complete"));
    }

    @Test
    public void remoteButtonWithNothingStoredOpensWizardWithError1() {
        MyApplication app = startTv("Sony");

        // No app is stored, so the button opens the wizard with error 1 instead of launching
        // anything.
        app.sendBroadcast(new Intent("android.intent.action.GLOBAL_BUTTON"));
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GuidedPreferencesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("error", 0));
    }

    @Test
    public void launchStartsTheStoredActivityThroughTheLeanbackIntent() {
        installApp(PLAYER, PLAYER_ACTIVITY, "Player", Intent.CATEGORY_LEANBACK_LAUNCHER);
        MyApplication app = startTv("Sony");
        // The stored activity is not the package's launcher entry, and the assertion shows that
        // the launch uses the stored component unchanged.
        app.setLaunchApp(PLAYER, PLAYER + ".LiveActivity");

        // setClass makes the broadcast explicit, so only MyNetflixButtonReceiver gets it.
        app.sendBroadcast(new Intent(app.getString(R.string.broadcast_action_netflix_button)).setClass(app, MyNetflixButtonReceiver.class));
        idle();

        assertEquals(new ComponentName(PLAYER, PLAYER + ".LiveActivity"), shadowOf(app).getNextStartedActivity().getComponent());
        // dimension3 is true for this leanback app and false for the launcher-only app in
        // RulesTest.
        assertEquals(1, logCount("GoogleAnalytics", "action=user_app_launched", "dimension3=true"));
    }

    @Test
    public void hiddenBroadcastLaunchesAfterTheRemoteConfigDelayWhenNetflixIsEnabled() {
        installPackage("com.netflix.ninja", "Netflix", true);
        MyApplication app = startTv("Sony");

        app.sendBroadcast(new Intent(SecretDecoder.getSecret(app, 1)));
        // Nothing has started at 1400 ms and the wizard is up by 1500 ms, so the delay ends within
        // that window; with the package disabled the start is immediate, as RulesTest shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("error", 0));
    }

    @Test
    public void serviceStartedOnSonyGoesForegroundWithOngoingNotification() {
        MyApplication app = startTv("Sony");

        // The service is built from the intent the app recorded, and running onStartCommand puts
        // it in the foreground.
        MyService service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("is up and running!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void trackLaunchReachesFirebaseAndGoogleAnalytics() {
        startTv("Sony");

        // One call must reach both trackers, each logging under its own tag.
        Tracker.trackLaunch(PLAYER, PLAYER_ACTIVITY, true);

        assertEquals(1, logCount("FirebaseAnalytics", "event user_app_launched"));
        assertEquals(1, logCount("GoogleAnalytics", "category=action"));
    }
}
