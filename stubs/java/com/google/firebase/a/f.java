// Stand-in for Firebase remote config's settings (not served in a form Maven can use), with the
// obfuscated names that the app calls: a() tells whether developer mode is on; f.a is its builder.
package com.google.firebase.a;

public class f {
    private final boolean developerMode;

    private f(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean a() {
        return developerMode;
    }

    public static class a {
        private boolean developerMode;

        public a a(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public f a() {
            return new f(developerMode);
        }
    }
}
