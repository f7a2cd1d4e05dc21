package com.belrazo.binder.filechooser;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the picked items one after another into the downloads folder and reports all local
 * paths at the end, or the first error.
 */
public class FileDownloader {

    public interface DownloadCallback {
        /**
         * "Cancel" when the user stopped the downloads.
         */
        void onDownloadError(String message);

        void onDownloadComplete(List<String> files);
    }

    private final FileApi api;
    private final String downloads;
    private final List<FileItem> items;
    private final DownloadCallback callback;
    private final List<String> paths = new ArrayList<>();
    private boolean multiSelect = false;
    private boolean cancelled = false;

    public FileDownloader(Context context, FileApi api, String downloads, List<FileItem> items,
                          DownloadCallback callback, Bundle args) {
        this.api = api;
        this.downloads = downloads;
        this.items = items;
        this.callback = callback;
    }

    /**
     * Without multi-select only the first item is downloaded.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void start() {
        if (items == null || items.isEmpty()) {
            callback.onDownloadComplete(null);
            return;
        }
        next(0);
    }

    private void next(final int index) {
        if (cancelled) {
            return;
        }
        if (index >= items.size() || (!multiSelect && index > 0)) {
            callback.onDownloadComplete(paths);
            return;
        }
        new DownloadRequest(api, items.get(index), downloads).download(new DownloadRequest.DownloadListener() {
            @Override
            public void onSuccess(String filePath) {
                paths.add(filePath);
                next(index + 1);
            }

            @Override
            public void onError(String path, int code, String msg) {
                if (!cancelled) {
                    callback.onDownloadError(msg == null ? String.valueOf(code) : msg);
                }
            }
        });
    }

    /**
     * Stops after the running download; notify tells the callback the user cancelled.
     */
    public void stop(boolean notify) {
        cancelled = true;
        if (notify) {
            callback.onDownloadError("Cancel");
        }
    }

    /**
     * Stops without telling the callback, e.g. when its screen is gone.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }
}
