/*
 * When ActivityQueue runs this task with an activity, it opens the home screen. It then queues a
 * second task that starts the saved join intent, so the meeting link is handled again on top of
 * home.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.mepsdk.MepClientInternal;

class NextTaskRunner extends ActivityTask {
    final Intent intent;

    NextTaskRunner(AccountSyncCallback accountSyncCallback, Intent intent) {
        this.intent = intent;
    }

    @Override
    public void execute(Activity activity) {
        MepClientInternal.showHomeInternal(activity, false, true);
        ActivityQueue.getInstance().enqueue(new StartIntentTask(this));
    }

    /**
     * Reads the outer task's intent, so it runs only as an inner instance created by
     * NextTaskRunner.execute.
     */
    class StartIntentTask extends ActivityTask {
        StartIntentTask(NextTaskRunner nextTaskRunner) {
        }

        @Override
        public void execute(Activity activity) {
            activity.startActivity(intent);
        }
    }
}
