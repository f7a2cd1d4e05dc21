package com.belrazo.binder.ui.util;

import android.app.Activity;

import com.belrazo.binder.ui.common.ProgressHelper;

/**
 * Runs a task behind the progress dialog, shown over the top activity. The task calls finish when
 * it ends; after cancel its result is dropped.
 */
public class ProgressTask {

    public interface Task {
        void run(ProgressTask progress);
    }

    private boolean cancelled;

    public void start(Task task) {
        Activity top = ActivityTracker.getInstance().getTopActivity();
        if (top != null) {
            ProgressHelper.show(top, null, false);
        }
        task.run(this);
    }

    public void finish() {
        ProgressHelper.hide();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        finish();
    }
}
