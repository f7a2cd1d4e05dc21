/*
 * Shows a searchable list of the user's binders and routes the pick onward. onCreate reads the
 * arguments, builds an inline adapter that inflates and binds rows, and creates the presenter.
 * onViewCreated wires the search box to the adapter filter and attaches the view.
 * onActivityCreated requests binders, which come back through onBindersLoaded to be filtered,
 * sorted and shown. onBinderSelected copies the arguments, replaces the binder payload, and opens
 * a folder or file picker chosen by argument flags.
 */
package com.belrazo.binder.select;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.core.base.BaseFragment3;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.select.files.SelectFolderFragment;
import com.belrazo.binder.folder.view.FolderSelectFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ViewRecycler;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.Collection;

/**
 * Fragment to select binder
 */
public class SelectBinderFragment extends BaseFragment3<SelectBinderPresenter>
        implements ActionBarHost, View.OnClickListener, View.OnFocusChangeListener, SelectBinderView {

    /**
     * Tag of the name-entry dialog for creating a binder; getView and onClickPositive both key off
     * it.
     */
    private static final String TAG_CREATE_BINDER_DLG = "create_binder_dlg";

    protected BinderListAdapter adapter;
    private ClearableEditText searchView;
    private String sourceBoardId = null;

    /**
     * Binder passed in the arguments; its name seeds the default text of the create dialog.
     */
    private UserBinder binderToCopy = null;

    /**
     * Returns 0 when there are no arguments. The value is sent to loadBinders and filterByAction.
     */
    private int getActionId() {
        return getArguments() == null ? 0 : getArguments().getInt("action_id", 0);
    }

    private UserBinder getBinderArgument() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return (vo != null ? vo.toUserBinder() : null);
    }

    private String getSourceBoardId() {
        return getArguments() == null ? null : getArguments().getString("sourceBoardId");
    }

    private boolean isOnlyShowFolders() {
        return super.getArguments() == null ? false : super.getArguments().getBoolean("only_show_folders");
    }

    /**
     * With no arguments files are shown, but a bundle that lacks the flag hides them.
     */
    private boolean isShowFiles() {
        return super.getArguments() == null ? true : super.getArguments().getBoolean("show_files", false);
    }

    private boolean isShowBinderDirectly() {
        return super.getArguments() == null ? false : super.getArguments().getBoolean("show_binder_directly", false);
    }

    private void hideKeyboard() {
        UiUtils.hideKeyboard(getHostActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sourceBoardId = getSourceBoardId();
        binderToCopy = getBinderArgument();

        // Anonymous subclass supplying the row views that the base adapter requires.
        adapter = new BinderListAdapter(getHostActivity()) {
            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder ub = super.getItem(position);
                if (ub == null) {
                    return;
                }

                ViewHolder holder = (ViewHolder) view.getTag();
                String boardName = BinderUtils.getBinderName(ub);
                if (TextUtils.isEmpty(boardName)) {
                    boardName = "";
                }
                holder.titleView.setText(boardName);
                // Binders that fail canSelectBinder get a grey title; all others get a black one.
                holder.titleView.setTextColor(AppResources.getColor(SelectBinderPresenterImpl.canSelectBinder(ub) ? android.R.color.black : R.color.mxGrey20));

                AvatarHelper.showChatCover(holder.coverView, ub);
                holder.accessoryView.setVisibility(isSelectable(ub) ? View.VISIBLE : View.GONE);
                holder.externalIndicator.setVisibility(MepUiUtil.shouldCheckTimeout(ub) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = (MXCoverView) view.findViewById(R.id.layout_cover);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.accessoryView = (ImageView) view.findViewById(R.id.accessory);
                holder.externalIndicator = (ImageView) view.findViewById(R.id.external_indicator);
                // The holder is stored as the tag so bindView reuses the view lookups.
                // ViewRecycler tracks the view so it can be released in onDestroy.
                view.setTag(holder);
                ViewRecycler.addView(this, view);
                return view;
            }
        };

        // The source binder is pinned to the top when the list is sorted.
        adapter.setExcludedBinderId(sourceBoardId);
        setListAdapter(adapter);
        super.presenter = new SelectBinderPresenterImpl();
        super.presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (ClearableEditText) view.findViewById(R.id.et_search);
        searchView.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String text) {
                // adapter is null after onDestroy, so late text events are ignored. Each change
                // re-runs the filter, and clearing the text also hides the keyboard.
                if (adapter != null) {
                    adapter.setFilterText(text);
                    adapter.applyFilter();
                    if (TextUtils.isEmpty(text)) {
                        UiUtils.hideKeyboard(getHostActivity(), searchView);
                    }
                }
            }

            @Override
            public void onClear() {

            }
        });

        searchView.setOnFocusChangeListener(this);

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (adapter == null) {
                    return;
                }
                // When scrolling returns to idle, the list is redrawn.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.setFastScrolling(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setFastScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Attached after the list is wired, so results from loadBinders, called in
        // onActivityCreated, arrive at a ready view.
        presenter.attachView(this);
        view.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadBinders();
    }

    @Override
    public void onError(int errCode, String message) {
    }

    @Override
    public void onBindersLoaded(Collection<UserBinder> binders) {
        // With exactly one binder and show_binder_directly set, that binder is picked at once; the
        // list below is still filled.
        if (binders != null && binders.size() == 1 && isShowBinderDirectly()) {
            for (UserBinder binder : binders) {
                onBinderSelected(binder);
            }
        }
        adapter.stopLoading();

        // Both helpers act on the collection in place, since their results are not used. They run
        // before addAll so the adapter receives the reduced set.
        if (!shouldShowCurrentBinder() && binders != null) {
            SelectBinderPresenterImpl.filterSourceBoard(binders, sourceBoardId);
        }

        if (binders != null && binders.size() > 0) {
            SelectBinderPresenterImpl.filterByAction(binders, getActionId());
        }

        // A null collection keeps the current items but still re-sorts and refreshes. clear also
        // drops the filter snapshot.
        if (binders != null) {
            adapter.clear();
            adapter.addAll(binders);
        }
        adapter.sortItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBinderCreated(UserBinder binder) {
        // A newly created binder is picked at once, then the list reloads so it appears.
        onBinderSelected(binder);
        loadBinders();
    }

    @Override
    public View getView(CommonDialog dialog) {
        if (TAG_CREATE_BINDER_DLG.equals(dialog.getTag())) {
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
            EditText editText = (EditText) view.findViewById(R.id.editText);
            if (binderToCopy != null) {
                // The default name is the localized copy pattern around the source binder's name.
                // It is fully selected so that typing replaces it.
                final String defaultName = getString(R.string._s_Copy, binderToCopy.getName());
                editText.setText(defaultName);
                editText.setSelection(0, defaultName.length());
            }
            return view;
        } else
            return null;
    }

    protected boolean shouldShowCurrentBinder() {
        // When the feature flag is off the result is false; otherwise the show_current_binder
        // argument decides, and it defaults to true.
        return !FeatureConfig.getInstance().isEnabled(R.bool.enable_current_on_binder_select) ? false :
                super.getArguments() == null ? true : super.getArguments().getBoolean("show_current_binder", true);
    }

    protected boolean isSelectable(UserBinder binder) {
        return SelectBinderPresenterImpl.canSelectBinder(binder);
    }

    protected void onBinderSelected(UserBinder binder) {
        if (!isSelectable(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }

        // A fresh bundle is used so the fragment's own arguments stay unchanged. The chosen binder
        // replaces any binder passed in.
        Bundle args = new Bundle();
        Bundle argsBinder = super.getArguments();
        if (argsBinder != null) {
            args.putAll(argsBinder);
        }

        args.remove("UserBinderVO");

        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));

        // only_show_folders takes precedence over show_files; when neither applies, no screen
        // opens.
        if (isOnlyShowFolders()) {
            FolderSelectFragment fragment = new FolderSelectFragment();
            // lazy_unload_board is true only for action id 139.
            args.putBoolean("lazy_unload_board", getActionId() == 139);
            UiUtils.addFragment(getHostActivity(), fragment, args, true, FolderSelectFragment.CLASS_NAME);
        } else if (isShowFiles()) {
            // The file picker also receives the binder id directly.
            args.putString("binder_id", binder.getBoardId());
            SelectFolderFragment fragment = new SelectFolderFragment();
            UiUtils.showFragment(getHostActivity(), fragment, args, true);
        }
    }

    protected void loadBinders() {
        if (presenter != null) {
            presenter.loadBinders(getActionId());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            hideKeyboard();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position > getListAdapter().getCount()) {
            return;
        }

        CommonHelper.hideSoftKeyboard(getHostActivity(), getView());
        UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        // Null items are ignored.
        if (binder == null) {
            return;
        }

        onBinderSelected(binder);
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean isOnCreateActionBar) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select);
                actionBarView.reset();
                actionBarView.setRightText(R.string.Cancel);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the rows registered in newView, then clears adapter so callbacks that check for
        // null stop acting on it.
        ViewRecycler.recycleViews(adapter);
        adapter = null;
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        if (TAG_CREATE_BINDER_DLG.equals(dialog.getTag())) {
            EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String binderName = editText.getText().toString();

            // Empty names create nothing; the keyboard is hidden either way.
            if (!TextUtils.isEmpty(binderName) && presenter != null) {
                presenter.createBinder(binderName);
            }

            UiUtils.hideKeyboard(getHostActivity(), editText);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus on the search box hides the soft keyboard.
        if (!hasFocus) {
            CommonHelper.hideSoftKeyboard(getHostActivity(), view);
        }
    }
}
