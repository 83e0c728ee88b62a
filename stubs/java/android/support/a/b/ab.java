// Stand-in for the support library's notification compat class (not served in a form Maven can
// use), with the obfuscated names that MyService calls; d is its builder, over
// android.app.Notification.Builder.
package android.support.a.b;

import android.app.Notification;
import android.content.Context;

public class ab {

    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Ongoing. */
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Content title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
