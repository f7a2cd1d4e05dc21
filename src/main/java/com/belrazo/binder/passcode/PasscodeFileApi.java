/*
 * Serves a passcode-protected binder as a FileApi: it lists folders, downloads and opens items,
 * and asks for the passcode when access is refused. load starts an asynchronous interactor request
 * and returns null at once. Results reach the FileBrowserFragment through loadFolder, which builds
 * FileItems and calls onFilesLoaded, or through handleError. On error 403_01 the entry is marked
 * unverified and promptPasscode either re-sends a cached passcode or shows a dialog. Both paths
 * send the passcode through renameItem and reload the current folder.
 */
package com.belrazo.binder.passcode;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.common.filechooser.DownloadException;
import com.belrazo.binder.filechooser.FileApi;
import com.belrazo.binder.filechooser.FileBrowserFragment;
import com.belrazo.binder.common.filechooser.FileException;
import com.belrazo.binder.filechooser.FileItem;
import com.belrazo.binder.common.filechooser.FileOpenException;
import com.belrazo.binder.common.filechooser.FileOpenOptions;
import com.belrazo.binder.filechooser.Retryable;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.ItemInteractor;
import com.belrazo.binder.model.interactor.ItemInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MimeTypes;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PasscodeFileApi implements FileApi, Retryable {
    private AgentFile binder = null;
    private FileBrowserFragment fragment = null;
    /**
     * Items whose download started before they had a local path, each held once by reference.
     */
    private List<FileItem> addedItems = null;
    private Context context = null;

    private PasscodeCache cache = null;

    private ItemInteractor interactor;


    /**
     * Package-private, so only this package can construct it. It forces multi-select on the
     * fragment and starts retrieving the current user's items on the same interactor the cache
     * then uses.
     */
    PasscodeFileApi(AgentFile binder, FileBrowserFragment fragment) {
        this.binder = binder;
        this.fragment = fragment;
        if (fragment != null)
            this.fragment.setMultiSelect(true);
        addedItems = new ArrayList<>();


        OrgMember user = MyProfileInteractorImpl.getInstance().getCurrentUser();

        interactor = new ItemInteractorImpl();
        interactor.retrieveItemsForMember(user, null);

        cache = new PasscodeCache(binder, interactor);
    }

    /**
     * Maps each AgentFolder to a FileItem. Type 10 becomes a file, 20 a folder and 30 a drive; any
     * other value leaves the type unassigned here. Every non-file type counts as a folder. The
     * mime type comes from the lower-cased name, and every item is selectable. The AgentFolder is
     * kept as source for later navigation, download and open.
     */
    private ArrayList<FileItem> buildFileList(List<AgentFolder> folders) {
        ArrayList<FileItem> files = new ArrayList<FileItem>();
        for (AgentFolder folder : folders) {
            final FileItem child = new FileItem();
            child.name = folder.getName();

            int type = folder.getType();
            switch (type) {
                case 10:
                    child.type = FileItem.EntryType.ENTRY_FILE;
                    break;
                case 20:
                    child.type = FileItem.EntryType.ENTRY_FOLDER;
                    break;
                case 30:
                    child.type = FileItem.EntryType.ENTRY_DRIVE;
                    break;
            }
            child.folder = (child.type != FileItem.EntryType.ENTRY_FILE);
            child.dateLabel = CommonHelper.formatDateShort(AppResources.getAppContext(), folder.getModifiedTime());
            child.size = folder.getSize();
            child.timestamp = folder.getTimestamp();

            String mime = MimeTypes.getMimeType(folder.getName().toLowerCase());
            child.mimeType = mime;

            child.selectable = true;
            child.source = folder;
            files.add(child);
        }

        return files;
    }

    private Context getContext() {
        return context == null ? AppResources.getAppContext() : context;
    }

    /**
     * Only the success callbacks of load call this, so the cached passcode is marked verified
     * first. A null target stands for the binder root. A null children list sends nothing to the
     * fragment.
     */
    private void loadFolder(AgentFolder target) {
        cache.setVerified(true);

        if (binder == null) {
            return;
        }

        List<AgentFolder> kids = null;
        if (target == null) {
            target = binder;
            kids = target.getChildren();
        } else {
            kids = target.getChildren();
        }

        if (kids != null) {
            ArrayList<FileItem> files = buildFileList(kids);

            if (fragment != null) {
                fragment.onFilesLoaded(files);
            }
        }
    }

    /**
     * Only error 403_01 takes the passcode path. Marking the entry unverified makes
     * isPasscodeRequired return false, so promptPasscode skips its cached shortcut and shows the
     * dialog. Every other error goes to onLoadFailed.
     */
    private void handleError(int errorCode, String errorMessage) {
        if (fragment == null) {
            return;
        }

        if (errorCode == 403_01) {
            cache.setVerified(false);
            promptPasscode();
            fragment.hideLoading();
        } else {
            fragment.onLoadFailed(errorMessage);
        }
    }

    /**
     * When the binder is protected, a passcode is cached and isPasscodeRequired holds,
     * the cached passcode is sent again and no dialog is shown.
     */
    private void promptPasscode() {
        if (binder == null) {
            return;
        }

        if (binder.isPasscodeProtected()) {
            String passcode = cache.getCachedPasscode();
            if (!StringUtils.isEmpty(passcode) && cache.isPasscodeRequired()) {

                interactor.renameItem(binder, passcode);

                cache.refreshTimestamp();

                fragment.hideLoading();
                fragment.reloadCurrent();
                return;
            }
        }

        // Otherwise a password-masked text field is shown in a dialog titled Enter Passcode with
        // an Unlock button.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_with_edit, null);
        final EditText passcodeEdit = (EditText) dialogView.findViewById(R.id.editText);
        passcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        MXAlertDialog.showCustom(getContext(),
                AppResources.getString(R.string.Enter_Passcode), dialogView, R.string.Unlock,
                new MXAlertDialog.DialogActionCallback() {
                    @Override
                    public void onPositiveClick() {
                        UiUtils.hideKeyboard(getContext(), passcodeEdit);
                        String cached = passcodeEdit.getText().toString();
                        // An empty field is neither saved nor sent, yet the folder is still
                        // reloaded and the loading indicator hidden. Cancelling only hides the
                        // keyboard.
                        if (cached != null && cached.length() != 0) {
                            cache.savePasscode(cached);

                            interactor.renameItem(binder, cached);

                            cache.refreshTimestamp();
                        }
                        fragment.hideLoading();
                        fragment.reloadCurrent();
                    }

                    @Override
                    public void onNegativeClick() {
                        UiUtils.hideKeyboard(getContext(), passcodeEdit);
                    }
                });
    }

    /**
     * Starts the AgentFolder's own download and relays its three callbacks to a non-null listener;
     * parent is not used. localPath is read before the download starts. If it is already set, the
     * item gets it at once; otherwise the item is recorded in addedItems. A null source starts
     * nothing and calls no listener.
     */
    @Override
    public void download(final FileItem item, String parent, final TransferListener listener) throws DownloadException {
        AgentFolder folder = (AgentFolder) item.source;
        if (folder != null) {
            String localPath = folder.getLocalPath();

            folder.download(new BaseEntity.EntityCallback() {
                @Override
                public void onCompleted(String id, String path) {
                    if (listener != null) {
                        listener.onSuccess(id, path);
                    }
                }

                @Override
                public void onProgress(String id, long completed, long total) {
                    if (listener != null) {
                        listener.onProgress(id, completed, total);
                    }
                }

                @Override
                public void onError(String id, int errorCode, String errorMsg) {
                    if (listener != null) {
                        listener.onError(id, errorCode, errorMsg);
                    }
                }
            });

            if (TextUtils.isEmpty(localPath)) {
                boolean found = false;
                for (FileItem added : addedItems) {
                    if (added == item) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    addedItems.add(item);
                }
            } else {
                item.localPath = localPath;
            }
        }
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    /**
     * "/" with no source means the binder root: the binder is reloaded and its children listed. A
     * non-null source is treated as an AgentFolder whose details are requested. Any other path
     * with no source starts nothing. Every path returns null, since results arrive later through
     * the fragment.
     */
    @Override
    public ArrayList<FileItem> load(String parent, Object source) throws FileException {
        if (binder == null) {
            return null;
        }

        if ("/".equals(parent) && source == null) {
            interactor.loadItem(binder, new ItemInteractor.ItemCallback() {
                @Override
                public void onItemLoaded(AgentFile agentFile) {
                    loadFolder(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    handleError(errorCode, errorMessage);
                }
            });
        } else {
            if (source != null) {
                AgentFolder target = (AgentFolder) source;

                interactor.requestDetail(target, new ItemInteractor.DetailCallback() {
                    @Override
                    public void onDetailLoaded(AgentFolder agentFolder) {
                        loadFolder(agentFolder);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        handleError(code, msg);
                    }
                });
            }
        }
        return null;
    }

    @Override
    public ExecutionMode prepare() {
        // We'll always do this asynchronously
        return ExecutionMode.Asynchronous;
    }

    @Override
    public ExecutionMode prepareDownload() {
        return ExecutionMode.Asynchronous;
    }

    /**
     * Only the context is dropped; getContext then falls back to the application context.
     */
    @Override
    public void release() {
        context = null;
    }

    @Override
    public void retry() {
        promptPasscode();
    }

    @Override
    public ExecutionMode getMode() {
        return ExecutionMode.Asynchronous;
    }

    /**
     * Delegates to tryUnlock, so asking has side effects: it may re-send the cached passcode or
     * call deleteItem. FileBrowserFragment asks before each download and on every item click.
     */
    @Override
    public boolean isRetryable() {
        return cache.tryUnlock();
    }

    /**
     * Posts an open action for the item's AgentFolder against the binder on the EventBus, then
     * stops the fragment's downloads. path, options and data are not used.
     */
    @Override
    public void open(FileItem item, String path, FileOpenOptions options, Bundle data) throws FileOpenException {
        ActionEvent action = new ActionEvent(binder, FileItem.getOpenAction());
        action.setFiles((AgentFolder) item.source);
        EventBus.getDefault().post(action);

        if (fragment != null) {
            fragment.stopDownloads();
        }
    }
}
