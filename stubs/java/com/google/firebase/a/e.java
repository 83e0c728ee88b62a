// Stand-in for Firebase remote config's info (not served in a form Maven can use), the type that
// a.c() returns: a() gives the settings in force.
package com.google.firebase.a;

public class e {
    private final f settings;

    e(f settings) {
        this.settings = settings;
    }

    public f a() {
        return settings;
    }
}
