// Stand-in for Google Play services' Task: a result that completes once; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> pendingListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    Task() {
    }

    public boolean isSuccessful() {
        return complete;
    }

    public TResult getResult() {
        return result;
    }

    /** The listener is called on the main looper once the result is there. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        if (complete) {
            post(listener);
        } else {
            pendingListeners.add(listener);
        }
        return this;
    }

    void setResult(TResult result) {
        this.result = result;
        complete = true;
        for (OnCompleteListener<TResult> listener : pendingListeners) {
            post(listener);
        }
        pendingListeners.clear();
    }

    private void post(OnCompleteListener<TResult> listener) {
        handler.post(() -> listener.onComplete(this));
    }
}
