/*
 * Runs a swipe-refresh list that browses the folders of whatever FileApi the registered
 * FileChooserManager provider creates, and downloads the selected files. onCreate reads the
 * arguments once, onAttach obtains and attaches the api, and onViewCreated loads the root
 * directory. Each navigation or refresh builds a new FileLoader, and the api answers through
 * onFilesLoaded or onLoadFailed. Selections go to a FileDownloader, and a finished download posts
 * an ActionEvent carrying the files on the EventBus. Screen orientation stays locked while a
 * download runs. onDestroy cancels the latest loader and downloader, and onDetach releases the
 * api.
 */
package com.belrazo.binder.filechooser;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.common.adapter.BaseListAdapter;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.SwipeRefreshFragment;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MimeTypes;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends SwipeRefreshFragment<FileItem> implements FileLoader.LoadListener, FileDownloader.DownloadCallback {

    private final static String TAG = FileBrowserFragment.class.getSimpleName();

    /**
     * Defaults to "/" until onCreate replaces it from the arg_root_dir argument.
     */
    private String rootDir = "/";
    private String requestFrom = null;
    private String downloadsArg = null;
    private boolean flattened = false;
    private boolean multiSelect = false;

    /**
     * Each of loader and downloader is replaced on every load or download, so onClick and
     * onDestroy can cancel only the latest one.
     */
    FileDownloader downloader = null;
    FileLoader loader = null;
    FileAdapter adapter = null;
    FileApi api = null;

    /**
     * Returns the "downloads" argument, or null when there are no arguments or no such key. The
     * value is passed on to FileDownloader, FileAdapter and the provider's openDocument.
     */
    private String getDownloadsArg() {
        if (getArguments() != null && getArguments().containsKey("downloads")) {
            return getArguments().getString("downloads");
        }

        return null;
    }

    private boolean isFlattened() {
        if (getArguments() != null && getArguments().containsKey("flattened")) {
            return getArguments().getBoolean("flattened");
        }

        return false;
    }

    /**
     * Rebuilds the destination folder from a Parceler-wrapped BinderFolderVO stored under
     * "BinderFolderVO". Returns null when there are no arguments or nothing is wrapped. The result
     * is the target of the completed-download ActionEvent.
     */
    private Folder getBinderFolder() {
        Folder folder = null;
        if (getArguments() == null) {
            return null;
        }
        BinderFolderVO folderVO = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));
        if (folderVO != null) {
            folder = folderVO.toBinderFolder();
        }
        return folder;
    }

    private String getRequestFrom() {
        if (getArguments() != null && getArguments().containsKey("REQUEST_FROM")) {
            return getArguments().getString("REQUEST_FROM");
        }

        return null;
    }


    private String getRootDir() {
        if (getArguments() != null && getArguments().containsKey("arg_root_dir")) {
            return getArguments().getString("arg_root_dir");
        }

        return "/"; // default
    }

    /**
     * An item whose name yields an empty extension is never available, whatever MimeTypes
     * supports.
     */
    private boolean isFileAvailable(FileItem item) {
        String ex = MimeTypes.getExtension(item.name);
        return !TextUtils.isEmpty(ex) && MimeTypes.isSupported(ex);
    }

    /**
     * Loads rootDir with no source object; PasscodeFileApi treats "/" with no source as the binder
     * root.
     */
    private void startLoading() {
        loader = new FileLoader(api, rootDir, null, this);
        loader.execute();
    }

    @Override
    protected void onEmptyAction() {
        launchFilePicker();
    }

    /**
     * When the api is Retryable and reports itself retryable, the retry replaces the download and
     * the user must select again. For PasscodeFileApi, the isRetryable check itself runs
     * PasscodeCache.tryUnlock.
     */
    @Override
    protected void onItemsSelected(List<FileItem> items) {
        if (api instanceof Retryable && ((Retryable) api).isRetryable()) {
            ((Retryable) api).retry();
            return;
        }

        // The lock is released only in onDownloadComplete or onDownloadError, so every download
        // path must end in one of them.
        CommonHelper.lockOrientation(true, getHostContext());
        downloader = new FileDownloader(getHostContext(), api, downloadsArg, items, this, getArguments());
        downloader.setMultiSelect(multiSelect);
        downloader.start();
    }

    // Invoked when the download progress has a error or canceled.
    @Override
    public void onDownloadError(String message) {
        // Unlocks first so the screen can rotate again even if the toast below is skipped.
        CommonHelper.lockOrientation(false, getHostContext());

        adapter.notifyDataSetChanged();
        // Only the exact message "Cancel" suppresses the toast; any other message is inserted into
        // the failure text.
        if (!message.equals("Cancel")) {
            UiUtils.showToast(getHostContext(), getString(R.string.Download_failed_please_try_again, message));
        }
    }

    /**
     * Asks the provider for a new api bound to this fragment and gives it the activity as context.
     * With no provider, api is not assigned, and FileLoader.execute returns at once while api is
     * null.
     */
    protected void attachApi(Activity activity) {
        //default use provider
        if (FileChooserManager.getProvider() != null) {
            api = FileChooserManager.getProvider().createApi(this);
        }

        if (api != null) {
            api.attach(activity);
        }
    }

    public void hideLoading() {
        ProgressHelper.hide();
    }

    @Override
    protected boolean isTooLarge(FileItem selectedItem) {
        // The limit is 100 MiB, that is 104,857,600 bytes. A file of exactly that size still
        // passes because the comparison is strictly greater.
        return selectedItem.size > 100 * 1024 * 1024;
    }

    /**
     * A null list only redraws the adapter. A non-null list is posted as an ActionEvent with code
     * 123, the folder from the arguments and REQUEST_FROM in its bundle. RESULT_OK is set on the
     * host in both cases.
     */
    @Override
    public void onDownloadComplete(List<String> files) {
        CommonHelper.lockOrientation(false, getHostContext());

        if (files == null) {
            adapter.notifyDataSetChanged();
        } else {
            ActionEvent action = new ActionEvent(getBinderFolder(), 123);
            Bundle extra = new Bundle();
            extra.putString("REQUEST_FROM", requestFrom);
            action.setBundle(extra);
            action.setFiles(files);
            EventBus.getDefault().post(action);
        }

        UiUtils.setResult(getHostContext(), Activity.RESULT_OK, null);
    }

    @Override
    protected boolean isFolder(FileItem item) {
        return !item.isFile();
    }

    /**
     * An item must be flagged selectable. In flattened mode it must also have a supported
     * extension, so a selectable item without one is rejected.
     */
    @Override
    protected boolean isSelectable(FileItem item) {
        if (item.selectable) {
            if (!flattened) {
                return true;
            } else {
                if (isFileAvailable(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onItemClicked(final FileItem item) {
        // Clears the selection before navigating, so items chosen in the folder being left do not
        // carry over.
        adapter.clearSelection();

        // This progress indicator is hidden again by onFilesLoaded, onLoadFailed or the api
        // calling hideLoading.
        ProgressHelper.show(getHostContext());

        if (api instanceof Retryable) {
            // called for its side effects; the result is not used here
            ((Retryable) api).isRetryable();
        }

        super.setTitle(item.name);

        // Passes the item's source object, which PasscodeFileApi casts to AgentFolder to request
        // that folder's details.
        loader = new FileLoader(api, item.path, item.source, this);
        loader.execute();
    }

    public void launchFilePicker() {
        FileChooserManager.getProvider().showPicker(getHostContext());
    }

    /**
     * PasscodeFileApi.open calls this after posting its open action.
     */
    public void stopDownloads() {
        if (downloader != null) {
            downloader.stop(false);
        }
    }

    /**
     * The api calls this back with the children of the loaded folder (PasscodeFileApi.loadFolder),
     * and it also ends the pull-to-refresh spinner.
     */
    public void onFilesLoaded(final ArrayList<FileItem> files) {
        ProgressHelper.hide();

        super.setItems(files);
        super.setRefreshing(false);
    }

    /**
     * The toast uses application-level context and resources, so it can still be shown after this
     * fragment has detached.
     */
    public void onLoadFailed(final String errorMessage) {
        ProgressHelper.hide();
        UiUtils.showToast(AppResources.getAppContext(), AppResources.getString(R.string.Unable_to_access_files));
        //we have not views after detach , so do not invoke setRefreshing().
        if (isDetached()) {
            return;
        }

        super.setRefreshing(false);

        //if the token is invalid, reopen through the provider and relogin
        if (TextUtils.isEmpty(errorMessage) == false && errorMessage.equals("INVALID_TOKEN")) {
            FileChooserManager.getProvider().openDocument(getHostContext(), downloadsArg, requestFrom);
            UiUtils.relogin(getHostContext());

        }
    }

    /**
     * Reloads the folder the list currently shows. When there is no current item or its path is
     * null, it falls back to "/" with no source, which PasscodeFileApi treats as the binder root.
     */
    public void reloadCurrent() {
        adapter.clearSelection();

        String parent = "/";
        Object source = null;
        FileItem current = listAdapter != null ? listAdapter.getCurrentItem() : null;
        if (current != null && current.path != null) {
            parent = current.path;
            source = current.source;
        }

        loader = new FileLoader(api, parent, source, this);
        loader.execute();
    }

    /**
     * The base refresh runs first; the current folder is then reloaded rather than rootDir.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        reloadCurrent();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    protected void reload() {
        super.loadData(true);
    }

    /**
     * The adapter is kept in a field because download callbacks and navigation call
     * notifyDataSetChanged and clearSelection on it. userData becomes its filter.
     */
    @Override
    protected BaseListAdapter<FileItem> createAdapter(String userData) {
        adapter = new FileAdapter(getHostContext(), api, downloadsArg, this);
        adapter.setFilter(userData);
        return adapter;
    }

    /**
     * onAttach runs before onCreate and onViewCreated, so the api exists by the time the first
     * load starts.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachApi(activity);
    }

    /**
     * The left image button cancels the running folder load before the base class handles the
     * click.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left_image) {
            if (loader != null) {
                loader.cancel(true);
            }
        }
        super.onClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        downloadsArg = getDownloadsArg();
        requestFrom = getRequestFrom();
        flattened = isFlattened();
        rootDir = getRootDir();
    }

    /**
     * Cancels pending load and download work before the progress helper releases the host context.
     */
    @Override
    public void onDestroy() {
        if (loader != null) {
            loader.cancel(true);
        }

        if (downloader != null) {
            downloader.cancel(true);
        }

        ProgressHelper.release(getHostContext());

        super.onDestroy();
    }

    /**
     * Lets the api drop its context; PasscodeFileApi clears its stored context here.
     */
    @Override
    public void onDetach() {
        if (api != null) {
            api.release();
        }
        super.onDetach();
    }

    /**
     * This is the base class's reload, not this class's override that calls loadData(true). It
     * runs on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        super.reload();
    }

    /**
     * Rows moved to the scrap heap have their Glide request cleared, so a recycled row does not
     * show a thumbnail still loading for its old item. The first load starts only after the list
     * view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view == null) {
                    return;
                }
                FileAdapter.ViewHolder holder = (FileAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.thumbnail != null) {
                    Glide.with(AppResources.getAppContext()).clear(holder.thumbnail);
                }
            }
        });
        startLoading();
    }

    @Override
    protected int getLayoutMode() {
        return FileChooserManager.getProvider().getMode();
    }

    @Override
    public void showDialog(android.support.v4.app.FragmentManager fm, String tag) {
        super.showDialog(fm, tag);
    }

    /**
     * With a provider, the progress indicator is shown and the title becomes the provider name.
     * Without one, the no-file-source message is shown instead.
     */
    @Override
    protected void updateTitle() {
        if (FileChooserManager.getProvider() != null) {
            ProgressHelper.show(getHostContext());
            super.setTitle(FileChooserManager.getProvider().getName());
        } else {
            UiUtils.showNoFileSource(getHostContext());
        }
    }
}
