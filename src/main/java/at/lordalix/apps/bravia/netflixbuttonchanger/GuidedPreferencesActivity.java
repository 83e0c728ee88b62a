/*
 * A leanback guided-step wizard that lets the user pick which installed app the Netflix button
 * launches. A fresh onCreate, and every onRestart, runs LoadAppsTask, which lists launcher apps
 * off the main thread, keeps them in the static apps set, and then shows NetflixFragment when
 * DeviceUtils reports Netflix enabled and the error extra is not negative, and
 * AppSelectionFragment otherwise. NetflixFragment either leads on to the selection step after a
 * warning or sends the user to the Netflix settings page. AppSelectionFragment saves the clicked
 * app through BaseApplication.setLaunchApp and adds EpilogFragment, whose action ends the activity
 * and tracks completion. startWithError opens the wizard from the button receiver with an error
 * code.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.text.TextUtils;
import android.widget.ImageView;

import at.lordalix.apps.bravia.netflixbuttonchanger.tracking.Tracker;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GuidedPreferencesActivity extends Activity {

    /**
     * Set by LoadAppsTask.onPostExecute and read when AppSelectionFragment builds its actions; a
     * step restored in a new process finds it null and loads the apps itself.
     */
    private static Set<AppDetail> apps;

    /**
     * Builds one entry from a resolved launcher activity; the banner falls back to the logo and
     * may still end up null, while the icon is loaded separately.
     */
    private static AppDetail toAppDetail(PackageManager pm, ResolveInfo info) {
        AppDetail app = new AppDetail();
        app.label = info.loadLabel(pm);
        app.activityName = info.activityInfo.name;
        app.packageName = info.activityInfo.packageName;
        app.banner = info.activityInfo.loadBanner(pm);
        if (app.banner == null) {
            app.banner = info.activityInfo.loadLogo(pm);
        }
        app.icon = info.activityInfo.loadIcon(pm);
        return app;
    }

    /**
     * Collects activities from the leanback launcher query first, then from the plain launcher
     * query. The TreeSet orders and de-duplicates through compareTo, which compares labels
     * ignoring case, not through equals. TreeSet.add keeps the existing element, so an app found
     * by both queries keeps its leanback entry, and two apps whose labels match ignoring case,
     * such as "Foo" and "foo", keep only the first one added.
     */
    public static Set<AppDetail> loadApps(PackageManager pm) {
        final Set<AppDetail> apps = new TreeSet<>();
        //search for Leanback-UI apps first
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                0);
        for (ResolveInfo info : list) {
            apps.add(toAppDetail(pm, info));
        }
        //search for 'old-mode' apps
        intent = new Intent(Intent.ACTION_MAIN, null);
        // Adds apps that only have a plain launcher entry; any with a label already present are
        // skipped by the set.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        list = pm.queryIntentActivities(intent,
                0);

        for (ResolveInfo info : list) {
            apps.add(toAppDetail(pm, info));
        }

        return apps;
    }

    /**
     * Starts the wizard with an "error" extra: 1 when no launch app is stored, -1 when the stored
     * one could not be started, as MyNetflixButtonReceiver passes them. NEW_TASK is set because
     * the caller may be a receiver context rather than an activity. Only codes 1 and -1 send an
     * event.
     */
    public static final void startWithError(Context calling, int errorCode) {
        Intent intent = new Intent(calling, GuidedPreferencesActivity.class);
        intent.putExtra("error", errorCode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        calling.startActivity(intent);
        switch (errorCode) {
            case 1:
                Tracker.sendEvent("no user app defined", null);
                break;
            case -1:
                Tracker.sendEvent("user app_couldn't be start", null);
                break;
        }
    }

    /**
     * Loads the app list in the background and picks the first wizard step. It holds the activity
     * only weakly, and each step checks that the activity is still there and not finishing.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Set<AppDetail>> {

        private final WeakReference<GuidedPreferencesActivity> activityRef;
        private ProgressDialog progressDialog;

        public LoadAppsTask(GuidedPreferencesActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Set<AppDetail> doInBackground(Void... params) {
            GuidedPreferencesActivity activity = activityRef.get();
            Set<AppDetail> result = null;

            // Returns null when the activity has gone or is finishing, so no package query runs
            // for it.
            if (activity != null && !activity.isFinishing()) {
                Tracker.sendNetflixEnabled(activity);
                result = loadApps(activity.getPackageManager());
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GuidedPreferencesActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Indeterminate and not cancelable by the user (the last two arguments), so it
                // stays until onPostExecute dismisses it.
                progressDialog = ProgressDialog.show(activity,
                        activity.getString(R.string.loading_dlg_title),
                        activity.getString(R.string.loading_dlg_message),
                        true, false);
            }
        }

        @Override
        protected void onPostExecute(Set<AppDetail> appDetails) {
            super.onPostExecute(appDetails);
            GuidedPreferencesActivity activity = activityRef.get();
            try {
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        apps = appDetails;
                        //show selection wizard
                        int errorCode = activity.getIntent().getIntExtra("error", 0);
                        // Error 0 (no extra) or 1 shows the Netflix question when Netflix is
                        // enabled; error -1 always skips it. Example: the stored app failed to
                        // start (-1) with Netflix on, so the selection step is shown with the
                        // error dialog.
                        if(DeviceUtils.isNetflixEnabled(activity) && errorCode>=0) {
                            //netflix mode is enabled
                            // -> ask if keep using or not
                            GuidedStepFragment.addAsRoot(activity, new NetflixFragment(), android.R.id.content);
                        }
                        else if(GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager())==null) {
                            // Used only when no guided step is showing, as on the first load;
                            // later loads from onRestart take the else branch and stack a new
                            // selection step.
                            GuidedStepFragment.addAsRoot(activity, new AppSelectionFragment(), android.R.id.content);

                            // Only -1 shows the dialog; it is shown over the selection step that
                            // was just added.
                            if (errorCode < 0) {
                                //user app defined - but we cant start it
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.error_dlg_title)
                                        .setMessage(R.string.error_dlg_message)
                                        .setIcon(R.drawable.ic_warning_black_24dp)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }

                        }
                        else {
                            //wizard is already shown - add the selection step to it
                            GuidedStepFragment.add(activity.getFragmentManager(), new AppSelectionFragment(), android.R.id.content);
                        }
                    }
                }
            } finally {
                // In finally so the progress dialog goes away even if the activity is gone or
                // adding a step throws.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the class name to Firebase Performance as the start time of the launcher
        // activity's onCreate; onStart and onResume record their own times the same way.
        AppStartTrace.setLauncherActivityOnCreateTime("at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity");
        super.onCreate(savedInstanceState);
        // Only a fresh start loads apps. A recreated instance relies on the static set, which
        // lasts only as long as the process; a restored selection step loads them when it is gone.
        if (savedInstanceState == null) {
            //first start of this activity

            //track tutorial start
            Tracker.beginTutorial();

            //update remote config if needed
            ((BaseApplication)getApplication()).fetchRemoteConfig();

            //load apps
            LoadAppsTask task = new LoadAppsTask(this);
            task.execute();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each return from the stopped state reloads the list, so apps installed in between
        // appear. Because a step is already shown, onPostExecute then adds a fresh selection step
        // on top, unless the Netflix branch applies and adds the Netflix step as root again.
        LoadAppsTask task = new LoadAppsTask(this);
        task.execute();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("at.lordalix.apps.bravia.netflixbuttonchanger.GuidedPreferencesActivity");
        super.onStart();
    }

    /**
     * One launchable activity. Identity for equals and hashCode is package plus activity name, but
     * ordering, and so membership in the TreeSet, is by label only.
     */
    public static class AppDetail implements Comparable {
        Drawable icon;
        Drawable banner;
        CharSequence packageName;
        CharSequence activityName;
        CharSequence label;

        public int compareLabel(AppDetail another) {
            // Case-insensitive, so "netflix" and "Netflix" compare as 0 and count as the same
            // element in a TreeSet.
            return label.toString().compareToIgnoreCase(another.label.toString());
        }

        @Override
        public int compareTo(Object another) {
            return compareLabel((AppDetail) another);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AppDetail)) return false;

            AppDetail appDetail = (AppDetail) o;

            // Both names must be set; entries from toAppDetail always have them from activityInfo.
            if (!activityName.equals(appDetail.activityName)) return false;
            if (!packageName.equals(appDetail.packageName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = activityName.hashCode();
            // Combines the two fields that equals compares, so equal entries get equal hashes.
            result = 31 * result + packageName.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "AppDetail{" +
                    "packageName=" + packageName +
                    ", activityName=" + activityName +
                    ", label=" + label +
                    '}';
        }
    }

    /**
     * Adds a plain action with a fixed id; the fragments' click handlers switch on that id.
     */
    private static void addAction(List<GuidedAction> actions, Context context, long id, String title, String desc) {
        actions.add(new GuidedAction.Builder(context)
                .id(id)
                .title(title)
                .description(desc)
                .build());
    }

    /**
     * The shared checkSetId of 10 puts every app action in one check set, so checking one unchecks
     * the others. The id is the entry's index in appList.
     */
    private static void addAppAction(List<GuidedAction> actions, Context context, Drawable drawable, CharSequence title, CharSequence desc, int id, boolean checked) {
        GuidedAction action = new GuidedAction.Builder(context)
                .title(title)
                .checkSetId(10)
                .icon(drawable)
                .id(id)
                .build();
        action.setChecked(checked);
        actions.add(action);
    }

    /**
     * First step when Netflix is enabled: action 1 continues to app selection after a warning,
     * action 2 explains disabling Netflix and opens its settings.
     */
    public static class NetflixFragment extends GuidedStepFragment {
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.netflix_page_title);
            String breadcrumb = getString(R.string.netflix_page_breadcrumb);
            String description = getString(R.string.netflix_page_description);

            Drawable drawable = null;
            try {
                // Uses the Netflix app's own icon; when the package is not installed the lookup
                // throws, and the leanback fast-forward drawable is used instead.
                ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.netflix.ninja", 0);
                if (info != null) {
                    drawable = info.loadIcon(getActivity().getPackageManager());
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (drawable == null) {
                drawable = getActivity().getDrawable(R.drawable.lb_ic_fast_forward);
            }

            return new GuidanceStylist.Guidance(title,
                    description,
                    breadcrumb,
                    drawable);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            addAction(actions, getActivity(), 1, getString(R.string.netflix_page_action_use_netflix), getString(R.string.netflix_page_action_use_netflix_description));
            addAction(actions, getActivity(), 2, getString(R.string.netflix_page_action_dont_use_netflix), getString(R.string.netflix_page_action_dont_use_netflix_description));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final FragmentManager fragmentManager = getFragmentManager();

            // Ids 1 and 2 match the two actions from onCreateActions; any other id ends the
            // activity.
            if (action.getId() == 1) {
                //use netflix

                //show a warning before continuing with the app selection
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.netflix_dlg_warning_title)
                        .setMessage(DeviceUtils.isSonyDevice() ? R.string.netflix_dlg_warning_message_sony_marshmallow : R.string.netflix_dlg_warning_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // The selection step is added only when the user confirms; cancel
                                // leaves the Netflix step showing.
                                GuidedStepFragment.add(fragmentManager, new AppSelectionFragment());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (action.getId() == 2) {
                //dont use netflix
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.netflix_disable_dlg_title)
                        .setMessage(getString(R.string.netflix_disable_dlg_message, getString(R.string.app_name), getString(R.string.settings_menu_deactivate) ))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {

                                //open the app management page of netflix
                                try {
                                    // Tries the TV settings app-management page for Netflix first,
                                    // then the standard application details screen, and shows an
                                    // error dialog only when neither activity exists.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.tv.settings",
                                            "com.android.tv.settings.device.apps.AppManagementActivity");
                                    intent.putExtra("com.android.tv.settings.device.apps.PACKAGE_NAME", "com.netflix.ninja");
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    //fall back to common details activity
                                    try {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", "com.netflix.ninja", null));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e2) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.netflix_disable_dlg_title)
                                                .setMessage(R.string.netflix_dlg_warning_error)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                                // The outer dialog is dismissed whichever page opened, and also
                                // after the error dialog is shown.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else {
                getActivity().finishAfterTransition();
            }
        }
    }
    /**
     * Lists every loaded app as one checkable action and saves the clicked one as the launch app.
     */
    public static class AppSelectionFragment extends GuidedStepFragment {
        private String selectedPackage;
        private String selectedActivity;
        /**
         * Same order as the action ids, so an action id is its index here.
         */
        private List<AppDetail> appList;
        private BaseApplication app;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.app_selection_page_title);
            String breadcrumb = getString(R.string.app_selection_page_breadcrumb);
            String description = getString(R.string.app_selection_page_description);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, getActivity().getDrawable(R.drawable.banner));
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Counts up from 0 and becomes each action's id, matching the index in appList.
            int count = 0;
            // Copied to a list in label order, so each action id (0 to n-1) indexes straight into
            // it. The set is null when the process was killed and the step restored.
            appList = new ArrayList<>(apps != null ? apps : loadApps(getActivity().getPackageManager()));
            // Kept in a field for onGuidedActionClicked, which fetches it again if it is still
            // null.
            app = (BaseApplication)getActivity().getApplication();
            selectedPackage = app.getLaunchPackage();
            selectedActivity = app.getLaunchActivity();

            for (AppDetail app : appList) {
                // Checked only when both stored values are non-empty and both match this entry;
                // with nothing stored, no entry is checked.
                boolean checked = !TextUtils.isEmpty(selectedActivity) && !TextUtils.isEmpty(selectedPackage) && selectedActivity.equals(app.activityName) && selectedPackage.equals(app.packageName);
                addAppAction(actions,
                        getActivity(),
                        app.banner == null ? app.icon : app.banner,
                        app.label,
                        app.activityName,
                        count++,
                        checked);
            }
        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            super.onGuidedActionFocused(action);

            // Shows the focused app's banner, or its icon when it has none, in the guidance area
            // instead of the step's own banner.
            ImageView iv = getView().findViewById(R.id.guidance_icon);
            if (iv != null) {
                // The id was set from the list index in onCreateActions.
                int num = (int) action.getId();
                final AppDetail app = appList.get(num);
                if (app != null) {
                    if (app.banner == null) {
                        iv.setImageDrawable(app.icon);
                    } else {
                        iv.setImageDrawable(app.banner);
                    }
                }
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            //action is onClick
            int num = (int) action.getId();
            // This local app is the clicked entry; this.app is the application object that stores
            // it.
            final AppDetail app = appList.get(num);
            // Needed when the click arrives without onCreateActions having set the field on this
            // instance.
            if(this.app == null)
                this.app = (BaseApplication)getActivity().getApplication();

            //store in shared prefs
            this.app.setLaunchApp((String) app.packageName, (String) app.activityName);

            //open confirmation
            GuidedStepFragment.add(getActivity().getFragmentManager(), new EpilogFragment());
        }
    }

    /**
     * Last step: confirms the choice and offers one finish action.
     */
    public static class EpilogFragment extends GuidedStepFragment {
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.epilog_page_title);
            String breadcrumb = getString(R.string.epilog_page_breadcrumb);
            String description = getString(R.string.epilog_page_description);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, getActivity().getDrawable(R.drawable.ic_check_black_256dp));
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            addAction(actions, getActivity(), 1, getString(R.string.epilog_page_action_finish), getString(R.string.epilog_page_action_finish_description));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Any click ends the activity and records that the tutorial was completed.
            getActivity().finishAfterTransition();

            //tracking complete
            Tracker.completeTutorial();
        }
    }

}
