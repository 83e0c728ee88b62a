// Stand-in for the leanback library's GuidedAction (not served in a form Maven can use), with the
// members that the app calls.
package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class GuidedAction {
    public long id;
    public CharSequence title;
    public CharSequence description;
    public Drawable icon;
    public int checkSetId;
    public boolean checked;

    public long getId() {
        return id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static class Builder {
        private final GuidedAction action = new GuidedAction();

        public Builder(Context context) {
        }

        public Builder id(long id) {
            action.id = id;
            return this;
        }

        public Builder title(CharSequence title) {
            action.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            action.description = description;
            return this;
        }

        public Builder icon(Drawable icon) {
            action.icon = icon;
            return this;
        }

        public Builder checkSetId(int checkSetId) {
            action.checkSetId = checkSetId;
            return this;
        }

        public GuidedAction build() {
            // Every call returns the same action, so later setters still change it; leanback's
            // builder makes a new one each time.
            return action;
        }
    }
}
