// Stand-in for the leanback library's GuidanceStylist (not served in a form Maven can use):
// only the guidance that a step shows above its actions.
package android.support.v17.leanback.widget;

import android.graphics.drawable.Drawable;

public class GuidanceStylist {

    public static class Guidance {
        public final String title;
        public final String description;
        public final String breadcrumb;
        public final Drawable iconDrawable;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
            this.description = description;
            this.breadcrumb = breadcrumb;
            this.iconDrawable = icon;
        }
    }
}
