// Stand-in for the Play services task completion listener (not served in a form Maven can use),
// with the obfuscated name that the app implements: a(task) is called when the task completes.
package com.google.android.gms.d;

public interface a<T> {
    void a(b<T> task);
}
