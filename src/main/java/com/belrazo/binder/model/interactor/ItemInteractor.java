/*
 * Contract for agent files and folders: folder detail, assigning a file to a folder and binder,
 * renaming, deleting, loading one file, and listing items either once or per member. Results come
 * through the shared Callback or the three callback interfaces declared here, each error callback
 * carrying a code and a message.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.UserEntity2;

import java.util.List;

public interface ItemInteractor {
    void requestDetail(AgentFolder folder, DetailCallback callback);
    void assignItem(AgentFile file, AgentFolder detail, String binderId, Callback<Void> callback);
    void renameItem(AgentFile file, String newName);
    void retrieveItems(Callback<List<AgentFile>> callback);
    void retrieveItemsForMember(UserEntity2 member, ListCallback callback);
    void deleteItem(AgentFile file);
    void loadItem(AgentFile file, ItemCallback callback);


    String getCurrentItemId();
    void cleanup();


    interface ItemCallback {
        void onItemLoaded(AgentFile file);
        void onError(int errorCode, String errorMessage);
    }


    /**
     * Reports per-member changes as separate added, updated and removed batches rather than one
     * final list.
     */
    interface ListCallback {
        void onItemsAdded(List<AgentFile> files);
        void onItemsUpdated(List<AgentFile> files);
        void onItemsRemoved(List<AgentFile> files);

    }
    interface DetailCallback {
        void onDetailLoaded(AgentFolder folder);
        void onError(int errorCode, String errorMessage);
    }
}
