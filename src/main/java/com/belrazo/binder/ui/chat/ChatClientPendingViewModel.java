package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;

/**
 * The pending client of a conversation: the member who was invited and has not joined (status 10)
 * or who left (status 20). The status data is the banner action's state: 0 ready, 100 sending, 200
 * sent.
 */
public class ChatClientPendingViewModel extends ViewModel {

    /**
     * Where the pending client is read: the binder's members.
     */
    public static class DataSource {
        private final Binder binder;

        DataSource(Binder binder) {
            this.binder = binder;
        }

        Member findClient() {
            for (Member member : binder.getMembers()) {
                if (!member.isMyself() && (member.isPending() || member.isDeleted())) {
                    return member;
                }
            }
            return null;
        }
    }

    public static DataSource createDataSource(Binder binder) {
        return new DataSource(binder);
    }

    private final DataSource dataSource;
    private final MutableLiveData<Integer> statusData = new MutableLiveData<>();
    private final MutableLiveData<Integer> pendingCount = new MutableLiveData<>();
    private Member client;
    /** Only admins see the banner. */
    private boolean visible = true;

    ChatClientPendingViewModel(DataSource dataSource) {
        this.dataSource = dataSource;
        statusData.setValue(0);
        pendingCount.setValue(0);
    }

    public void init() {
        client = dataSource.findClient();
        pendingCount.setValue(getStatus() == 10 ? 1 : 0);
        statusData.setValue(0);
    }

    /**
     * A refresh reads the client again.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            init();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        statusData.setValue(statusData.getValue());
    }

    public MutableLiveData<Integer> getStatusData() {
        return statusData;
    }

    public MutableLiveData<Integer> getPendingCount() {
        return pendingCount;
    }

    public int getStatus() {
        if (client == null || !visible) {
            return 0;
        }
        return client.isPending() ? 10 : client.isDeleted() ? 20 : 0;
    }

    /**
     * A service request (an ACD binder) asks the client rather than inviting them.
     */
    public boolean isRequest() {
        return dataSource.binder.isAcdEnabled();
    }

    /**
     * When the client was last invited.
     */
    public long getSendTime() {
        return client == null ? 0 : client.getCreatedTime();
    }
}
