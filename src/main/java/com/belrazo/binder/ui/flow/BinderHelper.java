package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.belrazo.binder.core.media.MediaPicker;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The binder behind a flow screen: shows the binder's details, and turns the files the user picks
 * for it into uploads the file listener makes.
 */
public class BinderHelper {

    /**
     * Request code of the file picker.
     */
    public static final int REQUEST_PICK_FILES = 20170;

    /**
     * What the user adds to the binder.
     */
    public interface FileActionListener {
        void onUploadUris(Folder folder, List<Uri> uris, boolean replyMyBinder);

        void onOperationUnsupported();

        void onFileSelected(FileEntity file);

        void onCopyBinderFiles(String binderName, List<FileEntity> files);

        void uploadFile(Folder folder, List<String> paths, boolean autoZip);

        void uploadFiles(Folder folder, List<String> paths);

        void createWebNote(String title, String content);

        void createGeoLocation(MediaPicker.MediaItem mapObj, String title);

        void createWhiteboardFile();

        void createImageFiles(List<MediaPicker.MediaItem> list);

        void createVideoFile(MediaPicker.VideoItem video);

        void createUrlFile(String url, String filename);

        void createRemoteDesktopFile(AgentFile file, AgentFolder agentFolder);

        void onCreateAudioFeed(String audioPath);

        void onFileSelectorShown();

        /**
         * The picker opened; the input shows it.
         */
        void onFileSelectorShown3();

        void onFileSelectorHidden();
    }

    /**
     * Progress of an import into the binder.
     */
    public interface UploadListener {
        void showImportProgress();

        void onImportDismiss();
    }

    protected final Fragment fragment;
    protected final PermissionHelper permissionHelper;
    protected FileActionListener fileListener;
    protected UploadListener uploadListener;
    protected String binderId;
    private AlertDialog infoDialog;

    public BinderHelper(Fragment fragment, PermissionHelper permissionHelper, FileActionListener fileListener,
                        UploadListener uploadListener) {
        this.fragment = fragment;
        this.permissionHelper = permissionHelper;
        this.fileListener = fileListener;
        this.uploadListener = uploadListener;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void attach(FragmentManager fragmentManager) {
    }

    /**
     * Opens the picker for files to add to the binder.
     */
    public void pickFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(intent, REQUEST_PICK_FILES);
        if (fileListener != null) {
            fileListener.onFileSelectorShown3();
        }
    }

    /**
     * The binder's name and how many members it has.
     */
    public void showBinderInfo(FragmentManager fragmentManager, String binderId) {
        if (fragment.getActivity() == null) {
            return;
        }
        UserBinder binder = new UserBinder(binderId, null);
        infoDialog = new AlertDialog.Builder(fragment.getActivity())
                .setTitle(BinderUtils.getBinderName(binder))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public boolean isShowing() {
        return infoDialog != null && infoDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            infoDialog.dismiss();
        }
        infoDialog = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_FILES) {
            return;
        }
        if (fileListener != null) {
            fileListener.onFileSelectorHidden();
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (!uris.isEmpty() && fileListener != null) {
            fileListener.onUploadUris(null, uris, false);
        }
    }

    public void release() {
        dismiss();
        fileListener = null;
        uploadListener = null;
    }
}
