package com.belrazo.binder.ui.todo.creation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.core.event.UserBinderEvent;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class TodoCreationFragment extends BaseFragment2<TodoCreationPresenter>
        implements TodoCreationView {

    private UserBinder userBinder;
    private TextView sortByView;
    private TextView addTodoView;

    /**
     * Only stores the listener; onViewCreated applies it to the sort view, so a call made after
     * the view exists does not reach the current view.
     */
    public void setSortClickListener(View.OnClickListener sortClickListener) {
        this.sortClickListener = sortClickListener;
    }

    private View.OnClickListener sortClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires non-null arguments holding the wrapped "UserBinderVO" parcel; the presenter is
        // initialized right away, but its view is attached later in onViewCreated.
        userBinder = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO")))
                .toUserBinder();
        presenter = new TodoCreationPresenterImpl();
        presenter.initialize(userBinder);

        // Paired with the unregister in onDestroy so the bus drops this fragment once it is
        // destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo_creation, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = (ViewGroup) view.findViewById(R.id.layout_todo_creation_root);
        sortByView = (TextView) view.findViewById(R.id.tv_sort_by);
        addTodoView = (TextView) view.findViewById(R.id.tv_add_todo);
        addTodoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Copies the current arguments, which initPresenter keeps in sync with the latest
                // binder, so the started fragment sees the binder now shown here.
                bundle.putAll(getArguments());
                UiUtils.startFragmentForResult(getHostActivity(), AddTodoFragment.REQUEST_CODE, MXStackActivity.class,
                        AddTodoFragment.class.getName(), bundle, null);
            }
        });
        // A null listener leaves the sort view without a click handler.
        sortByView.setOnClickListener(sortClickListener);
        // Attached only after the views are looked up, because presenter callbacks lead to
        // updateAddButton, which touches addTodoView.
        presenter.attachView(this);
    }

    @Subscribe
    public void processEvents(UserBinderEvent event) {
        initPresenter(event.getUserBinder());
    }

    /**
     * Detaches and cleans up the old presenter before replacing it, so the old presenter's
     * interactors are released before new ones are subscribed.
     */
    private void initPresenter(UserBinder userBinder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        this.userBinder = userBinder;
        // Replaces the stored parcel so later launches from the add button forward the updated
        // binder.
        if (getArguments() != null) {
            getArguments()
                    .putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
        }
        presenter = new TodoCreationPresenterImpl();
        presenter.initialize(userBinder);
        presenter.attachView(this);
    }

    @Override
    public void onTodoListChanged() {
        updateAddButton();
    }

    @Override
    public void updateAddButton() {
        // With no presenter the control is hidden rather than shown.
        boolean show = presenter != null && presenter.canCreateTodo();
        addTodoView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
