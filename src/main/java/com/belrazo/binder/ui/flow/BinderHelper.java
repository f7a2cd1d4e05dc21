/*
 * Starts the activities that add content to a binder (file picker, camera, location permission)
 * and turns their results into FileActionListener calls. The fragment starts each activity, so its
 * results must be fed to onActivityResult, where the request code chooses the branch. The captured
 * field carries the camera's target file from capture to onActivityResult, and infoDialog holds
 * the binder dialog so it can be checked and closed later.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.belrazo.binder.core.media.MapSnapshot;
import com.belrazo.binder.core.media.MediaPicker;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
     * Request codes of the camera, taking a photo or a video.
     */
    public static final int REQUEST_TAKE_PHOTO = 20171;
    public static final int REQUEST_TAKE_VIDEO = 20172;
    /**
     * Permission request code of the location.
     */
    public static final int REQUEST_LOCATION = 20240;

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
    /**
     * The dialog opened by showBinderInfo, kept so isShowing and dismiss can reach it.
     */
    private AlertDialog infoDialog;
    /**
     * The camera's output file, set by capture and cleared by the next photo or video result; null
     * when no capture is waiting.
     */
    private File captured;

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
            // Paired with onFileSelectorHidden, which onActivityResult sends whatever the pick's
            // outcome.
            fileListener.onFileSelectorShown3();
        }
    }

    /**
     * Offers what can be added: a photo or a video taken now, the place I am at, a new whiteboard,
     * or files.
     */
    public void showPicker(View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, REQUEST_TAKE_PHOTO, 0, R.string.Take_Photo);
        menu.getMenu().add(0, REQUEST_TAKE_VIDEO, 0, R.string.Take_Video);
        menu.getMenu().add(0, REQUEST_LOCATION, 0, R.string.Location);
        // The string resource id doubles as the menu item id, so this entry is told apart from the
        // three request codes used as ids.
        menu.getMenu().add(0, R.string.Whiteboard, 0, R.string.Whiteboard);
        menu.getMenu().add(0, REQUEST_PICK_FILES, 0, R.string.Files);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == REQUEST_PICK_FILES) {
                    pickFiles();
                } else if (item.getItemId() == REQUEST_LOCATION) {
                    shareLocation();
                } else if (item.getItemId() == R.string.Whiteboard) {
                    if (fileListener != null) {
                        fileListener.createWhiteboardFile();
                    }
                } else {
                    // Only the photo and video entries reach this branch, and their ids are the
                    // camera request codes.
                    capture(item.getItemId());
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * The camera writes the photo or video to a new file of the cache.
     */
    private void capture(int requestCode) {
        boolean photo = requestCode == REQUEST_TAKE_PHOTO;
        // The name carries the current millis so repeated captures get new files: with millis 1234
        // a photo goes to photo1234.jpg and a video to video1234.mp4.
        captured = new File(AppResources.getCachePath(), (photo ? "photo" : "video") + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        // The camera gets a content uri for the cache file; the read and write grant flags let the
        // camera app write to it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriUtils.getUriForFile(AppResources.getAppContext(), captured));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The last known place of the device, as a picture of its map titled with its coordinates.
     * Without the permission the system asks for it first.
     */
    private void shareLocation() {
        final Activity activity = fragment.getActivity();
        // Without an activity there is no context to ask the permission from or to get the
        // location service of.
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, REQUEST_LOCATION, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider's last cached fix is read and no new fix is asked for, so
                // with none cached nothing is shared.
                Location here = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (here == null || fileListener == null) {
                    return;
                }
                MediaPicker.MediaItem map = new MediaPicker.MediaItem();
                map.path = MapSnapshot.take(here.getLatitude(), here.getLongitude(), new File(AppResources.getCachePath(),
                        "location" + System.currentTimeMillis() + ".png")).getAbsolutePath();
                // Locale.US keeps a dot as the decimal mark, so the comma only separates the two
                // values: 48.8566 and 2.3522 give "48.85660, 2.35220".
                map.name = String.format(Locale.US, "%.5f, %.5f", here.getLatitude(), here.getLongitude());
                fileListener.createGeoLocation(map, map.name);
            }
        });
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
        // The reference is dropped even when the dialog had already been closed.
        infoDialog = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera branch needs a pending capture; without one, a camera request code falls
        // through and returns at the picker check below.
        if ((requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_TAKE_VIDEO) && captured != null) {
            File file = captured;
            // Cleared before the result is checked, so a cancelled or failed capture leaves no
            // stale file for the next result.
            captured = null;
            // Nothing is created unless the camera reported success and the file is really on
            // disk.
            if (resultCode != Activity.RESULT_OK || fileListener == null || !file.exists()) {
                return;
            }
            if (requestCode == REQUEST_TAKE_PHOTO) {
                MediaPicker.MediaItem photo = new MediaPicker.MediaItem();
                photo.path = file.getAbsolutePath();
                photo.name = file.getName();
                List<MediaPicker.MediaItem> photos = new ArrayList<>();
                photos.add(photo);
                fileListener.createImageFiles(photos);
            } else {
                MediaPicker.VideoItem video = new MediaPicker.VideoItem();
                video.path = file.getAbsolutePath();
                video.name = file.getName();
                fileListener.createVideoFile(video);
            }
            return;
        }
        if (requestCode != REQUEST_PICK_FILES) {
            return;
        }
        if (fileListener != null) {
            // Sent before the result check, so a cancelled pick also reports the picker as hidden.
            fileListener.onFileSelectorHidden();
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple pick comes as ClipData, a single one possibly only through getData, so both
        // are read.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (!uris.isEmpty() && fileListener != null) {
            // The picked uris go up with no folder and replyMyBinder false.
            fileListener.onUploadUris(null, uris, false);
        }
    }

    public void release() {
        dismiss();
        // Later callbacks, such as a pending camera or picker result or a permission grant, find
        // no listener and stop.
        fileListener = null;
        uploadListener = null;
    }
}
