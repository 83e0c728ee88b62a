// Stand-in for the leanback library's GuidedStepFragment (not served in a form Maven can use), with
// the members that the app overrides and calls. A step's view shows the guidance
// (breadcrumb, title, description, the drawable in R.id.guidance_icon) over one checkable row per
// action; a click in a check set makes that action the one checked.
package android.support.v17.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v17.leanback.R;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuidedStepFragment extends Fragment {
    private static final String TAG = "guidedStep";

    private final List<GuidedAction> actions = new ArrayList<>();
    private final List<CheckedTextView> actionViews = new ArrayList<>();

    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return null;
    }

    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    public void onGuidedActionClicked(GuidedAction action) {
    }

    public void onGuidedActionFocused(GuidedAction action) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GuidanceStylist.Guidance guidance = onCreateGuidance(savedInstanceState);
        if (guidance != null) {
            addText(root, guidance.breadcrumb);
            addText(root, guidance.title);
            addText(root, guidance.description);
            ImageView icon = new ImageView(context);
            icon.setId(R.id.guidance_icon);
            icon.setImageDrawable(guidance.iconDrawable);
            root.addView(icon);
        }
        actions.clear();
        actionViews.clear();
        onCreateActions(actions, savedInstanceState);
        for (final GuidedAction action : actions) {
            CheckedTextView view = new CheckedTextView(context);
            view.setTag(action);
            view.setText(action.description == null ? action.title : action.title + "\n" + action.description);
            view.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
            // Any nonzero check set is drawn and handled as a radio group, including leanback's
            // checkbox set (-1), whose actions leanback toggles one by one.
            if (action.checkSetId != 0) {
                view.setCheckMarkDrawable(android.R.drawable.btn_radio);
            }
            view.setFocusable(true);
            view.setOnClickListener(v -> onActionClicked(action));
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    onGuidedActionFocused(action);
                }
            });
            actionViews.add(view);
            root.addView(view);
        }
        showChecked();
        return root;
    }

    private void addText(LinearLayout root, String text) {
        TextView view = new TextView(root.getContext());
        view.setText(text);
        root.addView(view);
    }

    private void onActionClicked(GuidedAction clicked) {
        if (clicked.checkSetId != 0) {
            for (GuidedAction action : actions) {
                if (action.checkSetId == clicked.checkSetId) {
                    action.setChecked(action == clicked);
                }
            }
            showChecked();
        }
        onGuidedActionClicked(clicked);
    }

    private void showChecked() {
        for (CheckedTextView view : actionViews) {
            view.setChecked(((GuidedAction) view.getTag()).checked);
        }
    }

    /** Puts the step over the current one in the activity's content; back returns to it. */
    public static int add(FragmentManager fragmentManager, GuidedStepFragment fragment) {
        return add(fragmentManager, fragment, android.R.id.content);
    }

    public static int add(FragmentManager fragmentManager, GuidedStepFragment fragment, int id) {
        return fragmentManager.beginTransaction().replace(id, fragment, TAG).addToBackStack(null).commit();
    }

    /** Puts the first step. */
    public static int addAsRoot(Activity activity, GuidedStepFragment fragment, int id) {
        // Leanback's addAsRoot logs and returns -1 without adding anything when a step is already
        // under its tag; this one always replaces the container's content.
        return activity.getFragmentManager().beginTransaction().replace(id, fragment, TAG).commit();
    }

    /** The step showing, or null. */
    public static GuidedStepFragment getCurrentGuidedStepFragment(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        return fragment instanceof GuidedStepFragment ? (GuidedStepFragment) fragment : null;
    }
}
