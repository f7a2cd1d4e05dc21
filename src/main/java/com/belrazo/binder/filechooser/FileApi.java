package com.belrazo.binder.filechooser;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.common.filechooser.DownloadException;
import com.belrazo.binder.common.filechooser.FileException;
import com.belrazo.binder.common.filechooser.FileOpenException;
import com.belrazo.binder.common.filechooser.FileOpenOptions;

import java.util.ArrayList;

/**
 * An outside file source the file browser lists and downloads from. An asynchronous api hands its
 * results to the fragment that created it instead of returning them.
 */
public interface FileApi {

    enum ExecutionMode {
        Synchronous,
        Asynchronous
    }

    interface TransferListener {
        void onSuccess(String target, String filePath);

        void onProgress(String target, long completed, long total);

        void onError(String target, int errorCode, String errorMessage);
    }

    void attach(Context context);

    void release();

    ExecutionMode getMode();

    ExecutionMode prepare();

    ExecutionMode prepareDownload();

    /**
     * Lists parent; source is the item the listing was opened from, null for the root.
     */
    ArrayList<FileItem> load(String parent, Object source) throws FileException;

    void download(FileItem item, String parent, TransferListener listener) throws DownloadException;

    void open(FileItem item, String path, FileOpenOptions options, Bundle data) throws FileOpenException;
}
