/*
 * Lets the user browse a binder's folders and pick a target folder for the copy, move or save
 * action named in the fragment arguments. onCreate builds the presenter from the UserBinderVO
 * argument and creates the adapter. onViewCreated wires the buttons, labels the action button for
 * the action type and attaches the presenter, which answers through showFolderItems and
 * onFolderChanged. Tapping a folder row or Back moves down or up through setSelectedFolder, which
 * has the presenter load that folder. The action button hands the choice to the presenter and
 * closes the activity, asking for confirmation first when the target binder differs from the
 * source board.
 */
package com.belrazo.binder.folder.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.folder.presenter.FolderSelectionListener;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FileListItem;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.DividerItemDecoration2;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.List;

public class FolderSelectFragment extends BaseFragment2<FolderSelectPresenter> implements FolderSelectView, ActionBarHost, View.OnClickListener, FolderSelectionListener, DividerItemDecoration2.DividerListener, CommonDialog.DialogViewProvider {
    public final static String CLASS_NAME = FolderSelectFragment.class.getName();

    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private TextView emptyView;
    private Button createFolderButton;
    private Button actionButton;
    private ActionBarView actionBar;

    private Handler handler = new Handler();
    /**
     * Null means no folder is open: Back then leaves the screen and the title falls back to Select
     * Folder. Only setSelectedFolder changes it, and only while a presenter exists.
     */
    private Folder currentFolder = null;
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
        }
    };
    /**
     * Read from arg_jump_to_select_folder_fragment in onCreate; when true, Back with no folder
     * open finishes the activity instead of popping the back stack, and the left button starts
     * hidden.
     */
    private boolean jumpToSelectFolder = false;

    /**
     * Both argument readers return null when the fragment has no arguments, which makes every
     * action-type check below false.
     */
    private String getActionType() {
        if (getArguments() == null) return null;
        return getArguments().getString("action_type");
    }

    private String getSourceBoardId() {
        if (getArguments() == null) return null;
        return getArguments().getString("sourceBoardId");
    }

    /**
     * Converts the Parceler-wrapped UserBinderVO argument into a UserBinder, or returns null if
     * the unwrapped object is null; it needs the arguments bundle to be set.
     */
    private UserBinder getUserBinder() {
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        return vo != null ? vo.toUserBinder() : null;
    }

    /**
     * These predicates group action types by the button label and confirmation dialog they get; a
     * type that matches none hides the action button.
     */
    private boolean isSaveAction(String actionType) {
        return "action_save".equals(actionType) ||
                "action_snap_screen".equals(actionType) ||
                "action_snap_page".equals(actionType);
    }

    private boolean isCopyAction(String actionType) {
        return "action_copy".equals(actionType) ||
                "action_copy_pages".equals(actionType) ||
                "action_copy_feed_resource".equals(actionType);
    }

    private boolean isMoveFilesAction(String actionType) {
        return "action_move_files".equals(actionType);
    }

    @Deprecated
    private boolean isMovePagesAction(String actionType) {
        return "action_move_pages".equals(actionType);
    }

    /**
     * Keeps the action bar so later title updates can reach it, sets the title from the current
     * folder, and hides the left button from the start when jumpToSelectFolder is set.
     */
    @Override
    public ActionBarCallback getActionBarCallback(boolean inStack) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBar = actionBarView;
                updateTitle(currentFolder);

                actionBarView.setLeftText(R.string.Back);
                if (jumpToSelectFolder) {
                    actionBarView.hideLeftButton();
                }
                actionBarView.setRightText(R.string.Cancel);
            }
        };
    }

    @Override
    public void onFolderChanged(Folder folder) {
        updateTitle(folder);
    }

    /**
     * Does nothing until configure has supplied the action bar; a null folder, or one with an
     * empty name, shows the generic Select Folder title.
     */
    private void updateTitle(Folder folder) {
        if (actionBar == null) {
            return;
        }
        if (folder != null && !TextUtils.isEmpty(folder.getName())) {
            actionBar.setTitle(folder.getName());
        } else {
            actionBar.setTitle(R.string.Select_Folder);
        }
    }


    /**
     * Back climbs to the parent folder while one is open; otherwise it pops the back stack, or
     * finishes the activity when jumpToSelectFolder is set. Cancel finishes with result code 0 and
     * no data.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            // Back Dir
            if (currentFolder != null) {
                // Back to up folder
                setSelectedFolder(currentFolder.getParent());
            } else {
                // Pop Page
                if (!jumpToSelectFolder)
                    UiUtils.popBackStack(requireActivity());
                else {
                    UiUtils.finishActivity(requireActivity());
                }
            }
        } else if (id == R.id.btn_right_text) {
            UiUtils.finishWithResult(requireActivity(), 0, null);
        } else if (id == R.id.btn_create_new_folder) {
            showCreateFolderDialog();
        } else if (id == R.id.btn_action) {
            // Submits straight away when there is no target binder or its board id equals
            // sourceBoardId; a binder with a board id and no sourceBoardId argument goes to
            // confirmation.
            UserBinder binder = getUserBinder();
            String sourceBoardId = getSourceBoardId();
            if (binder == null || TextUtils.equals(binder.getBoardId(), sourceBoardId))
                submitSelection();
            else confirmAction();
        }
    }

    /**
     * The presenter receives the target binder and the whole argument bundle; the activity
     * finishes even when there is no presenter.
     */
    private void submitSelection() {
        if (this.presenter != null) {
            this.presenter.performAction(getUserBinder(), getArguments());
        }
        UiUtils.finishActivity(requireActivity());
    }

    /**
     * Save actions get the save confirmation and copy or move actions get the save-files dialog,
     * both submitting when their listener fires; any other action type shows nothing, so the click
     * has no effect.
     */
    private void confirmAction() {
        String actionType = getActionType();
        UserBinder binder = getUserBinder();
        if (isSaveAction(actionType)) {
            CommonHelper.confirmSaveFiles(getContext(), true, binder, currentFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitSelection();
                }
            });
        } else if (isCopyAction(actionType) || isMoveFilesAction(actionType) || isMovePagesAction(actionType)) {
            CommonHelper.showSaveFilesDialog(getContext(), binder, currentFolder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitSelection();
                }
            });
        }
    }

    /**
     * Adds each non-null folder and re-sorts after every insert, so the list stays ordered and
     * refreshed; a null list or a missing adapter is ignored.
     */
    @Override
    public void addFolders(List<Folder> folders) {
        if (folders == null || this.adapter == null) {
            return;
        }

        for (Folder folder : folders) {
            if (folder != null) {
                adapter.addFolder(folder);
                adapter.sortItems();
            }
        }
    }

    /**
     * Uses this fragment as both view provider and button handler; getView and the click handlers
     * match on the create_folder_dlg tag.
     */
    private void showCreateFolderDialog() {
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(requireActivity());
        builder.setTitle(R.string.Folder_Name);
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setCancelable(false);
        super.showDialog(builder.build(), "create_folder_dlg");
    }

    /**
     * Supplies a view only for the create_folder_dlg tag and null otherwise. The watcher enables
     * Done only while the text holds a non-whitespace character, e.g. "  " keeps it disabled and "
     * a" enables it.
     */
    @Override
    public View getView(final CommonDialog dialog) {
        String dialogTag = dialog.getTag();

        if ("create_folder_dlg".equals(dialogTag)) {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
            EditText editText = (EditText) view.findViewById(R.id.editText);
            editText.setHint(R.string.Enter_Folder_Name);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setPositiveButtonEnabled(true);
                    } else {
                        dialog.setPositiveButtonEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            return view;
        }
        return null;
    }

    /**
     * For the folder dialog the name goes to the presenter untrimmed unless it is empty, and the
     * keyboard is hidden either way; a dialog tagged action_confirm_dlg submits the selection
     * instead.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        String dialogTag = dialog.getTag();

        if ("create_folder_dlg".equals(dialogTag)) {
            EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String folderName = editText.getText().toString();
            if (!TextUtils.isEmpty(folderName)) {
                if (FolderSelectFragment.this.presenter != null) {
                    FolderSelectFragment.this.presenter.createFolder(folderName);
                }
            }
            UiUtils.hideKeyboard(requireActivity(), editText);
        } else if ("action_confirm_dlg".equals(dialogTag)) {
            submitSelection();
        }
    }

    /**
     * The base class handles the negative click first, then the folder-name field's keyboard is
     * hidden.
     */
    @Override
    public void onClickNegative(CommonDialog dialog) {
        super.onClickNegative(dialog);
        hideDialogKeyboard(dialog);
    }

    private void hideDialogKeyboard(CommonDialog dialog) {
        String dialogTag = dialog.getTag();
        if ("create_folder_dlg".equals(dialogTag)) {
            EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            UiUtils.hideKeyboard(requireActivity(), editText);
        }
    }

    /**
     * Assumes the item wraps a Folder; onItemClick calls it only for folder items.
     */
    private void selectFolderItem(FileListItem item) {
        if (item != null)
            setSelectedFolder((Folder) item.getEntity());
    }

    /**
     * Without a presenter the folder is neither recorded nor loaded. When jumpToSelectFolder is
     * set, the stack bar's left button shows while a folder is open and hides with none.
     */
    @Override
    public void setSelectedFolder(Folder folder) {
        if (FolderSelectFragment.this.presenter != null) {
            currentFolder = folder;
            FolderSelectFragment.this.presenter.setFolder(folder);
        }
        if (jumpToSelectFolder) {
            if (folder != null) {
                toggleStackBar(true);
            } else {
                toggleStackBar(false);
            }
        }
    }

    /**
     * Only acts when the host is an MXStackActivity; any other activity is left untouched.
     */
    private void toggleStackBar(boolean enabled) {
        FragmentActivity activity = requireActivity();
        if (activity instanceof MXStackActivity) {
            if (!enabled) {
                ((MXStackActivity) activity).getActionBarView().hideLeftButton();
            } else {
                ((MXStackActivity) activity).getActionBarView().showLeftButton();
            }
        }
    }

    /**
     * Without arguments or a UserBinderVO no presenter is created, and each presenter call in this
     * class is then skipped by its null check. The presenter works on a Binder that carries only
     * the board id, and lazy_unload_board is passed to it as given. The adapter and its observer
     * are created in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jumpToSelectFolder = getArguments().getBoolean("arg_jump_to_select_folder_fragment", false);
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (vo != null) {
                UserBinder ub = vo.toUserBinder();
                Binder binder = new Binder();
                binder.setBinderId(ub.getBoardId());
                boolean lazyUnloadBoard = getArguments().getBoolean("lazy_unload_board", false);
                presenter = new LazyFolderSelectPresenter(lazyUnloadBoard);
                presenter.initialize(binder);
            }
        }

        adapter = new FileListAdapter(this);
        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Unregisters the observer added in onCreate before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return mRootView;
    }

    /**
     * Binds the views, labels the action button by action type, sets up a vertical list with
     * dividers in non-selection mode, and attaches the presenter last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);
        createFolderButton = (Button) view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setOnClickListener(this);
        actionButton = (Button) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        String actionType = getActionType();
        if (isCopyAction(actionType)) {
            // Copy and save actions keep their exact action type as the tag; move actions use a
            // fixed tag.
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Copy_here);
        } else if (isMoveFilesAction(actionType)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(R.string.Move_here);
        } else if (isMovePagesAction(actionType)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(R.string.Move_here);
        } else if (isSaveAction(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Save);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireActivity());

        DividerItemDecoration2 dividerItemDecoration = new DividerItemDecoration2(requireActivity(), null);
        dividerItemDecoration.setListener(this);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setSelectionMode(false);
        recyclerView.setAdapter(adapter);

        if (this.presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Re-enables both buttons, then rebuilds the adapter from scratch: folders and files are
     * appended with their headers, and one sortItems call orders and redraws them. A null list is
     * skipped, so a null files list leaves only the folder section.
     */
    @Override
    public void showFolderItems(List<Folder> folders, List<FileEntity> files) {
        createFolderButton.setEnabled(true);
        actionButton.setEnabled(true);
        if (adapter != null) {
            adapter.clearItems();

            if (folders != null) {
                for (Folder folder : folders) {
                    adapter.addFolder(folder);
                }
            }

            if (files != null) {
                for (FileEntity file : files) {
                    adapter.addFile(file);
                }
            }
            adapter.sortItems();
        }
    }

    /**
     * Only folder rows respond, by opening that folder; taps on file rows are ignored.
     */
    @Override
    public void onItemClick(View v, int position, long id) {
        if (adapter == null)
            return;

        FileListItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (item.isFolder()) {
            selectFolderItem(item);
        }
    }

    /**
     * The remaining callbacks have empty bodies, and a long press is reported as not handled.
     */
    @Override
    public void onScrolled(int currentPageNo) {
    }

    @Override
    public void onItemSelected(View v, int position, long id) {
    }

    @Override
    public void onItemFocused(View v, int position, long id) {
    }

    @Override
    public void onItemChecked(View v, int position, long id, boolean checked) {
    }

    @Override
    public boolean onItemLongPressed(RecyclerView rv, int position, long id) {
        return false;
    }

    @Override
    public void onItemLongClick(View v, int position, long id) {
    }

    @Override
    public void onPageChanged(int page) {
    }

    @Override
    public void onFolderPairChanged(Folder from, Folder to) {
    }

}
