package com.google.android.gms.tasks;

/** Stands in for Google Play services' OnCompleteListener (play-services-tasks, not served here). */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
