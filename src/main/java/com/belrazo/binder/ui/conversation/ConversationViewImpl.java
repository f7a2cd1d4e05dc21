/*
 * Uploads files into a binder for a conversation screen. handleEvent123 takes local file paths
 * from an action event, and addFiles first copies content URIs into the app's cache; each file
 * then goes to the shared FileUploader with a fresh callback. The binder must be set through
 * initialize or setUserBinder before either call, since its board id is the default target. Upload
 * errors are logged and passed to the attached view as an error dialog; the other view methods
 * have empty bodies.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.net.Uri;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.core.source.SourceOptions;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.FileUploadCallback;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.flow.FileUploader;
import com.belrazo.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * The conversation of one binder as ConversationEventHandler's view: files handed to it (shared
 * into the app, or downloaded from a file source) are uploaded into the binder.
 */
public class ConversationViewImpl extends BasePresenter<ConversationPresenterView, UserBinder> implements ConversationView {
    private static final String TAG = "ConversationViewImpl";

    private UserBinder binder;
    private FileUploader fileUploader = new FileUploader();

    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
    }

    @Override
    public void setUserBinder(UserBinder binder) {
        this.binder = binder;
    }

    /**
     * The files are local paths: the event's data when it comes from the chat, else its files,
     * with the binder folder they go to as data. A folder names its own binder.
     */
    @Override
    public void handleEvent123(ActionEvent event) {
        // A Folder as data means the paths come from getFiles, and the upload goes to that folder,
        // and to the binder with the folder's object id when it has one. A List as data is itself
        // the paths, with no folder.
        Folder folder = event.getData() instanceof Folder ? (Folder) event.getData() : null;
        Object paths = event.getData() instanceof List ? event.getData() : event.getFiles();
        // Anything but a list, including null, ends the call with no upload.
        if (!(paths instanceof List)) {
            return;
        }
        String binderId = folder != null && folder.getObjectId() != null ? folder.getObjectId() : binder.getBoardId();
        for (Object path : (List<?>) paths) {
            // Each element must be a String path, and the file's own name becomes the uploaded
            // name.
            File file = new File((String) path);
            fileUploader.upload(binderId, fileUploader.createFileRequest(folder, file, file.getName(), true, null, createUploadCallback()));
        }
    }

    @Override
    public void addFiles(List<Uri> uris, Folder folder) {
        if (uris == null) {
            return;
        }
        for (Uri uri : uris) {
            // A URI that FileInfo cannot describe is skipped.
            FileInfo info = FileInfo.fromUri(AppResources.getAppContext(), uri);
            if (info != null) {
                // Another app's stream is read only here: its bytes are copied to the cache and uploaded as a file.
                File file = new File(AppResources.getCachePath(), UUID.randomUUID().toString());
                try (InputStream in = AppResources.getAppContext().getContentResolver().openInputStream(uri)) {
                    FileUtils.copyInputStreamToFile(in, file);
                } catch (IOException e) {
                    // A read failure is logged and skips this URI only; the remaining URIs still
                    // upload.
                    Log.e(TAG, "addFiles: cannot read {}", uri, e);
                    continue;
                }
                // Unlike handleEvent123, the target here is always this binder's board id,
                // whatever the folder. The cached copy has a random name, and the name from
                // FileInfo is sent as the file's name.
                fileUploader.upload(binder.getBoardId(), fileUploader.createFileRequest(folder, file, info.name, true, null, createUploadCallback()));
            }
        }
    }

    /**
     * A new callback is made for each file. Only onError does anything, and it shows the error
     * dialog only when a view is attached.
     */
    private FileUploadCallback<FileEntity> createUploadCallback() {
        return new FileUploadCallback<FileEntity>() {
            @Override
            public void onFileDescriptorCompleted(String requestId) {
            }

            @Override
            public void onCompleted(FileEntity file) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "upload errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showErrorDialog(errorCode, message);
                }
            }
        };
    }

    @Override
    public void addFromSourceWithFormat(SourceOptions.Type type, Folder folder, String format) {
    }

    @Override
    public void saveToFolder(Folder folder, String message, String os) {
    }

    @Override
    public void addItemsToFolder(Folder folder, int itemCount, int itemResId, String folderName) {
    }

    @Override
    public void addFromSource(SourceOptions.Type type, Folder folder) {
    }

    @Override
    public void sendToFolder(Folder folder, String message, String os) {
    }

    @Override
    public void addFromSources(List<SourceOptions.Type> types, Folder folder) {
    }

    @Override
    public void addFromSourceGroup(SourceOptions.Group sources, Folder folder) {
    }

    @Override
    public boolean canAddToFolder(Context context, Folder folder) {
        return false;
    }

    @Override
    public void openBinder(UserBinder binder) {
    }

    @Override
    public void onProgress(String complete, long current) {
    }

    @Override
    public void inviteMembers(InviteesVO invitees) {
    }

    @Override
    public void handleEvent129(ActionEvent event) {
    }

    @Override
    public void handleEvent128(ActionEvent event) {
    }

    @Override
    public void handleEvent165(ActionEvent event) {
    }

    @Override
    public void handleEvent162(ActionEvent event) {
    }

    @Override
    public void handleEvent198(ActionEvent event) {
    }

    @Override
    public void handleEvent132(ActionEvent event) {
    }

    @Override
    public void handleEvent136(ActionEvent event) {
    }

    @Override
    public void handleEvent145(ActionEvent event) {
    }
}
