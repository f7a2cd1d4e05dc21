/*
 * Declares the call-log operations: loading all logs or only missed ones, updating and deleting a
 * single log, and registering a CallLogListener for a user. That listener hears about created,
 * deleted and updated logs in lists. Results come back through the Callback passed last.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.UserEntity2;

import java.util.List;

public interface CallLogInteractor {

    interface CallLogListener {
        void onUserCallLogsCreated(List<CallLog> callLogList);

        void onUserCallLogsDeleted(List<CallLog> callLogList);

        void onUserCallLogsUpdated(List<CallLog> callLogList);
    }

    void addListener(UserEntity2 user, CallLogListener listener);

    void updateCallLog(CallLog callLog, int duration, String binderId, String objectId, Callback<Void> listener);

    void deleteCallLog(CallLog callLog, int type, Callback<Void> listener);

    void loadCallLogs(Callback<List<CallLog>> listener);

    void loadMissedCallLogs(Callback<List<CallLog>> listener);

    void cleanup();
}
