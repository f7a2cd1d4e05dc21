package com.belrazo.binder.ui.todo.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.core.base.BaseFragment3;
import com.belrazo.binder.core.event.UserBinderEvent;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.SortOrderPersistentUtils;
import com.belrazo.mepsdk.util.UserOrders;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class TodoListFragment extends BaseFragment3<TodoListPresenter2> implements
        TodoListView,
        View.OnClickListener, AdapterView.OnItemClickListener, TodoListAdapter.ActionListener2, TextWatcher,
        PopupMenu.OnMenuItemClickListener {
    private static final String TAG = TodoListFragment.class.getSimpleName();

    public TodoListFragment() {
        new Handler();
    }

    /**
     * The int values double as menu item positions: onMenuItemClick maps an item's order to a
     * type, and onClick checks the item at index getValue().
     */
    public enum SortType {
        PRIORITY(0), DUE_DATE(1), ALPHABETICALLY(2), ASSIGNEE(3), CUSTOMIZE(4);

        private int value;

        SortType(int value) {
            this.value = value;
        }

        /**
         * Linear search over values(); any value without a match, for example 7, falls back to
         * CUSTOMIZE.
         */
        public static TodoListFragment.SortType fromValue(int value) {
            for (TodoListFragment.SortType sortType: values()) {
                if (sortType.value == value) {
                    return sortType;
                }
            }
            return CUSTOMIZE;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Stays null when the fragment is created without a UserBinderVO argument; the drop listener,
     * the sort menu and resolveSortType read its board id.
     */
    private UserBinder userBinder;
    private TodoListAdapter todoAdapter;
    private TodoDetailFragment.Listener detailListener;
    private com.belrazo.binder.model.entity.BinderObject selectedTodo;
    private View searchLayout;
    private View emptyView;
    private EditText searchEditText = null;
    /**
     * Current sort mode, written by applySortType, onMenuItemClick and resolveSortType, and read
     * by the drop listener and the sort menu.
     */
    private SortType sortType = SortType.CUSTOMIZE;

    /**
     * Lazy loading is on unless the arguments exist and set "lazy_loading_enabled" to false, so a
     * fragment with no arguments is lazy.
     */
    private boolean isLazyLoadingEnabled() {
        Bundle args = getArguments();
        if (args == null) {
            return true;
        }
        return args.getBoolean("lazy_loading_enabled", true);
    }

    /**
     * Detaching the adapter while hidden leaves the list empty; handleVisible attaches the same
     * adapter again, so its items are kept.
     */
    private void handleInvisible() {
        Log.d(TAG, "onInvisible(), begin");
        super.setListAdapter(null);
        Log.d(TAG, "onInvisible(), end");
    }

    private void handleVisible() {
        Log.d(TAG, "onVisible(), begin");
        if (super.getListAdapter() == null) {
            super.setListAdapter(todoAdapter);
        }
        Log.d(TAG, "onVisible(), end");
    }

    /**
     * Copies the items before clear(), because clear() empties the adapter's own list, and then
     * adds them back in that order.
     */
    private void reloadAdapterList() {
        ArrayList<com.belrazo.binder.model.entity.BinderObject> todoList = new ArrayList<>(todoAdapter.getItems());
        todoAdapter.clear();
        todoAdapter.addItems(todoList);
    }

    private void applySortType(final SortType sortType) {
        this.sortType = sortType;
        if (todoAdapter != null) {
            todoAdapter.setSortType(sortType);
        }
    }

    /**
     * Every UserBinderEvent posted on the default EventBus rebinds this fragment; registration is
     * in onCreate and removal in onDestroy.
     */
    @Subscribe
    public void processEvents(UserBinderEvent event) {
        bindUserBinder(event.getUserBinder());
    }

    private void bindUserBinder(UserBinder userBinder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        this.userBinder = userBinder;
        if (getArguments() != null) {
            // Writing the new binder into the arguments means onCreate restores this binder, not
            // the original one, when the fragment is recreated.
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
        }
        presenter = new TodoListPresenterImpl();
        presenter.initialize(userBinder);
        todoAdapter.setEditable(!BinderUtils.isBinderReadOnly(userBinder));
        presenter.attachView(this);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        super.getListView().setEmptyView(emptyView);
    }

    /**
     * The search bar is hidden while the adapter holds no items and shown as soon as it holds any.
     */
    private void updateSearchVisibility() {

        if (todoAdapter != null) {
        searchLayout.setVisibility(
                todoAdapter.getItemCount() > 0 ?
                        View.VISIBLE : View.GONE);
        }
    }

    /* View */

    @Override
    public void onTodosLoaded(List<com.belrazo.binder.model.entity.BinderObject> todoList) {
        // Clearing first makes a load replace the list instead of appending; a null list leaves it
        // empty.
        todoAdapter.clear();

        if (todoList != null) {
            todoAdapter.addItems(todoList);
        }
        // resolveSortType also writes this.sortType when a saved order exists. CUSTOMIZE keeps the
        // server order through resetOrder; any other type is passed to the adapter.
        SortType sortType = resolveSortType();
        if (sortType == SortType.CUSTOMIZE) {
            todoAdapter.resetOrder();
            todoAdapter.notifyDataSetChanged();
        } else {
            applySortType(sortType);
        }
        updateSearchVisibility();
    }

    @Override
    public void openTodoDetail(com.belrazo.binder.model.entity.BinderObject binderTodo) {
        if (detailListener != null) {
            detailListener.onTodoSelected(binderTodo, false);
            return;
        }
        // No listener yet: retry once after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the listener is still null after 500 ms, the selection is dropped without a
                // further retry.
                if (detailListener != null) {
                    detailListener.onTodoSelected(binderTodo, false);
                }
            }
        }, 500);
    }

    @Override
    public void onTodosUpdated(List<com.belrazo.binder.model.entity.BinderObject> todoList) {
        // A null or empty update changes nothing. Otherwise the order is reset and the current
        // search text is applied again, so the visible rows still match the filter.
        if (todoList == null) {
            return;
        }
        if (todoList.isEmpty()) {
            return;
        }

        todoAdapter.resetOrder();

        todoAdapter.filterTodos(searchEditText.getText().toString());
        todoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTodosCreated(List<com.belrazo.binder.model.entity.BinderObject> todoList) {
        if (todoList == null) {
            return;
        }
        if (todoList.isEmpty()) {
            return;
        }
        todoAdapter.addItems(todoList);
        todoAdapter.resetOrder();

        todoAdapter.filterTodos(searchEditText.getText().toString());
        todoAdapter.notifyDataSetChanged();
        updateSearchVisibility();
    }
    /**
     * The status, importance and reorder callbacks from the adapter pass straight to the
     * presenter, which talks to the server.
     */
    @Override
    public void onTodoStatusChanged(com.belrazo.binder.model.entity.BinderObject todo, boolean isCompleted) {
        presenter.updateTodoStatus(todo, isCompleted);
    }

    @Override
    public void onTodoImportanceChanged(com.belrazo.binder.model.entity.BinderObject todo, boolean isImportant) {
        presenter.updateTodoImportance(todo, isImportant);
    }

    @Override
    public void onTodoReordered(com.belrazo.binder.model.entity.BinderObject todo, com.belrazo.binder.model.entity.BinderObject anchor) {
        presenter.reorderTodo(todo, anchor);
    }

    @Override
    public void onTodosDeleted(List<com.belrazo.binder.model.entity.BinderObject>  objects) {
        if (objects == null) {
            return;
        }
        if (objects.isEmpty()) {
            return ;
        }
        for (com.belrazo.binder.model.entity.BinderObject todo : objects) {
            todoAdapter.removeTodo(todo);
        }
        todoAdapter.filterTodos(searchEditText.getText().toString());
        todoAdapter.notifyDataSetChanged();
        updateSearchVisibility();
    }

    @Override
    public void onEditableChanged(boolean isViewMode) {
        // The presenter passes isBinderReadOnly(), so true here means read-only and makes the
        // adapter non-editable.
        showEmptyView();
        if (todoAdapter != null) {
            todoAdapter.setEditable(!isViewMode);
            todoAdapter.notifyDataSetChanged();
            updateSearchVisibility();
        }
    }

    /**
     * Dropping onto the same position does nothing. A drop while another sort is active first
     * switches to CUSTOMIZE, saves that order and reloads the items, then moves.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto the same position, or a drop before the adapter exists, is ignored.
            if (from != to && todoAdapter != null) {
                if (sortType != SortType.CUSTOMIZE) {
                    applySortType(SortType.CUSTOMIZE);
                    // The saved Order has no orderBy field, so resolveSortType later matches none
                    // of its strings and the board keeps the custom order.
                    SortOrderPersistentUtils.saveUserOrder(MyProfileInteractorImpl
                            .getInstance()
                            .getCurrentUser()
                            .getUserId(),
                            userBinder.getBoardId(),
                            new UserOrders.Order());
                    // The items are reloaded before moveItem, so the move uses the positions the
                    // user saw when dropping.
                    reloadAdapterList();
                    todoAdapter.moveItem(from, to);
                } else {
                    todoAdapter.moveItem(from, to);
                }
            }
        }
    };

    /**
     * Serves both as the float view manager and as the touch listener of the DragSortListView. It
     * refuses drags of items the adapter marks as not draggable, and it keeps the float view on
     * one side of the adapter's dragged item.
     */
    public class TodoFloatViewManager extends DragSortController {
        private int lastPosition;
        private int floatViewHeight = -1;
        DragSortListView dragListView;

        public TodoFloatViewManager(DragSortListView lv) {
            super(lv);
            dragListView = lv;
        }

        /**
         * @param itemPosition The position in the list of the item in drag (i.e., in "float state").
         */
        @Override
        public View onCreateFloatView(int itemPosition) {
            // The position is recorded even when the drag is refused. onDragFloatView() compares it with the
            // adapter's dragged position to tell the drag direction.
            this.lastPosition = itemPosition;

            // Returning null creates no float view, so no drag begins for this row.
            if (!todoAdapter.isDraggable(itemPosition)) {
                return null;
            }

            return super.onCreateFloatView(itemPosition);
        }

        @Override
        public void onDestroyFloatView(View v) {
            // skip the default cleanup
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            // remember the float view height on the first drag
            int firstVisiblePosition = dragListView.getFirstVisiblePosition();
            int divHeight = dragListView.getDividerHeight();

            // -1 means not measured yet; the height is taken from the first float view dragged and
            // kept after that.
            if (floatViewHeight == -1) {
                floatViewHeight = floatView.getHeight();
            }

            // Turns the adapter position into a child index among the visible rows. The result is
            // null when the dragged item is scrolled off screen, and then no clamp is applied.
            View itemView = dragListView.getChildAt(todoAdapter.getDraggedPosition() - firstVisiblePosition);

            if (itemView != null) {
                // Example: lastPosition 5 and dragged position 3 counts as a downward drag, so the
                // float's y is raised to at least the item's bottom plus the divider; otherwise y
                // is capped at the item's top minus the divider and the float height.
                if (lastPosition > todoAdapter.getDraggedPosition()) {
                    // if drag downwards, disable the moving away from the current view upward
                    int limit = itemView.getBottom() + divHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    // if drag upwards, disable the moving away from the top down
                    int limit = itemView.getTop() - divHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // which item index to start the drag
            int res = super.dragHandleHitPosition(ev);

            // disable the same drag position
            if (res == todoAdapter.getDraggedPosition()) {
                return -1;
            }

            // A touch whose x is at or beyond the list width also starts no drag.
            int w = dragListView.getWidth();
            int x = (int) ev.getX();

            if (x < w) {
                return res;
            } else {
                return -1;
            }
        }
    };

    /**
     * The drag handle is the row's main_relative_layout view, and sorting stays enabled so drops
     * reach dropListener.
     */
    public DragSortController createDragController(DragSortListView lv) {
        TodoFloatViewManager vm = new TodoFloatViewManager(lv);

        vm.setDragHandleId(R.id.main_relative_layout);
        vm.setSortEnabled(true);
        vm.setBackgroundColor(getResources().getColor(R.color.list_cell_selected));
        vm.setDragInitMode(2);

        return vm;
    }


    public SortType resolveSortType() {
        SortType sortType = SortType.CUSTOMIZE;
        UserOrders userOrders = SortOrderPersistentUtils.getUserOrder(MyProfileInteractorImpl
                .getInstance().getCurrentUser().getUserId());
        if (userOrders == null) {
            return sortType;
        }

        UserOrders.OrderPair pair = userOrders.getUserOrder(userBinder.getBoardId());
        if (pair == null) {
            return sortType;
        }

        UserOrders.Order order = pair.getTodoOrder();
        if (order == null) {
            return sortType;
        }

        if ("alphabet".equals(order.getOrderBy())) {
            this.sortType = SortType.ALPHABETICALLY;
        } else if ("importance".equals(order.getOrderBy())) {
            this.sortType = SortType.PRIORITY;
        } else if ("due_date".equals(order.getOrderBy())) {
            this.sortType = SortType.DUE_DATE;
        } else if ("assignee".equals(order.getOrderBy())) {
            this.sortType = SortType.ASSIGNEE;
        }

        return this.sortType;
    }

    /* LifeCycle */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without lazy loading, the adapter is attached once here and setUserVisibleHint no longer
        // detaches it.
        if (!isLazyLoadingEnabled()) {
            super.setListAdapter(todoAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 256 finishes the host activity; all other results go to the
        // superclass.
        if ((resultCode == Activity.RESULT_OK) && (requestCode
                == 256)) {
            Activity activity = getHostActivity();
            activity.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_sort_by) {
            PopupMenu sortByMenu = new PopupMenu(getHostActivity(), view);
            sortByMenu.setOnMenuItemClickListener(this);
            MenuInflater inflater = sortByMenu.getMenuInflater();
            Menu menu = sortByMenu.getMenu();
            inflater.inflate(R.menu.menu_todo_sort, menu);
            // The menu is checked by position, so the items in menu_todo_sort must keep the order
            // of the enum values 0 to 3; CUSTOMIZE checks nothing.
            if (sortType != SortType.CUSTOMIZE) {
                MenuItem sortMenu = menu.getItem(sortType.getValue());
                sortMenu.setChecked(true);
            }
            sortByMenu.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 7) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info.position >= getListAdapter().getCount()) {
                return true;
            }
            com.belrazo.binder.model.entity.BinderObject todo =
                    (BinderTodo) getListAdapter().getItem(info.position);
            if (item.getOrder() == 1) {
                if (todo != null) {
                    ClipboardUtil.copyToClipboard(getHostActivity(), todo.getName());
                    UiUtils.showMessage(getHostActivity(), getString(R.string.Copied_Successfully));
                }
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built before any view exists, so presenter callbacks and bindUserBinder
        // can use it at any point after onCreate.
        todoAdapter = new TodoListAdapter(getHostActivity(), true, 0, this);
        todoAdapter.setHeaderEnabled(true);
        userBinder = null;
        if (getArguments() != null && getArguments().getParcelable("UserBinderVO") != null) {
            userBinder = ((UserBinderVO) Parcels.unwrap(
                    getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        }

        if (userBinder == null) {
            presenter = new TodoListPresenter();
        } else {
            presenter = new TodoListPresenterImpl();
            todoAdapter.setEditable(!BinderUtils.isBinderReadOnly(userBinder));
        }
        presenter.initialize(userBinder);
        // Registering here pairs with the unregister call in onDestroy, so events reach the
        // fragment for its whole lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_board_task_list, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter attached to the list, so with lazy loading a click can
        // only come while the adapter is attached.
        selectedTodo = (com.belrazo.binder.model.entity.BinderObject) getListAdapter().getItem(position);
        todoAdapter.setSelectedPosition(position);

        presenter.openTodo(selectedTodo);
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The menu item's order selects the type. A CUSTOMIZE choice saves an Order with no
        // orderBy field, which resolveSortType reads back as the custom order.
        sortType = SortType.fromValue(menuItem.getOrder());
        UserOrders.Order order = new UserOrders.Order();

        if (sortType == SortType.DUE_DATE) {
            order.orderByField("due_date");
        } else if (sortType == SortType.ALPHABETICALLY) {
            order.orderByField("alphabet");
        }  else if (sortType == SortType.PRIORITY) {
            order.orderByField("importance");
        } else if (sortType == SortType.ASSIGNEE) {
            order.orderByField("assignee");
        }

        // The choice is saved per user and board before the adapter is re-sorted, so a later load
        // resolves the same type.
        SortOrderPersistentUtils.saveUserOrder(MyProfileInteractorImpl
                .getInstance()
                .getCurrentUser()
                .getUserId(),
                userBinder.getBoardId(),
                order);

        applySortType(sortType);
        // Returning false reports the click as unhandled.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the list the focus on each resume.
        getListView().requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke with the full current text; the update callbacks reuse the
        // same text through filterTodos.
        if (todoAdapter != null) {
            todoAdapter.getFilter().filter(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchLayout = view.findViewById(R.id.layout_search);
        emptyView = view.findViewById(R.id.empty_view);
        showEmptyView();
        super.getListView().setOnItemClickListener(this);

        ((DragSortListView) super.getListView()).setDropListener(dropListener);
        // One controller serves as both float view manager and touch listener.
        DragSortController dragController = createDragController((DragSortListView) super.getListView());
        ((DragSortListView) super.getListView()).setFloatViewManager(dragController);
        ((DragSortListView) super.getListView()).setOnTouchListener(dragController);
        ((DragSortListView) super.getListView()).setDragEnabled(true);

        // Any scroll state other than idle hides the keyboard opened for the search box.
        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    UiUtils.hideKeyboard(getHostActivity(), searchEditText);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });


        searchEditText = (EditText) view.findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(this);
        view.findViewById(R.id.tv_sort_by).setOnClickListener(this);

        // With lazy loading, a fragment already visible when its view is created must attach its
        // adapter here, because setUserVisibleHint may have run before the view existed.
        if (getUserVisibleHint()) {
            handleVisible();
        }
        // The presenter is attached last, so its callbacks find searchEditText, searchLayout and
        // the empty view already set.
        presenter.attachView(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Without lazy loading, visibility changes leave the adapter attached.
        if (isLazyLoadingEnabled()) {
            if (isVisibleToUser) {
                handleVisible();
            } else {
                handleInvisible();
            }
        }
    }

    public void setDetailListener(TodoDetailFragment.Listener detailListener) {
        this.detailListener = detailListener;
    }

    @Override
    public void scrollToPosition(final int position) {
        // Selects the row at the given adapter position, which scrolls it into view.
        getListView().setSelection(position);
    }
}
