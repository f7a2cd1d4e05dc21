/*
 * Fetches a binder's files and pages through the entity's own download and hands on the result.
 * Every public method goes through download, which starts entity.downloadFile with a fresh request
 * id and calls its Done step only once a local path arrives. The Done step then opens the file,
 * reports the page, or copies the file to the Downloads folder before telling the Callback.
 * Progress is ignored and errors are only logged, so the Callback hears of successes alone.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Downloads the files and pages of a binder to the device, and opens what was downloaded.
 */
public class DownloadUtils {
    private static final String TAG = "DownloadUtils";

    /**
     * The downloaded file or pages.
     */
    public interface Callback {
        /**
         * Called with the file's object id as binderId and an Attachment2 that carries only the
         * file's object id and id.
         */
        void onDownloaded(String binderId, Attachment2 attachment);

        void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append);
    }

    /**
     * Opens the document at the uri in an app that can show it.
     */
    public static void openUri(Activity activity, Uri uri, String name) {
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // Lets the app that opens the uri read it, since a FileProvider content uri is not
        // readable by other apps otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Without an app that UiUtils.canResolveIntent accepts, nothing is started and nothing is
        // reported.
        if (UiUtils.canResolveIntent(activity, intent)) {
            activity.startActivity(intent);
        }
    }

    /**
     * Downloads the file's content, then opens it when open is set.
     */
    public static void downloadEntity(final Activity activity, Object presenter, final FileEntity file,
                                      final boolean open, final Callback callback) {
        download(file, "file", new Done() {
            @Override
            public void onDone(String path) {
                Attachment2 attachment = new Attachment2();
                attachment.setObjectId(file.getObjectId());
                attachment.setId(file.getId());
                if (open) {
                    // The downloaded path becomes a FileProvider uri before it goes to the viewer;
                    // the callback runs after the open is tried, whether or not a viewer was
                    // found.
                    openUri(activity, FileUriUtils.getUriForFile(AppResources.getAppContext(), new File(path)), file.getName());
                }
                callback.onDownloaded(file.getObjectId(), attachment);
            }
        });
    }

    public static void downloadPage(final Activity activity, Object presenter, final BinderPage page,
                                    final boolean append, final Callback callback) {
        download(page, "file", new Done() {
            @Override
            public void onDone(String path) {
                // The page's object id goes out as binderId, in a one-element list, with append
                // passed through unchanged.
                callback.onPagesDownloaded(page.getObjectId(), Collections.singletonList(page), append);
            }
        });
    }

    /**
     * Saves every file of the feed to the device's Downloads folder under its name; each one reaches
     * the callback when saved.
     */
    public static void saveFiles(Activity activity, Object presenter, FeedItem feed, final Callback callback) {
        for (final FileEntity file : feed.getFiles()) {
            download(file, "file", new Done() {
                @Override
                public void onDone(String path) {
                    // Wrapping the name in File and taking getName keeps only its last segment, so
                    // a name like a/b.pdf is saved as b.pdf directly in Downloads; a file of that
                    // name already there is overwritten by the copy.
                    File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(file.getName()).getName());
                    try {
                        FileUtils.copyFile(new File(path), saved);
                    } catch (IOException e) {
                        Log.w(TAG, "saveFiles: {}", e.getMessage());
                        // A failed copy skips the callback for this file only; the other files'
                        // downloads go on.
                        return;
                    }
                    Attachment2 attachment = new Attachment2();
                    attachment.setObjectId(file.getObjectId());
                    attachment.setId(file.getId());
                    callback.onDownloaded(file.getObjectId(), attachment);
                }
            });
        }
    }

    private interface Done {
        void onDone(String path);
    }

    private static void download(BaseEntity entity, String property, final Done done) {
        // Each call gets a random UUID as its request id, so no two calls share one.
        entity.downloadFile(property, UUID.randomUUID().toString(), new ResourceDownloadCallback(property,
                new BaseEntity.EntityCallback() {
                    @Override
                    public void onProgress(String requestId, long bytes, long total) {
                    }

                    @Override
                    public void onError(String requestId, int errorCode, String message) {
                        Log.w(TAG, "download: errorCode={}, message={}", errorCode, message);
                    }

                    @Override
                    public void onCompleted(String requestId, String filePath) {
                        // A completion without a path is dropped silently, like an error.
                        if (filePath != null) {
                            done.onDone(filePath);
                        }
                    }
                }));
    }
}
