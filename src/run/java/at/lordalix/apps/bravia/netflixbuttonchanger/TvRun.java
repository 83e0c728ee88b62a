/*
 * Drives the app through Robolectric as a scripted session. main runs the single JUnit method so
 * that the Robolectric runner builds the Android environment. run installs the configured
 * packages, creates the application with the chosen brand and then applies one input step per
 * line. Every step ends in show, which idles the main looper, builds the services and wizard
 * activities the app asked for, and prints new log lines, the current wizard step with its action
 * rows, and any open dialog. The fields app, activity and logsShown carry this state from step to
 * step, so open, or a wizard started by the app, must come before focus and click.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidedAction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start: plays a TV and its user around the app under Robolectric, the app's host here. The
 * device comes from system properties (tv.brand, tv.netflix = enabled|disabled|absent, tv.apps =
 * package/activity:Label:leanback|launcher,...), the user's steps one a line from standard input:
 * open, focus ID, click ID, ok, cancel, button, hidden, wait MS. After each step it prints what
 * the TV shows and what the system did. Not a test: surefire does not pick it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TvRun extends TvTestBase {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(TvRun.class);
        // Traces go to standard error so that standard output holds only the session transcript.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Set by startTv in run and used as the context for every broadcast and shadow query
     * afterwards.
     */
    private Application app;
    /**
     * The wizard on screen, or null for the home screen. show replaces it when a
     * GuidedPreferencesActivity is started and clears it once the wizard is finishing.
     */
    private Activity activity;
    /**
     * Index of the first ShadowLog entry not yet printed, so each show prints only what was logged
     * since the previous step.
     */
    private int logsShown;

    @Test
    public void run() throws Exception {
        // Any value other than "enabled" or "absent" installs the package disabled, because only
        // equals("enabled") sets the flag.
        String netflix = System.getProperty("tv.netflix", "enabled");
        if (!netflix.equals("absent")) {
            installPackage("com.netflix.ninja", "Netflix", netflix.equals("enabled"));
        }
        // Each entry needs three colon-separated fields, or parts[2] throws. For example,
        // com.example.player/.PlayerActivity:Player:leanback gives component
        // com.example.player/com.example.player.PlayerActivity, label Player and the leanback
        // launcher category. Any third field other than leanback means the plain launcher
        // category.
        for (String entry : System.getProperty("tv.apps", "com.example.player/.PlayerActivity:Player:leanback,com.example.radio/.RadioActivity:Radio:launcher").split(",")) {
            String[] parts = entry.split(":");
            ComponentName component = ComponentName.unflattenFromString(parts[0]);
            installApp(component.getPackageName(), component.getClassName(), parts[1],
                    parts[2].equals("leanback") ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        }

        // Packages are installed before this because startTv lets Robolectric create the
        // application, and whatever the app reads while being created must already be in place.
        app = startTv(System.getProperty("tv.brand", "Sony"));
        System.out.println("== TV " + System.getProperty("tv.brand", "Sony") + ", Netflix " + netflix + ": " + app.getClass().getSimpleName() + " created");
        show();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // An empty or blank line trims and splits to a single empty token, which is skipped;
            // input ends at end of stream.
            String[] step = line.trim().split("\\s+");
            if (step[0].isEmpty()) {
                continue;
            }
            System.out.println("== " + line.trim());
            switch (step[0]) {
                case "open":
                    // Builds the intent the leanback home screen would send, aimed explicitly at
                    // the wizard; setup drives the activity through create, start and resume.
                    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                            .setClass(app, GuidedPreferencesActivity.class);
                    activity = Robolectric.buildActivity(GuidedPreferencesActivity.class, launch).setup().get();
                    break;
                case "focus":
                    // focus and click need an open wizard; the ID is the GuidedAction id that show
                    // prints beside each action row.
                    actionView(Long.parseLong(step[1])).requestFocus();
                    break;
                case "click":
                    actionView(Long.parseLong(step[1])).performClick();
                    break;
                case "ok":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    break;
                case "cancel":
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    break;
                case "button":
                    app.sendBroadcast(new Intent("android.intent.action.GLOBAL_BUTTON"));
                    break;
                case "hidden":
                    // The TV's hidden broadcast goes to what the app registered at run time, not in its manifest.
                    java.util.Set<String> declared = new java.util.HashSet<>();
                    // Receiver class names from the package info are what separate run-time
                    // registrations from manifest ones; a class listed here is skipped even if it
                    // was also registered dynamically.
                    for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                        declared.add(receiver.name);
                    }
                    for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
                        if (!declared.contains(receiver.getBroadcastReceiver().getClass().getName())) {
                            // Only the first action of each filter is sent, as an implicit
                            // broadcast with no component.
                            app.sendBroadcast(new Intent(receiver.getIntentFilter().getAction(0)));
                        }
                    }
                    break;
                case "wait":
                    // Moves the main looper clock forward by MS milliseconds and runs anything
                    // posted with a delay up to then. For example, after hidden, wait 1500 lets
                    // the delayed wizard start when the enabled Netflix package is installed.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step[1])));
                    break;
                default:
                    System.out.println("unknown step; steps: open, focus ID, click ID, ok, cancel, button, hidden, wait MS");
            }
            // Runs after every step, unknown ones included, so the screen is always reported.
            show();
        }
    }

    /**
     * Searches the current step's whole view tree for the row tagged with the GuidedAction of this
     * id, and casts it to CheckedTextView as show does; an id not on this step throws.
     */
    private CheckedTextView actionView(long id) {
        for (View view : views(GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()).getView())) {
            if (view.getTag() instanceof GuidedAction && ((GuidedAction) view.getTag()).getId() == id) {
                return (CheckedTextView) view;
            }
        }
        throw new IllegalArgumentException("no action " + id + " on this step");
    }

    /**
     * Flattens the tree depth-first, with each parent before its children and the children in
     * index order, so the output follows the layout's order.
     */
    private static java.util.List<View> views(View view) {
        java.util.List<View> all = new java.util.ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    /** Lets the TV run, starts what the app asked the system to start, and prints what shows. */
    private void show() throws Exception {
        // Idles first so that work queued by the step, such as receivers and posted launches, has
        // run before the started lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService. Here MyService is built and its onStartCommand
        // run with flags 0 and start id 1, so its foreground notification can be printed; the
        // service class does not depend on the component the intent names.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + started.getComponent().flattenToShortString());
            Service service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
        // Started activities are only recorded too; only a wizard intent becomes a live activity,
        // and other launches are just printed.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            Bundle extras = started.getExtras();
            System.out.println("activity started: " + started.getComponent().flattenToShortString()
                    + (extras == null ? "" : " extras " + extras));
            if (started.getComponent().getClassName().equals(GuidedPreferencesActivity.class.getName())) {
                activity = Robolectric.buildActivity(GuidedPreferencesActivity.class, started).setup().get();
            }
        }
        // Idles again because building services and the wizard can post more work, whose logs
        // belong to this step.
        shadowOf(Looper.getMainLooper()).idle();
        // Only INFO and above are printed, but the counter passes over every entry, so lower-level
        // lines are never looked at again.
        for (; logsShown < ShadowLog.getLogs().size(); logsShown++) {
            ShadowLog.LogItem item = ShadowLog.getLogs().get(logsShown);
            if (item.type >= android.util.Log.INFO) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        // A finishing wizard prints "wizard closed" once; clearing the field makes the next show
        // report home.
        if (activity == null || activity.isFinishing()) {
            System.out.println("screen: " + (activity == null ? "home" : "wizard closed"));
            activity = null;
            return;
        }
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
        System.out.println("screen: " + (step == null ? "wizard, no step" : "step " + step.getClass().getSimpleName()));
        if (step != null) {
            for (View view : views(step.getView())) {
                if (view instanceof CheckedTextView) {
                    CheckedTextView action = (CheckedTextView) view;
                    // Newlines in a row's text become " - " so that each action fits on one output
                    // line.
                    System.out.println("  action " + ((GuidedAction) action.getTag()).getId() + ": " + action.getText().toString().replace("\n", " - ")
                            + (action.isChecked() ? "  (checked)" : "") + (action.isFocused() ? "  <focused>" : ""));
                } else if (view instanceof TextView) {
                    System.out.println("  " + ((TextView) view).getText());
                } else if (view instanceof ImageView) {
                    Drawable image = ((ImageView) view).getDrawable();
                    System.out.println("  image: " + (image == null ? "none" : image.getClass().getSimpleName() + " " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays recorded after it is dismissed, so isShowing decides whether it
        // is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage());
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                // Only buttons that exist and are visible are listed, so a dialog without a
                // negative button prints one bracketed label.
                if (alert.getButton(button) != null && alert.getButton(button).getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + alert.getButton(button).getText() + "]");
                }
            }
        }
    }
}
