/*
 * Starts a folder load by asking the FileApi to prepare and then load the given path and source
 * object. load's return value is discarded, because the api reports results to the fragment
 * itself. A FileException thrown by load is kept in errorMessage. A null api makes execute do
 * nothing.
 */
package com.belrazo.binder.filechooser;

import android.os.AsyncTask;

import com.belrazo.binder.common.filechooser.FileException;

import java.util.ArrayList;

public class FileLoader {

    public interface LoadListener {
    }

    private String path = null;
    private String errorMessage = null;
    private Object target = null;
    private LoadListener listener = null;
    private FileApi api = null;
    private AsyncTask<Void, Long, Boolean> asyncTask = null;

    ArrayList<FileItem> files = new ArrayList<>();

    public FileLoader(FileApi api, String path, Object target, LoadListener listener) {
        this.api = api;
        this.path = path;
        this.listener = listener;
        this.target = target;
    }

    /**
     * Has no effect while asyncTask is null.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        if (asyncTask != null) {
            asyncTask.cancel(mayInterruptIfRunning);
        }
    }

    public void execute() {
        if (api == null) {
            return;
        }

        api.prepare();
        api.prepare();

        try {
            api.load(path, target);
        } catch (FileException e) {
            errorMessage = e.getMessage();
        }
    }
}
