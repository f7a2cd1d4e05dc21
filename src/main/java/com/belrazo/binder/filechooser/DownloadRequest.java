/*
 * Wraps one FileApi download of a single item to a local path and reports the outcome to a
 * DownloadListener. download first calls prepareDownload. It then hands the api an adapter that
 * relays success and error callbacks and ignores progress. A DownloadException thrown while
 * starting the transfer is reported as an error with code -1 and no target.
 */
package com.belrazo.binder.filechooser;

import com.belrazo.binder.common.filechooser.DownloadException;

public class DownloadRequest {

    private FileApi api = null;
    private FileItem item = null;
    private String path = null;

    public interface DownloadListener {
        void onSuccess(final String filePath);

        void onError(final String path, final int code, final String msg);
    }

    public DownloadRequest(FileApi api, FileItem item, String path) {
        this.api = api;
        this.item = item;
        this.path = path;
    }

    public void download(final DownloadListener listener) {
        // With no api, the error is reported as code -1 with a null path, and nothing is prepared
        // or started.
        if (api == null) {
            if (listener != null) {
                listener.onError(null, -1, "Api is null");
            }
            return;
        }

        api.prepareDownload();

        try {
            api.download(item, path, new FileApi.TransferListener() {
                @Override
                public void onSuccess(String target, String filePath) {
                    // Only the local file path reaches the listener; the target identifier from
                    // the api is dropped.
                    listener.onSuccess(filePath);
                }

                @Override
                public void onProgress(String target, long completed, long total) {

                }

                @Override
                public void onError(String target, int errorCode, String errorMessage) {
                    listener.onError(target, errorCode, errorMessage);
                }
            });
        } catch (DownloadException e) {
            listener.onError(null, -1, e.getMessage());
        }
    }
}
