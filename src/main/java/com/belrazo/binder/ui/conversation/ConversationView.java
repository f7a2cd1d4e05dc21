/*
 * Defines the conversation presenter's contract as a Presenter bound to ConversationPresenterView
 * as its view and UserBinder as its data. It covers adding content to folders from sources, URIs
 * or grouped sources, saving and sending, opening binders, progress, and invitations. The
 * handleEventNNN methods are called by ConversationEventHandler on whichever instance was passed
 * to its setView.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.core.source.SourceOptions;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;

public interface ConversationView extends Presenter<ConversationPresenterView, UserBinder> {
    void addFromSourceWithFormat(SourceOptions.Type type, Folder folder, String format);

    void saveToFolder(Folder folder, String message, String os);

    void addItemsToFolder(Folder folder, int itemCount, int itemResId, String folderName);

    void addFromSource(SourceOptions.Type type, Folder folder);

    void sendToFolder(Folder folder, String message, String os);

    void addFiles(List<Uri> uris, Folder folder);

    void addFromSources(List<SourceOptions.Type> types, Folder folder);

    void addFromSourceGroup(SourceOptions.Group sources, Folder folder);

    /**
     * Lets callers check whether adding is allowed before calling any of the add methods for that
     * folder.
     */
    boolean canAddToFolder(Context context, Folder folder);

    void openBinder(UserBinder binder);

    void onProgress(String complete, long current);

    void inviteMembers(InviteesVO invitees);

    /**
     * Called by ConversationEventHandler.onSubscribeEvent for ActionEvent type 129; every other
     * handleEventNNN likewise matches the type with the same number.
     */
    void handleEvent129(ActionEvent event);

    void handleEvent128(ActionEvent event);

    void handleEvent165(ActionEvent event);

    void handleEvent162(ActionEvent event);

    void handleEvent198(ActionEvent event);

    void handleEvent132(ActionEvent event);

    void setUserBinder(UserBinder binder);

    void handleEvent136(ActionEvent event);

    void handleEvent123(ActionEvent event);

    void handleEvent145(ActionEvent event);
}
