// Stand-in for the Play services task (not served in a form Maven can use), with the obfuscated
// names that the app calls: a(listener) adds a completion listener, a() tells whether it
// succeeded. Completion is delivered on the main thread, to listeners added before or after it.
package com.google.android.gms.d;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b<T> {
    private final List<a<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;

    public b<T> a(a<T> listener) {
        listeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    public boolean a() {
        return successful;
    }

    /** Completes the task on the main thread. */
    public void complete(final boolean successful) {
        new Handler(Looper.getMainLooper()).post(() -> {
            this.successful = successful;
            complete = true;
            notifyListeners();
        });
    }

    private void notifyListeners() {
        List<a<T>> toNotify = new ArrayList<>(listeners);
        listeners.clear();
        for (a<T> listener : toNotify) {
            listener.a(this);
        }
    }
}
